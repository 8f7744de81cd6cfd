package com.briviza.query.context;

import com.briviza.query.PathStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the elements reached by a list of path steps. An absolute path starts at the top;
 * a relative one starts at the node of its first restriction.
 */
public class PathContext extends SearchContext {

	private List<PathStep> mPathSteps;
	private boolean mAbsolutePath = true;

	/**
	 * @param pathSteps copied into a mutable list
	 */
	public PathContext(List<PathStep> pathSteps) {
		mPathSteps = new ArrayList<PathStep>(pathSteps);
	}

	public List<PathStep> getPathSteps() {
		return mPathSteps;
	}

	public boolean isAbsolutePath() {
		return mAbsolutePath;
	}

	public void setAbsolutePath(boolean absolutePath) {
		mAbsolutePath = absolutePath;
	}

	@Override
	public PathContext cloneLite() {
		PathContext clone = (PathContext) super.cloneLite();
		clone.mPathSteps = new ArrayList<PathStep>(mPathSteps);
		return clone;
	}

	@Override
	public String toString() {
		return super.toString() + " absolute=" + mAbsolutePath + " steps=" + mPathSteps;
	}
}
