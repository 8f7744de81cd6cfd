package com.briviza.pdom.sax;

import com.briviza.pdom.util.ProcessActionListener;

/**
 * Used to wrap the original Progress listener to send only the incremental values
 *
 */
public final class SasProgressListener implements ProcessActionListener {

	/** The (real) progress controller used to handle stop / progress. */
	private ProcessActionListener mProgressController;

	/** Last value received */
	private int lastValue = 0;

	/**
	 * Constructor
	 * 
	 * @param progressController
	 *            The progress controller used to handle stop / progress.
	 */
	public SasProgressListener(final ProcessActionListener progressController) {
		this.mProgressController = progressController;
	}

	public final boolean isActionCancelRequested() {
		// Cancellation is always decided by the wrapped controller.
		return mProgressController.isActionCancelRequested();
	}

	/**
	 * For PDOM progress Listener, we want the progress status changed to be
	 * relative to last call. So don't allow 20% : 20%
	 */
	public final void progressStatusChanged(int pProgressStatus) {
		// Cumulative percentages are turned into deltas. Example: 20 then 50 forwards 20 and then
		// 30. A repeated or lower value forwards nothing.
		if (pProgressStatus > lastValue) {
			mProgressController.progressStatusChanged(pProgressStatus - lastValue);
			lastValue = pProgressStatus;
		}
	}
	
}
