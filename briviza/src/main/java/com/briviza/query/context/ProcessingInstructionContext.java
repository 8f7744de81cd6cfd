package com.briviza.query.context;

/**
 * Searches the processing instructions of the given target (null for any target).
 */
public class ProcessingInstructionContext extends SearchContext {

	private final String mTargetPattern;

	public ProcessingInstructionContext(String targetPattern) {
		mTargetPattern = targetPattern;
	}

	public String getTargetPattern() {
		return mTargetPattern;
	}

	@Override
	public String toString() {
		return super.toString() + " target=" + mTargetPattern;
	}
}
