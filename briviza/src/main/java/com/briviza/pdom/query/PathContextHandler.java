/*
 * Answers path queries from the structural index. getNodeIdentifications first turns a relative
 * path into an absolute one anchored at a concrete node, then keeps each indexed Path whose name
 * equals the last step's and whose ancestry matches the steps. It then reads node identifications
 * for those paths, bounded by the document or by the single restriction. isReachable does the
 * matching, and the static isSearchContextSupported states which axes and restrictions are
 * accepted.
 */
package com.briviza.pdom.query;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PDocumentData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.LazySortedIterator;
import com.briviza.pdom.util.LongArrayList;
import com.briviza.pdom.util.Ordpath;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.PathStep;
import com.briviza.query.XMLQueryException;
import com.briviza.query.context.NodeIdentificationRestriction;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.SearchContext;
import com.briviza.query.context.UnsupportedRestrictionException;
import com.briviza.query.util.OrderedIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

public class PathContextHandler extends ContextHandler {

	public PathContextHandler(Context context, PDocumentImpl document) {
		super(context, document);
	}

	public OrderedIterator<NodeIdentification> getNodeIdentifications(PathContext ctx) throws XMLQueryException {
		// A relative path is anchored at the first node of the first restriction: a child step is
		// prepended for that node and for each ancestor below the topmost one, so a node at /x/y
		// puts x then y in front of the existing steps.
		if (!ctx.isAbsolutePath()) {
			final NodeIdentificationRestriction cloneLite = (NodeIdentificationRestriction) ctx
					.cloneLite().getRestrictions().get(0);

			final NodeIdentification nodeIdentification = cloneLite.getNodeIdentifications().next();
			Node node = mContext.getXmlQueryHelper().nodeIdentificationToNode(nodeIdentification);
			ctx.getPathSteps()
					.add(0, new PathStep(Axis.CHILD, node.getNamespaceURI(), node.getLocalName()));
			while (node.getParentNode() != null) {
				node = node.getParentNode();
				// The topmost ancestor, the one without a parent, gets no step, because
				// isReachable matches an empty step list only against a root Path.
				if (node.getParentNode() != null) {
					ctx.getPathSteps().add(
							0,
							new PathStep(Axis.CHILD, node.getNamespaceURI(), node.getLocalName()));
				}
			}
			final List<NodeIdentification> lst = new ArrayList<NodeIdentification>();
			lst.add(nodeIdentification);
			// The restriction is replaced by one that holds only the anchor node and keeps the
			// original axis.
			ctx.getRestrictions().set(0,
					new NodeIdentificationRestriction(cloneLite.getAxis(), lst.iterator()));
			ctx.setAbsolutePath(true);
		}

		final List<Path> paths = new ArrayList<Path>(ctx.getPathSteps().size() - 1);
		final PathStep lastPathStep = ctx.getPathSteps().get(ctx.getPathSteps().size() - 1);
		try {
			// Candidates are fetched by the namespaced name of the last step; isReachable then
			// checks the remaining steps against each candidate's ancestry.
			for (Iterator<Path> it = mContext.getIndexStorage().getPathsTree()
					.getNSNamedPathsIterator(
							Path.makeNSName(lastPathStep.getNSUri(), lastPathStep.getLocalName())); it
					.hasNext();) {
				Path path = it.next();
				if (isReachable(path, ctx.getPathSteps())) {
					paths.add(path);
				}
			}
			StructuralIndex index = mContext.getIndexStorage().getStructuralIndex();
			List<OrderedIterator<NodeIdentification>> nodeIds = new ArrayList<OrderedIterator<NodeIdentification>>();
			// Without a restriction the range runs from the reference document's smallest to its
			// largest child ordpath, which keeps results inside that document; with no document
			// each path is read unbounded.
			if (ctx.getRestrictions().size() == 0) {
				OrdpathNodeIdentification nodeid1 = null;
				OrdpathNodeIdentification nodeid2 = null;
				if (null != mDocument) {
					Ordpath o1 = ((PDocumentData) mDocument.getNodeData()).getOrdpath();
					nodeid1 = new OrdpathNodeIdentification(-1, o1.createMinChild());
					nodeid2 = new OrdpathNodeIdentification(-1, o1.createMaxChild());
				}
				for (Path path : paths) {
					if (null != nodeid1 && null != nodeid2) {
						nodeIds.add(index.getNodeIdsForPath(path.getId(), nodeid1, nodeid2));
					} else {
						nodeIds.add(index.getNodeIdsForPath(path.getId()));
					}
				}
			} else {
				NodeIdentificationRestriction restriction = (NodeIdentificationRestriction) ctx
						.getRestrictions().get(0);
				NodeIdentification startIdent = restriction.getNodeIdentifications().next();
				// For an ancestor start identification, SELF adds no iterators and so gives an
				// empty result, while the descendant axes read every path unbounded.
				if (startIdent.isAncestor()) {
					switch (restriction.getAxis()) {
					case SELF:
						break;
					case DESCENDANT_OR_SELF:
					case DESCENDANT:
						// we are on top
						for (Path path : paths) {
							nodeIds.add(index.getNodeIdsForPath(path.getId()));
						}
						break;
					default:
						throw new UnsupportedRestrictionException("Unsupported axis "
								+ restriction.getAxis(), restriction);
					}
				} else {
					OrdpathNodeIdentification ordpathNodeIdentification = (OrdpathNodeIdentification) startIdent;

					long[] startArray = ordpathNodeIdentification.getOrdpath().toLongArray();

					OrdpathNodeIdentification endIdent;
					switch (restriction.getAxis()) {
					case SELF: {
						endIdent = ordpathNodeIdentification;
						break;
					}
					case DESCENDANT_OR_SELF: {
						LongArrayList longArrayList = new LongArrayList(startArray);
						longArrayList.set(startArray.length - 1,
								startArray[startArray.length - 1] + 1);
						endIdent = new OrdpathNodeIdentification(
								ordpathNodeIdentification.getIdentifier(), new Ordpath(longArrayList));
						break;
					}
					default:
						throw new UnsupportedRestrictionException("Unsupported axis "
								+ restriction.getAxis(), restriction);
					}

					for (Path path : paths) {
						nodeIds.add(index.getNodeIdsForPath(path.getId(), ordpathNodeIdentification,
								endIdent));
					}
				}
			}
			// The per-path iterators are combined into the single ordered iterator returned, and
			// index errors are rethrown as XMLQueryException.
			return new LazySortedIterator<NodeIdentification>(nodeIds);

		} catch (PDOMException e) {
			throw new XMLQueryException(e);
		}
	}

	/**
	 * Consumes steps from the end: the last step must match the path's local name and namespace,
	 * either of which may be "*", and the step's axis decides which path the remaining steps must
	 * reach. An empty list matches only a root Path, and a root never matches a step. For child
	 * steps [a, b] and path /a/b, b matches, a must reach /a, and the empty list must reach the
	 * root, giving true.
	 */
	private boolean isReachable(Path path, List<PathStep> steps) throws PDOMException {
		if (0 == steps.size()) {
			if (null == path) {
				return false;
			} else {
				return null == path.getParent();
			}
		}
		if (null == path || null == path.getParent()) {
			return false;
		}
		PathStep step = steps.get(steps.size() - 1);
		if (("*".equals(step.getLocalName()) || Path.extractLocalName(path.getNSName()).equals(
				step.getLocalName()))
				&& ("*".equals(step.getNSUri()) || Path.extractNSUri(path.getNSName()).equals(
						step.getNSUri()))) {
			steps = steps.subList(0, steps.size() - 1);
		} else {
			return false;
		}
		Path currentAncestor;
		switch (step.getAxis()) {
		case SELF:
			return isReachable(path, steps);
		// Descendant-or-self tries the path itself and otherwise falls through to descendant,
		// which tries each proper ancestor in turn.
		case DESCENDANT_OR_SELF:
			if (isReachable(path, steps)) {
				return true;
			}
		case DESCENDANT:
			currentAncestor = path.getParent();
			while (null != currentAncestor) {
				if (isReachable(currentAncestor, steps)) {
					return true;
				}
				currentAncestor = currentAncestor.getParent();
			}
			return isReachable(currentAncestor, steps);
		// Child-or-self and parent-or-self also fall through to their plain axes after trying the
		// path itself; for parent, the remaining steps must reach one of the path's children.
		case CHILD_OR_SELF:
			if (isReachable(path, steps)) {
				return true;
			}
		case CHILD:
			return isReachable(path.getParent(), steps);
		case PARENT_OR_SELF:
			if (isReachable(path, steps)) {
				return true;
			}
		case PARENT:
			if (path.hasChildren()) {
				for (Path child : path.getChildren()) {
					if (isReachable(child, steps)) {
						return true;
					}
				}
			}
			return false;
		// Ancestor-or-self tries the path against the remaining steps and then against ever
		// shorter prefixes of them.
		case ANCESTOR_OR_SELF:
			if (isReachable(path, steps)) {
				return true;
			}
			while (!steps.isEmpty()) {
				steps = steps.subList(0, steps.size() - 1);
				if (isReachable(path, steps)) {
					return true;
				}
			}
			return false;
		default:
			throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.USAGE, "Axis "
					+ step.getAxis() + " can not be used in a " + PathStep.class + " expression.");
		}
	}

	/**
	 * Accepts a context only if every step uses an axis that isReachable handles, and it has at
	 * most one restriction: a node identification restriction on the self or descendant-or-self
	 * axis. The argument is cast to PathContext without a check.
	 */
	static boolean isSearchContextSupported(SearchContext ctx) {
		for (PathStep step : ((PathContext) ctx).getPathSteps()) {
			switch (step.getAxis()) {
			case SELF:
			case DESCENDANT:
			case DESCENDANT_OR_SELF:
			case CHILD_OR_SELF:
			case CHILD:
			case PARENT_OR_SELF:
			case PARENT:
			case ANCESTOR_OR_SELF:
				break;
			default:
				return false;
			}
		}
		// restriction: we handle only one restriction
		if (ctx.getRestrictions().isEmpty()) {
			// ok can be handled:
			return true;
		}
		if (ctx.getRestrictions().size() > 1) {
			return false;
		}
		if (!(ctx.getRestrictions().get(0) instanceof NodeIdentificationRestriction)) {
			return false;
		}
		final NodeIdentificationRestriction restriction = (NodeIdentificationRestriction) ctx
				.getRestrictions().get(0);
		return restriction.getAxis() == Axis.SELF || restriction.getAxis() == Axis.DESCENDANT_OR_SELF;
	}

}
