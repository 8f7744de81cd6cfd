package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.util.Ordpath;

/**
 * A key composed of a path id and an Ordpath.
 * Keys are ordered on their path ids first, then by their Ordpaths
 * when both Ordpaths are defined.
 *
 */
public final class PathElementKey implements Comparable<PathElementKey>{

	protected final short pathId;
	public static final short MIN_KEY = 0;
	public static final short MAX_KEY = 32767;
	public static final long MIN_ID   = 0;
	public static final long MAX_ID   = 9223372036854775807L;

	private Ordpath ordpath = null;

	public PathElementKey(short aPathId, Ordpath ordpath) {
		pathId = aPathId;
		this.ordpath = ordpath;
	}


	public short getPathId()
	{
		return pathId;
	}

	public String toString()
	{
		return ElementKey.class.getName().substring(ElementKey.class.getName().lastIndexOf(".")+1) + "(pathid="+pathId+" ordpath="+ordpath+")";
	}

	public int compareTo(PathElementKey aOther)
	{
		if(aOther == this) return 0;
		// Both values are shorts, so the difference cannot overflow an int.
		int nmComp = pathId - aOther.getPathId();
		if(nmComp != 0) return nmComp;
		Ordpath op = aOther.getOrdpath();
		// If either Ordpath is null the keys are equal on path id alone. A key with a null Ordpath
		// therefore compares as 0 to every key with the same path id.
		if(ordpath != null && op != null)
			return ordpath.compareTo(op);
		return 0;
	}

	public Ordpath getOrdpath() {
		return ordpath;
	}

}
