/*
 * Mutation handler that ignores every callback, so mutations leave the indexes untouched while it
 * is installed.
 */
package com.briviza.pdom.index;

import com.briviza.pdom.impl.PAttrMapImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;

import org.w3c.dom.Node;

/**
 * No-op implementation of {@link MutationHandler}.
 */
public class EmptyMutationHandler implements MutationHandler {

	public void elementInserted(NodeInsertionContext context) {
	}

	public void attrInserted(OrdpathNodeIdentification identification, String attrNsName, short nsNameCode, String attrName,
			String attrValue) {
	}

	public void attrRemoved(OrdpathNodeIdentification elementId, short elementNSNameCode, String attrNSName,
			String attrValue) {
	}

	public void attrRemoved(OrdpathNodeIdentification nodeId, String attrNSName) {
	}

	public void elementRemoved(short elementNSNameCode, String parentNSName, OrdpathNodeIdentification elementIdentification,
			PAttrMapImpl attributes, PNodeImpl ascendant) {
	}

	/**
	 * Not declared by MutationHandler. It always returns null, so any caller must cope with a
	 * missing ElementId.
	 */
	public ElementId indexedElementAppended(NodeInsertionContext context) {
		return null;
	}

	public void textInserted(long textId, Ordpath ordpath, PNodeImpl node, String insertedStr) {
	}

	public void textRemoved(Node node, long textId, String str) {
	}

	/**
	 * Like the other callbacks, the arguments are accepted and discarded without any check.
	 */
	public void textUpdated(long nodeId, PNodeImpl node, String oldStr, String newStr) {
	}

}
