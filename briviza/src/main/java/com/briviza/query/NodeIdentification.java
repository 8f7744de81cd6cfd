package com.briviza.query;

/**
 * Identifies a node of an indexed storage. Identifications are ordered in document order.
 */
public abstract class NodeIdentification implements Comparable<NodeIdentification> {

	/**
	 * The node oid
	 */
	private final long mIdentifier;

	protected NodeIdentification(long identifier) {
		mIdentifier = identifier;
	}

	/**
	 * @return the node oid
	 */
	public long getIdentifier() {
		return mIdentifier;
	}

	public abstract boolean isChildOf(NodeIdentification parent);

	/**
	 * Strict: a node is not a descendant of itself.
	 */
	public abstract boolean isDescendantOf(NodeIdentification ancestor);

	/**
	 * @return true for a node above every element (a container or a document)
	 */
	public abstract boolean isAncestor();
}
