package com.briviza.pdom.addons.revision;

/**
 * Interface for revision-compatible Pages objects.
 * 
 */
public interface Revisable
{
	/**
	 * Prepares Page for revision. Takes care of the details for revision processing of the given element.
	 * 
	 * @param revisionKey
	 *            Key of the revision
	 * @param oid
	 *            OID of the node. Used to locate it in the Page.
	 * @param element
	 *            Name of the element to include in revision
	 */
	public void processElementForRevision(String revisionKey, long oid, String element);

	/**
	 * Indicates if an element is considered as revised, according to the page revision bits.
	 * 
	 * @param revisionKey
	 *            Key of the revision
	 * @param oid
	 *            OID of the node. Used to locate it in the Page
	 * @return boolean value true if the element in the Page is considered revised. False if it is not revised.
	 */
	boolean getIsRevised(String revisionKey, long oid);

	/**
	 * Sets the revision bit corresponding to OID. The page is marked as changed.
	 * 
	 * @param revisionKey
	 *            Key of the revision
	 * @param oid
	 *            OID of the node. Used to locate it in the Page
	 * @param isRevised
	 *            Value to set the element.
	 */
	public void setIsRevised(String revisionKey, long oid, boolean isRevised);

}
