package com.briviza.query;

/**
 * A step of a full-text query: a term, required (+) or prohibited (-) or neither, or a nested list
 * of steps.
 */
public final class TextStep {

	private final String mTerm;
	private final boolean mRequired;
	private final boolean mProhibited;
	private final TextStep[] mSteps;

	public TextStep(String term, boolean required, boolean prohibited) {
		mTerm = term;
		mRequired = required;
		mProhibited = prohibited;
		mSteps = null;
	}

	public TextStep(TextStep[] steps) {
		mTerm = null;
		mRequired = false;
		mProhibited = false;
		mSteps = steps;
	}

	public boolean isAStepsList() {
		return mSteps != null;
	}

	public TextStep[] getSteps() {
		return mSteps;
	}

	public String getTerm() {
		return mTerm;
	}

	public boolean isRequiredTerm() {
		return mRequired;
	}

	public boolean isProhibitedTerm() {
		return mProhibited;
	}
}
