package com.briviza.query;

/**
 * One step of a path: the axis relating it to the previous step, and the name it matches. "*"
 * matches any local name or namespace URI; a null namespace URI means no namespace ("").
 */
public final class PathStep {

	private final Axis mAxis;
	private final String mNSUri;
	private final String mLocalName;

	public PathStep(Axis axis, String nsUri, String localName) {
		mAxis = axis;
		mNSUri = (nsUri == null) ? "" : nsUri;
		mLocalName = localName;
	}

	public Axis getAxis() {
		return mAxis;
	}

	public String getNSUri() {
		return mNSUri;
	}

	public String getLocalName() {
		return mLocalName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PathStep)) {
			return false;
		}
		PathStep step = (PathStep) o;
		return mAxis == step.mAxis && mNSUri.equals(step.mNSUri) && String.valueOf(mLocalName).equals(String.valueOf(step.mLocalName));
	}

	@Override
	public int hashCode() {
		return mAxis.hashCode() * 31 + String.valueOf(mLocalName).hashCode();
	}

	@Override
	public String toString() {
		return mAxis + "::{" + mNSUri + "}" + mLocalName;
	}
}
