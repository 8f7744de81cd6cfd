/*
 * Implements the query helper over one store context and an optional reference document, sending
 * each search context type to a handler that shares both. Index lookups and node resolution lock
 * the container and release it in a finally block. Store exceptions are wrapped in
 * XMLQueryException. Nodes and identifications are converted through the DOM Level 3 feature
 * mechanism, where the "+" prefix asks whether getFeature can supply the identification.
 */
package com.briviza.pdom.query;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.util.NodeIdentToNodeIterator;
import com.briviza.query.NodeIdentification;
import com.briviza.query.XMLQueryException;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.ElementAttributeContext;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.ProcessingInstructionContext;
import com.briviza.query.context.SearchContext;
import com.briviza.query.context.TextContext;
import com.briviza.query.util.EmptyOrderedIterator;
import com.briviza.query.util.OrderedIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * This class provides the implementation of the {@link XMLQueryHelper}
 * functionalities
 */
public final class XMLQueryHelperImpl extends XMLQueryHelper {

	/**
	 * DOM runtime exceptions that this implementation will throw
	 */
	private static final Collection<Class<? extends RuntimeException>> DOM_EXCEPTIONS;

	private Context mContext;
	// handlers
	private AttributeContextHandler mAttributeContextHandler;
	private PathContextHandler mPathContextHandler;
	private TextContextHandler mTextContextHandler;
	private ProcessingInstructionContextHandler mProcessingInstructionContextHandler;

	public static final OrderedIterator<NodeIdentification> EMPTY_ITERATOR = new EmptyOrderedIterator<NodeIdentification>();

	/**
	 * This {@link PDocumentImpl} is the reference document to be able to
	 * implement {@link XMLQueryHelper#nodeIdentificationToNode(NodeIdentification)}
	 */
	private PDocumentImpl mReferenceDocument;

	static {
		// The list is wrapped unmodifiable because getDomRuntimeExceptionsClasses hands this same
		// static collection to every caller.
		List<Class<? extends RuntimeException>> lst = new ArrayList<Class<? extends RuntimeException>>();
		lst.add(PDOMRuntimeException.class);
		DOM_EXCEPTIONS = Collections.unmodifiableCollection(lst);

	}

	/**
	 * @param aContext
	 *            the {@link Context}
	 * @param aNodeData
	 *            the reference document
	 */
	public XMLQueryHelperImpl(Context aContext, PDocumentImpl aNodeData) {
		this.mContext = aContext;
		this.mReferenceDocument = aNodeData;
		this.mAttributeContextHandler = new AttributeContextHandler(this.mContext,
				this.mReferenceDocument);
		this.mPathContextHandler = new PathContextHandler(this.mContext, this.mReferenceDocument);
		this.mTextContextHandler = new TextContextHandler(this.mContext, this.mReferenceDocument);
		// The processing instruction handler receives this helper, not the reference document.
		this.mProcessingInstructionContextHandler = new ProcessingInstructionContextHandler(this.mContext, this);
	}

	/**
	 * Processing instructions have no node identification, so they are searched here.
	 */
	@Override
	public Iterator<Node> getNodes(SearchContext ctx) throws XMLQueryException {
		if (ctx instanceof ProcessingInstructionContext) {
			return mProcessingInstructionContextHandler.getNodes((ProcessingInstructionContext) ctx);
		}
		return super.getNodes(ctx);
	}

	@Override
	public Iterator<Node> nodeIdentificationToNode(Iterator<NodeIdentification> aNodeIdentIterator)
			throws XMLQueryException {
		// A null iterator is reported as a usage error wrapped in XMLQueryException rather than a
		// bare IllegalArgumentException.
		if (aNodeIdentIterator == null) {
			IllegalArgumentException iae = new IllegalArgumentException(
					"The parameter 'aNodeIdentIterator' cannot be null");
			throw new XMLQueryException(new PDOMException(ExceptionSource.CAUSE.USAGE, iae.getMessage(), iae));
		}
		return new NodeIdentToNodeIterator(aNodeIdentIterator, mContext);
	}

	@Override
	public NodeIdentification nodeToNodeIdentification(Node aNode) throws XMLQueryException {
		// Returns null, not an exception, for a node without the identification feature; a
		// PDOMRuntimeException from getFeature is rethrown with its cause wrapped.
		if (aNode.isSupported("+" + XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null)) {
			try {
				return (NodeIdentification) aNode.getFeature(
						XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null);
			} catch (PDOMRuntimeException pdomre) {
				throw new XMLQueryException(pdomre.getCause());
			}
		}
		return null;
	}

	@Override
	public Node nodeIdentificationToNode(NodeIdentification aNodeIdentification)
			throws XMLQueryException {
		try {
			if (aNodeIdentification == null) {
				IllegalArgumentException iae = new IllegalArgumentException(
						"The parameter 'aNodeIdentification' cannot be null");
				throw new PDOMException(ExceptionSource.CAUSE.USAGE, iae.getMessage(), iae);
			}

			Node aNode = null;

			try {
				mContext.lockContainer();

				// The lookup uses only the identifier, so the node's full identification is
				// compared with the requested one before it is returned.
				aNode = mContext.getDataServer().getNode(
						mContext.getDataServer().getPNodeImpl(aNodeIdentification.getIdentifier()));
				// a PDOMException is thrown if the node found is not the expected one
				if (aNode.isSupported("+" + XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null)
						&& ((NodeIdentification) aNode.getFeature(
								XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null)).equals(aNodeIdentification)) {
					return aNode;
				} else {
					throw new PDOMException(ExceptionSource.CAUSE.USAGE, "No node with id '" + aNodeIdentification
							+ "' could be found");
				}
			} finally {
				// The lock is released on every exit, including the exceptions thrown above.
				mContext.unlockContainer();
			}

		} catch (UnavailableDataException lode) {
			throw new XMLQueryException(lode);
		} catch (PDOMException pdome) {
			throw new XMLQueryException(pdome);
		}
	}

	@Override
	public OrderedIterator<NodeIdentification> getNodeIdentifications(SearchContext ctx)
			throws XMLQueryException {
		// Handlers run while the container is locked, and the finally block unlocks it whether
		// they return or throw.
		try {
			try {
				mContext.lockContainer();
				// Attribute contexts are tested first, names before names-and-values; any other
				// unknown type is rejected with an XMLQueryException, and the lock is still
				// released.
				if (ctx instanceof AttributeNamesContext) {
					return mAttributeContextHandler
							.getNodeIdentifications((AttributeNamesContext) ctx);
				} else if (ctx instanceof AttributeNamesAndValuesContext) {
					return mAttributeContextHandler
							.getNodeIdentifications((AttributeNamesAndValuesContext) ctx);
				} else if (ctx instanceof PathContext) {
					return mPathContextHandler.getNodeIdentifications((PathContext) ctx);
				} else if (ctx instanceof TextContext) {
					return mTextContextHandler.getNodeIdentifications((TextContext) ctx);
				} else {
					throw new XMLQueryException("Unsupported search context : "
							+ ctx.getClass().toString() + "=" + ctx.toString());
				}
			} finally {
				mContext.unlockContainer();
			}

		} catch (UnavailableDataException lode) {
			throw new XMLQueryException(lode);
		} catch (PDOMException pdome) {
			throw new XMLQueryException(pdome);
		}
	}

	@Override
	public boolean isSearchContextSupported(SearchContext aContext) throws XMLQueryException {
		try {
			List lst = aContext.getRestrictions();

			// Support follows the store's current indexing: attribute and path contexts need the
			// structural index and text contexts the full-text index. Element attribute contexts
			// are left out of the attribute branch, and a PDOMRuntimeException is rethrown with
			// its cause wrapped.
			if (((aContext instanceof AttributeNamesContext) || (aContext instanceof AttributeNamesAndValuesContext && !(aContext instanceof ElementAttributeContext)))
					&& mContext.isStructuralIndexed()) {
				return AttributeContextHandler.isSearchContextSupported(lst);
			} else if (aContext instanceof PathContext && mContext.isStructuralIndexed()) {
				return PathContextHandler.isSearchContextSupported(aContext);
			} else if (aContext instanceof TextContext && mContext.isFTIndexed()) {
				return TextContextHandler.isSearchContextSupported((TextContext) aContext);
			} else {
				return false;
			}
		} catch (PDOMRuntimeException pdomRuntime) {
			throw new XMLQueryException(pdomRuntime.getCause());
		}
	}

	/**
	 * debugging displays the file with the data
	 */
	@Override
	public String toString() {
		return super.toString() + "[file=" + mContext.getFile().toString() + "]";
	}

	@Override
	public boolean isNodeSearchContextSupported(SearchContext aContext) throws XMLQueryException {
		// Processing instruction contexts count as supported for node searches because getNodes
		// handles them directly, even though getNodeIdentifications does not.
		return aContext instanceof ProcessingInstructionContext || isSearchContextSupported(aContext);
	}

	@Override
	public Collection<Class<? extends RuntimeException>> getDomRuntimeExceptionsClasses() {
		return DOM_EXCEPTIONS;
	}

	@Override
	public Iterator<NodeIdentification> nodeToNodeIdentification(final Iterator<Node> nodes) {
		// Converts lazily, one node per next call. Because Iterator.next cannot throw a checked
		// exception, a conversion failure becomes a NoSuchElementException carrying the message
		// and stack trace; nodes without the feature come out as null.
		return new Iterator<NodeIdentification>() {

			@Override
			public boolean hasNext() {
				return nodes.hasNext();
			}

			@Override
			public NodeIdentification next() {
				Node node = nodes.next();
				try {
					return nodeToNodeIdentification(node);
				} catch (XMLQueryException e) {
					throw new NoSuchElementException("Could not get a "
							+ NodeIdentification.class.getName() + " from " + node + " : "
							+ e.getMessage() + Arrays.asList(e.getStackTrace()));
				}
			}

			@Override
			public void remove() {
				nodes.remove();
			}
		};
	}

	/**
	 * Returns -1 when there is no reference document, otherwise that document's oid.
	 */
	public long getDocumentOid() {
		if (null == mReferenceDocument) {
			return -1;
		} else {
			return mReferenceDocument.getOid();
		}
	}
}
