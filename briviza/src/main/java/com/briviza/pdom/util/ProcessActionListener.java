package com.briviza.pdom.util;

/**
 * Listener of a long action (document generation, repository update, defragmentation): it is told
 * the progress of the action and may ask for its cancellation.
 */
public interface ProcessActionListener {
	/**
	 * Notifies a progress of the action. Parse handlers send increments (steps made since the
	 * previous call); the repository controllers pass a running total on to their delegate.
	 * @param progress the progress value
	 */
	void progressStatusChanged(int progress);

	/**
	 * Tells whether the action should be canceled.
	 * @return true if the listener asks for the action to stop
	 */
	boolean isActionCancelRequested();
}
