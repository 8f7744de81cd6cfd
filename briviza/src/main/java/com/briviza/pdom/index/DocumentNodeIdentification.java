/*
 * Extends ordpath node identification so that ordpaths are only compared within one document.
 * Nodes from different documents are never equal, never descendant or child of each other, and
 * sort by document code before ordpath. Each override checks the document code only when the other
 * side is also a DocumentNodeIdentification; otherwise the superclass ordpath test alone decides.
 */
package com.briviza.pdom.index;

import com.briviza.pdom.util.Ordpath;
import com.briviza.query.NodeIdentification;

/**
 * Document/Ordpath based node identification class.
 * Implements the fact that ordpaths are relative to a document.
 */
public class DocumentNodeIdentification extends OrdpathNodeIdentification {

	/**
	 * Code of the document the ordpath is relative to; it is fixed at construction.
	 */
	private final int ownerDocumentCode;

	public DocumentNodeIdentification(long identifier, Ordpath ordpath, int documentCode) {
		super(identifier, ordpath);
		this.ownerDocumentCode = documentCode;
	}

	/**
	 * Public constructor
	 * @param identifier the PNode oid.
	 * @param ordpathLongs the PNode ordpath as an array of long
	 * @param documentCode the document code
	 */
	public DocumentNodeIdentification(long identifier, long[] ordpathLongs, int documentCode) {
		super(identifier, ordpathLongs);
		this.ownerDocumentCode = documentCode;
	}
	
	public int getOwnerDocumentCode() {
		return this.ownerDocumentCode;
	}

	@Override
	public boolean isDescendantOf(NodeIdentification ancestorOrSelf) {
		// A plain OrdpathNodeIdentification has no document code, so in that case the ordpath test
		// alone decides.
		if (ancestorOrSelf instanceof DocumentNodeIdentification) {
			DocumentNodeIdentification documentNodeIdentification = (DocumentNodeIdentification) ancestorOrSelf;
			if (this.ownerDocumentCode != documentNodeIdentification.ownerDocumentCode) {
				return false;
			}
		}
		return super.isDescendantOf(ancestorOrSelf);
	}

	@Override
	public boolean isChildOf(NodeIdentification ancestor) {
		if (ancestor instanceof DocumentNodeIdentification) {
			DocumentNodeIdentification documentNodeIdentification = (DocumentNodeIdentification) ancestor;
			if (this.ownerDocumentCode != documentNodeIdentification.ownerDocumentCode) {
				return false;
			}
		}
		return super.isChildOf(ancestor);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// The document codes must match before the superclass compares ordpaths; other object
		// types fall to the superclass, which returns false for non-ordpath types.
		if (other instanceof DocumentNodeIdentification) {
			DocumentNodeIdentification documentNodeIdentification = (DocumentNodeIdentification) other;
			if (this.ownerDocumentCode != documentNodeIdentification.ownerDocumentCode) {
				return false;
			}
		}
		return super.equals(other);
	}
	
	@Override
	public int compareTo(NodeIdentification o) {
		if (o instanceof DocumentNodeIdentification) {
			DocumentNodeIdentification documentNodeIdentification = DocumentNodeIdentification.class.cast(o);
			if (this.ownerDocumentCode != documentNodeIdentification.ownerDocumentCode) {
				// Documents are ordered by code; for example, codes 3 and 7 give -4, so every node
				// of document 3 sorts before any node of document 7, whatever the ordpaths.
				return this.ownerDocumentCode - documentNodeIdentification.ownerDocumentCode;
			}
		}
		return super.compareTo(o);
	}
}
