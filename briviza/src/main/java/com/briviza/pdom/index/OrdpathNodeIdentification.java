package com.briviza.pdom.index;

import com.briviza.pdom.util.OidOrdpathNodeIdentificationResolver;
import com.briviza.pdom.util.Ordpath;
import com.briviza.query.NodeIdentification;

/**
 * ORDPATH node identification class. Handle the 2 parts of an ORDPATH node
 * identification (long oid, Ordpath ordpath).
 *
 */
public class OrdpathNodeIdentification extends NodeIdentification {

	public static final String PREFIX_SEPARATOR = ":";

	/** DEBUG FLAG **/
	private static final boolean DEV_CHECK_CONSTRUCTOR_VALUES = false;

	/**
	 * Ordering, equality, hashing and ancestry all depend on this ordpath only; the oid given to
	 * super takes no part in them.
	 */
	private final Ordpath ordpath;

	/**
	 * Public constructor
	 * @param oid the PNode oid.
	 * @param bytes the PNode ordpath as an encoded byte[]
	 */
	public OrdpathNodeIdentification(long oid, byte[] bytes) {
		super(oid);
		this.ordpath = new Ordpath(bytes);
	}

	/**
	 * Public constructor
	 * @param oid the PNode oid.
	 * @param ordpathLongs the PNode ordpath as an array of long
	 */
	public OrdpathNodeIdentification(long oid, long[] ordpathLongs) {
		super(oid);
		this.ordpath = new Ordpath(ordpathLongs);
	}

	/**
	 * Public constructor
	 * @param oid the PNode oid.
	 * @param ordpath the PNode ordpath object
	 */
	public OrdpathNodeIdentification(long oid, Ordpath ordpath) {
		super(oid);
		// The given Ordpath is stored as passed, not rebuilt.
		this.ordpath = ordpath;
	}

	/**
	 * get the ordpath part
	 * @return the ordpath
	 */
	public Ordpath getOrdpath() {
		return ordpath;
	}

	/**
	 * shortcut for getting the ordpath as an array of long
	 * @return the ordpath as an array of long
	 */
	public long[] getOrdpathLongArray() {
		return ordpath.toLongArray();
	}

	public static int getMaxOrdpathLength() {
		return 64;
	}

	@Override
	public int compareTo(NodeIdentification o) {
		// Throws ClassCastException if o is not an OrdpathNodeIdentification.
		return ordpath.compareTo( OrdpathNodeIdentification.class.cast(o).ordpath );
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// A DocumentNodeIdentification passed here is compared on ordpath alone, without its
		// document code.
		if (o instanceof OrdpathNodeIdentification) {
			OrdpathNodeIdentification managedPNodeIdentification = (OrdpathNodeIdentification) o;
			return ordpath.equals(managedPNodeIdentification.ordpath);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the ordpath only, so equal objects here and in DocumentNodeIdentification always
		// get equal hashes.
		return ordpath.hashCode();
	}

	public boolean isDescendantOf(NodeIdentification ancestorOrSelf) {
		// Any other NodeIdentification type is never treated as an ancestor or self.
		if (ancestorOrSelf instanceof OrdpathNodeIdentification) {
			return ordpath.isDescendantOf(OrdpathNodeIdentification.class.cast(ancestorOrSelf).ordpath);
		}
		return false;
	}

	@Override
	public boolean isChildOf(NodeIdentification ancestor) {
		if (ancestor instanceof OrdpathNodeIdentification) {
			return ordpath.isChildOf(OrdpathNodeIdentification.class.cast(ancestor).ordpath);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return OidOrdpathNodeIdentificationResolver.toString(this);
	}

	@Override
	public boolean isAncestor() {
		return ordpath.isAncestor();
	}

}
