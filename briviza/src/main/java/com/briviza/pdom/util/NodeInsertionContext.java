package com.briviza.pdom.util;

import com.briviza.pdom.data.StructuralInfo;
import com.briviza.pdom.impl.PElementImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.impl.Path;

/**
 * This class hold some information that will be used on node insertion. 
 *
 */
public final class NodeInsertionContext {

	/**
	 * Marks a path id that has not been set yet; getNewChildPathId returns it until
	 * setNewChildPathId is called.
	 */
	public static final int INT_NOT_INITIALIZED = -1;
	
	private int mNewChildPathId = INT_NOT_INITIALIZED;

	/**
	 * The constructor always overwrites this initial value.
	 */
	private long mNewParentOid = -1; //TODO change  

	private final long mDocumentOid;

	/**
	 * The child and its ordpath are fixed at construction. The reference child, parent element and
	 * parent path stay null until their setters are called.
	 */
	private final PNodeImpl mNewChild;

	private PNodeImpl mReferenceChild;

	private PElementImpl mParentElement;

	private Path mParentPath;

	private final Ordpath mNewChildOrdpath;

	/**
	 * @param documentOid the oid of the document of the new parent.
	 * @param newParentOid the oid of the new parent PElementImpl (or PDocumentImpl for top-level nodes).  
	 * @param newChild the new child node (not the PDocumentImpl but maybe a PAttrImpl for a PElementImpl).
	 * @param newChildOrdpath the generated ordpath for the child.
	 */
	public NodeInsertionContext(final long documentOid, final long newParentOid, final PNodeImpl newChild, 
			final Ordpath newChildOrdpath) {
		mDocumentOid = documentOid;
		mNewParentOid = newParentOid;
		mNewChild = newChild;
		mNewChildOrdpath = newChildOrdpath;
	}

	public PElementImpl getNewParentElement() {
		return mParentElement;
	}

	/**
	 * @param newParentElement
	 */
	public void setNewParentElement(final PElementImpl newParentElement) {
		this.mParentElement = newParentElement;
	}

	public PNodeImpl getNewChild() {
		return mNewChild;
	}

	/**
	 * @param parentPath
	 */
	public void setNewParentPath(final Path parentPath) {
		this.mParentPath = parentPath;
	}

	/**
	 * Returns the Path given to setNewParentPath, not an int id, and null until it is set.
	 */
	public Path getParentPathId() {
		return mParentPath;
	}

	/**
	 * @param newChildPathId set the path corresponding to the complete path of the new child. This path can be:
	 * <ul><li>a path from absolute root (ex: /root/foo/foobar),</li>
	 * <li>a path from the top-most ancestor (parent of an attribute or element - case where the direct parent 
	 * is not the document -. The top-most ancestor can be the document too). 
	 * </ul> 
	 */
	public void setNewChildPathId(final int newChildPathId) {
		this.mNewChildPathId = newChildPathId;
	}

	public int getNewChildPathId() {
		return mNewChildPathId;
	}

	public PNodeImpl getReferenceChild() {
		return mReferenceChild;
	}

	/**
	 * @param referenceChild
	 */
	public void setReferenceChild(final PNodeImpl referenceChild) {
		this.mReferenceChild = referenceChild;
	}

	public Ordpath getNewChildOrdpath() {
		return mNewChildOrdpath;
	}

	/**
	 * Return the new parent oid to use.
	 */
	public long getNewParentOid() {
		return mNewParentOid;
	}

	/**
	 * Return the structural info (document oid and parent oid) of the new child.
	 */
	public StructuralInfo getNewStructuralInfo() {
		return new StructuralInfo(mDocumentOid, mNewParentOid);
	}

}
