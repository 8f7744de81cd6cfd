/*
 * Turns attribute searches into lookups on the structural index. The two public entry points hand
 * names, and for value searches the value retrievers, to one private method. That method first
 * gets the ordpath ranges to search from getBounds, then builds for each attribute one merged
 * iterator over every range and intersects the iterators of the attributes. Ranges come from the
 * context's restriction, else from the reference document held by the base class, else they are
 * left open. isSearchContextSupported lets callers check a restriction list up front, since
 * getBounds throws on any other axis.
 */
package com.briviza.pdom.query;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PDocumentData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.impl.PDocumentImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.xxl.StructuralIndex;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.LazySortedIterator;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.StringUtils;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.XMLQueryException;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.NodeIdentificationRestriction;
import com.briviza.query.context.Restriction;
import com.briviza.query.context.SearchContext;
import com.briviza.query.context.UnsupportedRestrictionException;
import com.briviza.query.util.OrderedIterator;
import com.briviza.query.util.SelfIterator;
import com.briviza.query.util.ValueRetriever;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Resolves attribute contexts against the structural index into the identifications of the
 * elements carrying the attributes, in document order. Several attributes must all be carried.
 */
public class AttributeContextHandler extends ContextHandler {

	public AttributeContextHandler(Context context, PDocumentImpl document) {
		super(context, document);
	}

	public OrderedIterator<NodeIdentification> getNodeIdentifications(AttributeNamesContext ctx)
			throws XMLQueryException, PDOMException {
		// Passing null for the value retrievers makes the shared method look up names only.
		return getNodeIdentifications(ctx, ctx.getNamespaceURIs(), ctx.getLocalNames(), null);
	}

	/**
	 * An ElementAttributeContext is answered as a plain names and values context.
	 */
	public OrderedIterator<NodeIdentification> getNodeIdentifications(AttributeNamesAndValuesContext ctx)
			throws XMLQueryException, PDOMException {
		return getNodeIdentifications(ctx, ctx.getNamespaceURIs(), ctx.getLocalNames(), ctx.getValueRetrievers());
	}

	/**
	 * One ordered iterator per attribute: its name, and with values each value code matching the
	 * value pattern (merged). The iterators of the attributes are intersected. The local name ""
	 * stands for the ID attribute.
	 */
	private OrderedIterator<NodeIdentification> getNodeIdentifications(SearchContext ctx, String[] nsUris,
			String[] localNames, ValueRetriever[] values) throws XMLQueryException, PDOMException {
		final List<OrdpathNodeIdentification[]> bounds = getBounds(ctx);
		final StructuralIndex index = mContext.getIndexStorage().getStructuralIndex();
		OrderedIterator<NodeIdentification> result = null;
		// nsUris and values are indexed like localNames, so they must be at least as long; with no
		// local names the loop never runs and null is returned.
		for (int i = 0; i < localNames.length; i++) {
			final String nsName = Path.makeNSName(nsUris[i], localNames[i]);
			final boolean isId = "".equals(localNames[i]);
			// The ID attribute has a fixed code and is never looked up in the names dictionary.
			final short nsNameCode = isId ? StructuralIndex.ID_ATTRIBUTE_NS_NAME_CODE
					: mContext.getNSNamesDictionary().getCode(nsName);
			final List<OrderedIterator<NodeIdentification>> nodeIds = new ArrayList<OrderedIterator<NodeIdentification>>();
			// A name missing from the dictionary makes no index lookup, so nodeIds stays empty for
			// this attribute.
			if (isId || nsNameCode != Dictionary.INDEX_NOT_FOUND) {
				List<Integer> valueCodes = null;
				if (values != null) {
					// The value is case-adjusted together with the name and turned into a pattern,
					// and every dictionary code matching it is searched; for example, two matching
					// codes and three bounds give six iterators.
					valueCodes = mContext.getAttributeValuesDictionary().getCodes(
							StringUtils.convertStringToPattern(mContext.getStorageConfiguration()
									.getIndexConfiguration().applyCase(nsName, values[i].getValue())));
				}
				for (OrdpathNodeIdentification[] bound : bounds) {
					if (values == null) {
						// bound[0] and bound[1] are the lower and upper ordpath of one range, and
						// both may be null.
						nodeIds.add(index.getNodeIdsForAttrNSName(nsNameCode, bound[0], bound[1]));
					} else {
						for (Integer valueCode : valueCodes) {
							nodeIds.add(index.getNodeIdsForAttrNameValue(nsNameCode, valueCode, bound[0], bound[1]));
						}
					}
				}
			}
			final OrderedIterator<NodeIdentification> attributeNodeIds = new LazySortedIterator<NodeIdentification>(nodeIds);
			// The first attribute's iterator starts the result, and each further one is paired
			// with it in a SelfIterator, so an element has to carry all the attributes.
			result = (result == null) ? attributeNodeIds
					: new SelfIterator<NodeIdentification>(result, attributeNodeIds);
		}
		return result;
	}

	/**
	 * The ordpath ranges searched: for each restriction node the node itself (SELF) or its subtree
	 * (DESCENDANT_OR_SELF); without restriction the reference document's subtree, or everything
	 * (null bounds) without reference document.
	 */
	private List<OrdpathNodeIdentification[]> getBounds(SearchContext ctx) throws XMLQueryException, PDOMException {
		final List<OrdpathNodeIdentification[]> bounds = new ArrayList<OrdpathNodeIdentification[]>();
		if (ctx.getRestrictions().isEmpty()) {
			if (null == mDocument) {
				// Both entries stay null, so the search is not bounded.
				bounds.add(new OrdpathNodeIdentification[2]);
			} else {
				Ordpath o = ((PDocumentData) mDocument.getNodeData()).getOrdpath();
				// The minimum and maximum child ordpaths of the document bound the search to its
				// subtree.
				bounds.add(new OrdpathNodeIdentification[] { new OrdpathNodeIdentification(-1, o.createMinChild()),
						new OrdpathNodeIdentification(-1, o.createMaxChild()) });
			}
		} else {
			// Only the first restriction is read; isSearchContextSupported accepts a list only
			// when it holds exactly one restriction, of this kind.
			final NodeIdentificationRestriction restriction = (NodeIdentificationRestriction) ctx.getRestrictions().get(0);
			if (!isSupportedAxis(restriction.getAxis())) {
				throw new UnsupportedRestrictionException("Unsupported axis " + restriction.getAxis(), restriction);
			}
			for (Iterator<NodeIdentification> it = restriction.getNodeIdentifications(); it.hasNext();) {
				OrdpathNodeIdentification node = (OrdpathNodeIdentification) it.next();
				// For SELF both bounds are the node itself; for DESCENDANT_OR_SELF the range runs
				// from the node to its maximum child, covering the node and its subtree.
				bounds.add(new OrdpathNodeIdentification[] { node, (Axis.SELF == restriction.getAxis()) ? node
						: new OrdpathNodeIdentification(-1, node.getOrdpath().createMaxChild()) });
			}
		}
		return bounds;
	}

	private static boolean isSupportedAxis(Axis axis) {
		return axis == Axis.SELF || axis == Axis.DESCENDANT_OR_SELF;
	}

	/**
	 * Accepts no restriction, or exactly one NodeIdentificationRestriction on SELF or
	 * DESCENDANT_OR_SELF.
	 */
	public static boolean isSearchContextSupported(List<? extends Restriction> restrictions) {
		if (restrictions.isEmpty()) {
			return true;
		}
		return restrictions.size() == 1 && restrictions.get(0) instanceof NodeIdentificationRestriction
				&& isSupportedAxis(((NodeIdentificationRestriction) restrictions.get(0)).getAxis());
	}
}
