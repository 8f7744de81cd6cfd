/*
 * Answers full-text contexts from the text index. getNodeIdentifications turns the context's
 * restriction, or a default descendant restriction under the reference document, into ordpath
 * ranges. It queries the index with either the context's query or its steps and returns every hit
 * through a SortedIterator. isSearchContextSupported accepts at most one restriction, on the self,
 * descendant or child axis, the three axes that lookup handles.
 */
package com.briviza.pdom.query;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PDocumentData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.SortedIterator;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.XMLQueryException;
import com.briviza.query.context.NodeIdentificationRestriction;
import com.briviza.query.context.TextContext;
import com.briviza.query.context.UnsupportedRestrictionException;
import com.briviza.query.util.OrderedIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;

public class TextContextHandler extends ContextHandler {

	public TextContextHandler(Context context, PDocumentImpl document) {
		super(context, document);
	}

	public OrderedIterator<NodeIdentification> getNodeIdentifications(final TextContext ctx)
			throws XMLQueryException, DOMException, PDOMException {

		final NodeIdentificationRestriction restriction;
		if (!ctx.getRestrictions().isEmpty()) {
			restriction = (NodeIdentificationRestriction) ctx.getRestrictions().get(0);
		} else {
			// Without a restriction, a descendant restriction rooted at the reference document's
			// ordpath keeps hits inside that document; with no document the restriction stays null
			// and the whole index is searched.
			if (null != mDocument) {
				Ordpath o = ((PDocumentData) mDocument.getNodeData()).getOrdpath();
				List<NodeIdentification> lst = new ArrayList<NodeIdentification>();
				lst.add(new OrdpathNodeIdentification(-1, o));
				restriction = new NodeIdentificationRestriction(Axis.DESCENDANT, lst.iterator());

			} else {
				restriction = null;
			}

		}
		if (null != restriction) {
			final Axis axis = restriction.getAxis();
			// On the self axis each identification is both lower and upper bound, so only that
			// node can match; hits for all identifications are gathered before sorting.
			if (Axis.SELF == axis) {
				Iterator<NodeIdentification> identifications = restriction.getNodeIdentifications();
				List<NodeIdentification> lstResult = new ArrayList<NodeIdentification>();
				while (identifications.hasNext()) {
					OrdpathNodeIdentification restrictionStartNodeIdentification = (OrdpathNodeIdentification) identifications
							.next();

					Iterator<NodeIdentification> lst;
					// A non-null query takes precedence over the step list in each lookup.
					if (ctx.getQuery() != null) {
						lst = mContext.getIndexStorage().getTextIndex()
								.getNodeIdentifications(ctx.getQuery(),
										restrictionStartNodeIdentification,
										restrictionStartNodeIdentification);
					} else {
						lst = mContext.getIndexStorage().getTextIndex()
								.getNodeIdentifications(ctx.getSteps(),
										restrictionStartNodeIdentification,
										restrictionStartNodeIdentification);
					}
					while (lst.hasNext()) {
						lstResult.add(lst.next());
					}
				}
				return new SortedIterator<NodeIdentification>(lstResult.iterator());
			} else if (Axis.DESCENDANT == axis || Axis.CHILD == axis) {

				List<NodeIdentification> lstResult = new ArrayList<NodeIdentification>();
				Iterator<NodeIdentification> identifications = restriction.getNodeIdentifications();
				while (identifications.hasNext()) {
					OrdpathNodeIdentification restrictionStartNodeIdentification = (OrdpathNodeIdentification) identifications
							.next();

					// Descendant and child share one range, from the start node's minimum child
					// ordpath to its maximum child ordpath.
					Ordpath ordpathMins = restrictionStartNodeIdentification.getOrdpath().createMinChild();
					Ordpath ordpathMaxs = restrictionStartNodeIdentification.getOrdpath().createMaxChild();

					Iterator<NodeIdentification> lst;
					if (ctx.getQuery() != null) {
						lst = mContext.getIndexStorage().getTextIndex()
								.getNodeIdentifications(
										ctx.getQuery(),
										new OrdpathNodeIdentification(-1, ordpathMins),
										new OrdpathNodeIdentification(-1, ordpathMaxs));
					} else {
						lst = mContext.getIndexStorage().getTextIndex()
								.getNodeIdentifications(
										ctx.getSteps(),
										new OrdpathNodeIdentification(-1, ordpathMins),
										new OrdpathNodeIdentification(-1, ordpathMaxs));
					}

					while (lst.hasNext()) {
						NodeIdentification nodeIdentification = lst.next();
						// The child axis reuses the descendant range and keeps only hits that
						// report isChildOf the start node.
						if (Axis.DESCENDANT == axis || nodeIdentification.isChildOf(restrictionStartNodeIdentification)) {
							lstResult.add(nodeIdentification);
						}
					}

				}
				return new SortedIterator<NodeIdentification>(lstResult.iterator());
			} else {
				throw new UnsupportedRestrictionException("Unsupported axis : "
						+ restriction.getAxis(), restriction);
			}
		} else {
			if (ctx.getQuery() != null) {
				return new SortedIterator<NodeIdentification>(mContext.getIndexStorage().getTextIndex().getNodeIdentifications(ctx.getQuery()));
			} else {
				return new SortedIterator<NodeIdentification>(mContext.getIndexStorage().getTextIndex().getNodeIdentifications(ctx.getSteps()));
			}
		}
	}

	/**
	 * An empty restriction list is supported because getNodeIdentifications then builds its own
	 * default restriction; a single restriction is cast to a node identification restriction
	 * without a check.
	 */
	public static boolean isSearchContextSupported(TextContext aContext) {
		List<?> lst = aContext.getRestrictions();
		if (!lst.isEmpty()) {
			if (lst.size() > 1) {
				return false;
			} else {
				Axis axis = ((NodeIdentificationRestriction) aContext.getRestrictions().get(0))
						.getAxis();
				return axis == Axis.SELF || axis == Axis.DESCENDANT || axis == Axis.CHILD;
			}
		}
		return true;
	}

}
