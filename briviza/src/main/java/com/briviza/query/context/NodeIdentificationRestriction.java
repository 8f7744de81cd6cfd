package com.briviza.query.context;

import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;

import java.util.Iterator;

/**
 * Restricts a search to the nodes lying on an axis of the given nodes. For path and text contexts
 * the axis gives the searched nodes from the given ones (DESCENDANT: below them). For a
 * {@link ProcessingInstructionContext} it is the other way round: ANCESTOR means the given nodes
 * are the ancestors of the searched ones.
 */
public class NodeIdentificationRestriction implements Restriction {

	private final Axis mAxis;
	private final Iterator<NodeIdentification> mNodeIdentifications;

	public NodeIdentificationRestriction(Axis axis, Iterator<NodeIdentification> nodeIdentifications) {
		mAxis = axis;
		mNodeIdentifications = nodeIdentifications;
	}

	public Axis getAxis() {
		return mAxis;
	}

	/**
	 * @return the given iterator itself; reading it consumes it
	 */
	public Iterator<NodeIdentification> getNodeIdentifications() {
		return mNodeIdentifications;
	}

	@Override
	public String toString() {
		return "NodeIdentificationRestriction axis=" + mAxis;
	}
}
