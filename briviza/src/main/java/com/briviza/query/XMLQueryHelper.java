package com.briviza.query;

import com.briviza.query.context.SearchContext;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Answers search contexts over an indexed storage, and converts between nodes and node
 * identifications. Identification iterators are in document order.
 */
public abstract class XMLQueryHelper {

	/**
	 * DOM feature of an element or document giving its {@link NodeIdentification}
	 */
	public static final String NODE_IDENTIFICATION_FEATURE_NAME = "com.briviza.query.NodeIdentification";

	/**
	 * DOM feature of a document giving a {@link NodeIdentificationResolver}
	 */
	public static final String NODE_IDENTIFICATION_RESOLVER_FEATURE_NAME = "com.briviza.query.NodeIdentificationResolver";

	/**
	 * DOM feature of a document giving an {@link XMLQueryHelper}
	 */
	public static final String XML_QUERY_HELPER_FEATURE_NAME = "com.briviza.query.XMLQueryHelper";

	public abstract Iterator<NodeIdentification> getNodeIdentifications(SearchContext ctx)
			throws XMLQueryException;

	/**
	 * Answers contexts that give nodes rather than identifications; by default the nodes of
	 * {@link #getNodeIdentifications(SearchContext)}.
	 */
	public Iterator<Node> getNodes(SearchContext ctx) throws XMLQueryException {
		return nodeIdentificationToNode(getNodeIdentifications(ctx));
	}

	public abstract boolean isSearchContextSupported(SearchContext ctx) throws XMLQueryException;

	/**
	 * Tells whether {@link #getNodes(SearchContext)} answers the context; by default as
	 * {@link #isSearchContextSupported(SearchContext)}.
	 */
	public boolean isNodeSearchContextSupported(SearchContext ctx) throws XMLQueryException {
		return isSearchContextSupported(ctx);
	}

	public abstract NodeIdentification nodeToNodeIdentification(Node node) throws XMLQueryException;

	public abstract Iterator<NodeIdentification> nodeToNodeIdentification(Iterator<Node> nodes)
			throws XMLQueryException;

	public abstract Node nodeIdentificationToNode(NodeIdentification nodeIdentification)
			throws XMLQueryException;

	public abstract Iterator<Node> nodeIdentificationToNode(Iterator<NodeIdentification> nodeIdentifications)
			throws XMLQueryException;

	/**
	 * @return the unchecked exception classes this helper throws for DOM errors
	 */
	public abstract Collection<Class<? extends RuntimeException>> getDomRuntimeExceptionsClasses()
			throws XMLQueryException;
}
