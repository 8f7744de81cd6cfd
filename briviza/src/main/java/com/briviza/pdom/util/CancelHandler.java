package com.briviza.pdom.util;

/**
 * Lets a parse handler ask the progress listener of a long action whether it should be canceled.
 */
public final class CancelHandler {

	/** The listener deciding the cancellation. */
	private final ProcessActionListener mProcessActionListener;

	/**
	 * Creates a cancel handler asking the given listener.
	 * @param processActionListener the listener deciding the cancellation
	 */
	public CancelHandler(final ProcessActionListener processActionListener) {
		this.mProcessActionListener = processActionListener;
	}

	/**
	 * Tells whether the action should be canceled.
	 * @return true if the listener asks for the action to stop
	 */
	public boolean isActionCancelRequested() {
		return mProcessActionListener.isActionCancelRequested();
	}
}
