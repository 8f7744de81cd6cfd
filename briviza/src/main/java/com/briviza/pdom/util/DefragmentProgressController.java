package com.briviza.pdom.util;

/**
 * This class allows to send a progress status to declared action listener.
 * 
 */
public final class DefragmentProgressController implements ProcessActionListener {

	/** The action listener. */
	private final ProcessActionListener mProcessActionListener;
	/** Size of step before sending a progress event. */
	final long mStep;
	/** Size remaining until e next progress event should be sent. */
	long mRemain;
	/** The current progress. */
	private int mCurrentProgress;

	/**
	 * Create a progress controller for a given size of data to be copied.
	 * 
	 * @param sasProgressListener
	 *            The action listener
	 * @param aDocSize
	 *            size of data to be consumed by progress controller.
	 */
	public DefragmentProgressController(final ProcessActionListener sasProgressListener,
			final long aDocSize) {
		this.mProcessActionListener = sasProgressListener;
		// The step is one hundredth of the size, and at least 1. Example: 5000 bytes give a step
		// of 50.
		this.mStep = Math.max(1, aDocSize / 100);
		this.mCurrentProgress = 0;
	}

	/**
	 * Accumulates the consumed size and notifies the listener once a step is
	 * exceeded.
	 */
	public void progressStatusChanged(int n) {
		// With no listener, every call does nothing.
		if (null != this.mProcessActionListener) {
			this.mRemain += n;
			// Notifies only when the accumulated amount exceeds the step. It sends the running
			// count 0, 1, 2 and so on, at most 101 times, and drops any excess.
			if (this.mRemain > this.mStep && this.mCurrentProgress <= 100) {
				this.mRemain = 0;
				this.mProcessActionListener.progressStatusChanged(this.mCurrentProgress++);
			}
		}
	}

	public boolean isActionCancelRequested() {
		// Cancellation is never requested by this controller.
		return false;
	}
}
