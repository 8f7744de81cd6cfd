package com.briviza.query.context;

import com.briviza.query.TextStep;

import java.util.Arrays;

/**
 * Searches the elements whose text matches a full-text query ("*" for any indexed text) or a list
 * of text steps. When both are set, the query takes precedence.
 */
public class TextContext extends SearchContext {

	private final String mQuery;
	private final TextStep[] mSteps;

	public TextContext(String query) {
		mQuery = query;
		mSteps = null;
	}

	public TextContext(TextStep[] steps) {
		mQuery = null;
		mSteps = steps;
	}

	public String getQuery() {
		return mQuery;
	}

	public TextStep[] getSteps() {
		return mSteps;
	}

	@Override
	public String toString() {
		return super.toString() + " query=" + (mQuery != null ? mQuery : Arrays.toString(mSteps));
	}
}
