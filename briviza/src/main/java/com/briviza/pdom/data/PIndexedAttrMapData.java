/*
 * Attribute map that keeps the owning element's page-level attribute-value index in step with its
 * contents. Setting an attribute indexes the new value before the base map stores it, and removing
 * one deindexes the existing attribute before the base map deletes it. Indexing is done only when
 * the context is structurally indexed, and it reaches the owner through elementOid, which must
 * resolve to PIndexedElementData.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PAttrImpl;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.Validator;

import org.w3c.dom.DOMException;

public final class PIndexedAttrMapData extends PAttrMapData
{
	public PIndexedAttrMapData(DataPage dataPage, long documentOid, long ownerOid)
	{
		super (dataPage, documentOid, ownerOid);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PAttrMapData#setAttributeNS(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws PDOMException
	{
		// Indexing comes first, before the superclass stores the value in the map.
		indexAttribute(namespaceURI, qualifiedName, value);
			
		super.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PAttrMapData#setAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttribute(String name, String value) throws DOMException, PDOMException
	{
		indexAttribute(null, name, value);
		
		super.setAttribute(name, value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PAttrMapData#removeAttribute(java.lang.String)
	 */
	@Override
	public void removeAttribute(String name) throws DOMException, PDOMException
	{
		// Deindexing only an attribute that exists, and doing it before removal, because
		// getAttributeNode needs the attribute still present in the map.
		if (attributes.getIndex(name) != -1)
			deindexAttribute(getAttributeNode(null, name));
		
		super.removeAttribute(name);
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PAttrMapData#removeAttributeNS(java.lang.String, java.lang.String)
	 */
	@Override
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException, PDOMException
	{
		if (attributes.getIndexNS(namespaceURI, localName) != -1)
			deindexAttribute(getAttributeNode(namespaceURI, localName));
				
		super.removeAttributeNS(namespaceURI, localName);
	}
	
	/**
	 * Adds to the page-level index this new attribute
	 *
	 * @param namespaceURI
	 * @param qualifiedName
	 * @param value
	 * @throws PDOMException
	 */
	private void indexAttribute(String namespaceURI, String qualifiedName, String value) throws PDOMException
	{
		if (mContext.isStructuralIndexed())
		{
			PIndexedElementData data = (PIndexedElementData) mContext.getDataServer().getData(elementOid);
			// The dictionary code is built from the local name, while the path handed to
			// indexAttrValue uses the full qualified name.
			String nsName = Path.makeNSName(namespaceURI, Validator.getLocalNameFromQualifiedName(qualifiedName)) ;
			short code = mContext.getNSNamesDictionary().insertName(nsName) ;
            data.indexAttrValue(value,
								Path.makeNSName(namespaceURI, qualifiedName),
								code, null);
		}
	}
   
   /**
	* Removes from the page-level index this attribute
	*
	* @param attr
	* @throws PDOMException
	*/
   private void deindexAttribute(PAttrImpl attr) throws PDOMException
   {
	   if (mContext.isStructuralIndexed())
	   {
		   // The owner is fetched again on each call rather than kept, so every index change goes
		   // to whatever element data currently sits at elementOid.
		   PIndexedElementData data = (PIndexedElementData) mContext.getDataServer().getData(elementOid);
		   data.deindexAttrValue(attr);
	   }
   }

}
