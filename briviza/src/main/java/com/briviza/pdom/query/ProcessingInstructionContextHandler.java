/*
 * Collects processing instruction nodes whose target equals the context's target pattern, or all
 * of them when the pattern is null. Without a node-identification restriction it searches below
 * the document element, which it fetches from the data server. With an ANCESTOR restriction it
 * resolves the given identifications to nodes through the query helper and searches below each
 * one. Each search is a recursive depth-first walk.
 */
package com.briviza.pdom.query;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Context;
import com.briviza.query.Axis;
import com.briviza.query.XMLQueryException;
import com.briviza.query.context.NodeIdentificationRestriction;
import com.briviza.query.context.ProcessingInstructionContext;
import com.briviza.query.context.Restriction;
import com.briviza.query.context.UnsupportedRestrictionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionContextHandler {
	private final Context context;
	private final XMLQueryHelperImpl mXMLQueryHelper;

	public ProcessingInstructionContextHandler(Context context, XMLQueryHelperImpl mXMLQueryHelper) {
		this.context = context;
		this.mXMLQueryHelper = mXMLQueryHelper;
	}

	public Iterator<Node> getNodes(
			ProcessingInstructionContext searchContext) throws XMLQueryException {

		final String target = searchContext.getTargetPattern();
		NodeIdentificationRestriction nodeIdentificationRestriction = null;

		if ( !searchContext.getRestrictions().isEmpty()) {
			// If several NodeIdentificationRestriction entries exist, the last one wins; other
			// restriction types are ignored here.
			for( Restriction restriction : searchContext.getRestrictions()) {
				if( restriction instanceof NodeIdentificationRestriction ) {
					nodeIdentificationRestriction = (NodeIdentificationRestriction) restriction;
				}
			}
		}

		final Element docEl;
		try {
			// A PDOMException from the data server is wrapped so callers only see
			// XMLQueryException.
			docEl = (( Document) context.getDataServer().getPNodeImpl( 0L, 0L, Node.DOCUMENT_NODE)).getDocumentElement();
		} catch ( PDOMException e) {
			throw new XMLQueryException( e);
		}

		if ( nodeIdentificationRestriction == null ) {
			final List<Node> result = getMatchingTargetProcessingInstructionNodes( docEl, target);
			return result.iterator();
		} else {
			// The given nodes are ancestors of the wanted nodes, so each subtree is searched in
			// turn. If one given node lies inside another's subtree, its matches appear twice.
			if (nodeIdentificationRestriction.getAxis() == Axis.ANCESTOR) {
				final Iterator<Node> parentNodes = mXMLQueryHelper.nodeIdentificationToNode( nodeIdentificationRestriction.getNodeIdentifications());
				Node parentNode;
				List<Node> ret = new ArrayList<Node>();
				while( parentNodes.hasNext()) {
					parentNode = parentNodes.next();
					ret.addAll(getMatchingTargetProcessingInstructionNodes( parentNode, target));
				}
				return ret.iterator();
			} else {
				// Any other axis is rejected rather than silently ignored.
				throw new UnsupportedRestrictionException( nodeIdentificationRestriction);
			}
		}
	}

	/**
	 * Returns matching descendants of node in document order (preorder); node itself is never
	 * tested.
	 */
	private List<Node> getMatchingTargetProcessingInstructionNodes( Node node,
		String target)
	{
		final List<Node> result = new LinkedList<Node>();
		Node child = node.getFirstChild();
		while( child != null) {
			if (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
				(target == null || ( (ProcessingInstruction) child).getTarget().equals( target))) {
				result.add( child);
			}
			result.addAll(getMatchingTargetProcessingInstructionNodes( child, target));
			child = child.getNextSibling();
		}
		return result;
	}
}
