/*
 * Adds each reported step to a running total and prints a line whenever the total is a multiple of
 * five; cancellation is never requested.
 */
package com.briviza.pdom.tools.util;

import com.briviza.pdom.util.ProcessActionListener;

public class ProgressListenerImpl implements ProcessActionListener {
	int mProgress = 0;
	public boolean isActionCancelRequested() {
		return false;
	}
	public void progressStatusChanged(int aProgressStatusValue) {
		mProgress += aProgressStatusValue;
		if ((mProgress % 5) == 0) {
			System.out.println(mProgress + "% generated");
		}
	}
}
