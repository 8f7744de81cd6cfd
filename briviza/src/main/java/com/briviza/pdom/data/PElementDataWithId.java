/*
 * Element data that also carries an ordpath identifier, kept in a separate OrdpathData record
 * whose oid is serialized after all of the base element's fields. read and write delegate to the
 * superclass first and then handle that oid, and getByteCount adds its size, so all three must
 * stay in step. The ordpath itself is cached in a field and fetched lazily from the data server
 * through its oid. The insertion overrides give each new element child the ordpath prepared in the
 * insertion context, and remove deletes the ordpath record before the element itself.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.OrdpathHelper;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class PElementDataWithId extends PElementData
{
	private static final boolean DEV_CHECK_ORDPATH = false;

	/**
	 * Cached ordpath; null means it has not been loaded yet, which makes getOrdpath fetch it from
	 * the record at ordpathOid.
	 */
	protected Ordpath ordpath;

	/**
	 * ordpath data oid. <tt>ordpathOid = -1</tt> means that the current
	 * element does not have an ordpath.
	 */
	private long ordpathOid;

	/**
	 * Reuses an existing ordpath record by oid; the ordpath field stays null until getOrdpath
	 * loads it.
	 */
	public PElementDataWithId(DataPage dataPage, short namespaceUriCode, short tagNameCode, StructuralInfo info, long ordpathOid)
	{
		super(dataPage, namespaceUriCode, tagNameCode, info);
		this.ordpathOid = ordpathOid;
	}

	/**
	 * Constructor used to create the correct Data object type (used by
	 * superclasses only)
	 * 
	 * @param dataPage
	 */
	public PElementDataWithId(DataPage dataPage, long oid, boolean namespaceNotReadYet, boolean attrMapNotReadYet, boolean childrenNotReadYet)
	{
		super(dataPage, oid, namespaceNotReadYet, attrMapNotReadYet, childrenNotReadYet);
		// Both start unset here; read fills ordpathOid from the buffer after the base fields.
		ordpath = null;
		ordpathOid = -1;
	}

	/** Creates a new empty element, which will have no parent */
	public PElementDataWithId(String namespaceUri, String tagName, DataPage dataPage, Ordpath idOp, StructuralInfo info) throws PDOMException
	{
		super(namespaceUri, tagName, dataPage, info);
		// Set before initOrdpath so that a null idOp leaves the element without an ordpath record,
		// written as -1.
		ordpathOid = -1;
		if (idOp != null)
			initOrdpath(idOp);
	}

	/*
	 * (non-Javadoc)
	 * com.briviza.pdom.data.PElementData#read(java.nio.ByteBuffer)
	 */
	@Override
	public void read(ByteBuffer buffer) throws PDOMException
	{
		super.read(buffer);

		// Read last, mirroring write; unlike the attribute map oid it is stored as an absolute
		// value, not relative to the parent oid.
		ordpathOid = VariableLengthNumber.read(buffer);
	}	

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.data.Data#write(java.nio.ByteBuffer)
	 */
	@Override
	public void write(ByteBuffer buffer) throws PDOMException
	{
		super.write(buffer);
		try
		{
			// Must remain the final field so that read finds it after the base element's
			// variable-length fields.
			VariableLengthNumber.write(buffer, ordpathOid) ;
		}
		catch (IOException e)
		{
			throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
		}
	}

	/**
	 * Updates the existing OrdpathData record in place when there is one, otherwise creates a new
	 * record; either way the element is marked changed and the cache refreshed.
	 */
	public final void setOrdpath(Ordpath idOp) throws PDOMException
	{
		if (ordpathOid != -1)
		{
			OrdpathData data = (OrdpathData) getDataServer().getData(ordpathOid);
			data.setOrdpath(idOp);
		}
		else
			initOrdpath(idOp);
			
		setHasChanged();
		ordpath = idOp;
	}

	private void initOrdpath(Ordpath idOp) throws PDOMException
	{
		// Places the ordpath in a page of the ORDPATH type that still has room; the returned oid
		// is what write persists.
		DataPage newPage = getDataServer().getOrCreateNonFullPage(DataPage.Type.ORDPATH);
		ordpathOid = newPage.add(new OrdpathData(newPage, idOp));
		ordpath = idOp;
	}

	public final Ordpath getOrdpath() throws PDOMException
	{
		// Lazy load: only the first call goes to the data server, later calls return the cached
		// value.
		if (ordpath == null)
		{
			OrdpathData data = (OrdpathData) getDataServer().getData(ordpathOid);
			ordpath = data.getOrdpath();
		}
		return ordpath;
	}

	protected final OrdpathNodeIdentification getNodeIdentification() throws PDOMException
	{
		return new OrdpathNodeIdentification(oid, getOrdpath());
	}
	
	/**
	 * Picks one of four cases from which siblings are null: both null gives the parent's first
	 * child, only a next sibling gives a sibling before it, only a previous sibling gives one
	 * after it, and both present gives a value between them. The parent ordpath is used only in
	 * the first case.
	 */
	public static final Ordpath computeInsertedElementOrdpath(Ordpath parentOrdpath, Ordpath previousSiblingOrdpath, Ordpath nextSiblingOrdpath) throws IllegalArgumentException, IndexOutOfBoundsException
	{
		Ordpath parentIdOp = parentOrdpath;
		Ordpath refId = previousSiblingOrdpath;
		Ordpath followingRefId = nextSiblingOrdpath;
		Ordpath result;

		// Find ordpath
		if (refId == null)
		{
			if (followingRefId == null)
			{
				// appendChild (first and unique child)
				result = parentIdOp.createFirstChild();
			}
			else
			{
				// insertBefore (at first place)
				result = followingRefId.createFirstSibling();
			}
		}
		else
		{
			if (followingRefId == null)
			{
				// insertAfter (at last place)
				result = refId.createNextSibling();
			}
			else
			{
				// insert between both siblings
				result = OrdpathHelper.createInsertedSibling(refId, followingRefId);
			}
		}
		
		return result;
	}

	public final Ordpath computeAppendedChildElementOrdpath() throws IndexOutOfBoundsException, IllegalArgumentException, PDOMException
	{
		Ordpath idOp;
		// Scans backwards because only element children hold ordpaths; for children [text, element
		// A, comment] the loop stops at i = 1 and the result follows A, while with no element
		// child i ends at -1 and the parent's first child is used.
		int i = childNodeOidTypeList.size() - 1;
		
		// Look for the last element child
		while (i >= 0)
		{
			if (childNodeOidTypeList.getType(i) == Node.ELEMENT_NODE)
				break;
			--i;
		}
		
		if (i >= 0)
		{
			PElementDataWithId data = (PElementDataWithId) getNodeData(childNodeOidTypeList.getOid(i));
			idOp = data.getOrdpath().createNextSibling();
		}
		else
			idOp = getOrdpath().createFirstChild();

		return idOp;
	}

	/*
	 * @see com.briviza.pdom.data.PElementData#toString()
	 */
	@Override
	public String toString()
	{
		// Shows the cached field, so the ordpath prints as null if it was never loaded.
		return super.toString() + " ordpath=" + ordpath + " ordpath-oid=" + ordpathOid;
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PParentNodeData#insertBefore(com.briviza.pdom.util.NodeInsertionContext)
	 */
	@Override
	public void insertBefore(NodeInsertionContext context) throws DOMException, PDOMException
	{
		super.insertBefore(context);
		// Only element children receive an ordpath; the superclass insertion runs first, then the
		// prepared ordpath is stored on the child.
		if (context.getNewChild().getNodeType() == Node.ELEMENT_NODE)
			((PElementDataWithId) context.getNewChild().getNodeData()).setOrdpath(context.getNewChildOrdpath());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PParentNodeData#appendChild(com.briviza.pdom.util.NodeInsertionContext)
	 */
	@Override
	public void appendChild(NodeInsertionContext context) throws DOMException, PDOMException
	{
		super.appendChild(context);
		if (context.getNewChild().getNodeType() == Node.ELEMENT_NODE)
			((PElementDataWithId) context.getNewChild().getNodeData()).setOrdpath(context.getNewChildOrdpath());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.data.PParentNodeData#remove()
	 */
	@Override
	public void remove() throws PDOMException
	{
		// The ordpath record is removed before super.remove, which then drops the attribute map
		// and the element itself.
		ordpath = null;
		if (ordpathOid != -1)
			getDataServer().getData(ordpathOid).dataPage.remove(ordpathOid);
		super.remove();
	}
	
	@Override
	public int getByteCount() throws PDOMException
	{
		// The ordpath oid size is added even when it is -1, because write always emits it.
		return super.getByteCount() + VariableLengthNumber.getByteCount(ordpathOid);
	}
}
