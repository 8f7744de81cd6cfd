package com.briviza.pdom.data;

/**
 * Contains an oid identifying a Node in a DataServer and the oid identifying the
 * Document it belongs to. If the document-oid and oid are the same, it means
 * that the node is a document node (a root node). 
 */
public class CompleteOid {
	//the oid of the document this node/data is in. 
	//If (oid == documentOid) then this node is a Document and not another type of node
	protected long documentOid;

	//The oid of this object.
	//Must be unique for a given context otherwise the results are undefined.
	protected long oid;

	/**
	 * Creates a new CompleteOid with no information about its Document nor Node.
	 * The document-oid and the oid are both negative.
	 */
	public CompleteOid() {
		super();
		// -1 is the unset marker tested by isOidValid and isDocumentOidValid.
		documentOid = -1; //this Oid is in no context at all
		oid = -1;
	}

	/**
	 * Creates a new CompleteOid with the provided information about its Document and Node.
	 * 
	 * @param documentOid
	 *            oid of the document containing this node.
	 * @param oid
	 *            the oid of this complete oid/node/ or a negative number if this
	 *            oid is null.
	 */
	public CompleteOid(long documentOid, long oid) {
		super();
		this.documentOid = documentOid;
		this.oid = oid;
	}

	/**
	 * @return the oid of this object.
	 */
	public long getOid() {
		return oid;
	}

	/**
	 * @return a boolean indicating whether the oid is disposed or not.
	 */
	public boolean isOidValid() {
		// Only -1 counts as invalid; other negative values pass this test.
		return (oid != -1);
	}

	/**
	 * Returns the document OID of this Data. The documentOid is the oid of the
	 * Document this Data belongs to. It might be either 1) the oid of its
	 * document itself, which means that this node is a Document Node 2) the oid
	 * of the Document Node in the same context if it is not.
	 * 
	 * @return the document oid of this Data
	 */

	public long getDocumentOid() {
		return documentOid;
	}

	/**
	 * Sets the Document Oid of this Data. See getDocumentOid()
	 */
	 //Very dangerous and must be allowed only to the server
	public void setDocumentOid(long documentOid) {
		this.documentOid = documentOid;
	}

	/**
	 * Sets the oid of this complete oid (document oid + oid of the node/data)
	 */
	public void setOid(long oid) {
		this.oid = oid;
	}

	/**
	 * @return a boolean indicating whether the documentOid is disposed or not.
	 */
	public boolean isDocumentOidValid() {
		return (documentOid != -1);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "document-oid=" + documentOid + " oid=" + oid;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		boolean result;
		if (other instanceof CompleteOid) {
			CompleteOid otherCompleteOid = (CompleteOid)other;
			// Both oids must match, so two objects holding the same numbers in swapped fields are
			// not equal.
			result = otherCompleteOid.documentOid == this.documentOid &&
						otherCompleteOid.oid == this.oid;  
		}
		else 
			result = false;
		return result;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The sum is truncated to int; equal objects get equal hashes, but pairs with the same sum
		// collide, e.g. (1,2) and (2,1).
		return (int)(documentOid + oid);
	}

	/**
	 * Returns a boolean indicating whether the node represented by this oid
	 * is the document itself.
	 * 
	 * @result true if this oid is the document represented by this oid or false
	 *         if not, or if this oid is not really initialized.
	 */
	public boolean isParentAlsoDocument() {
		// The -1 test keeps a fresh instance, where both oids are -1, from being reported as a
		// document.
		return (oid != -1 && oid == documentOid);
	}
}
