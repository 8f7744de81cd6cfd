package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.util.NodeArrayList;

/**
 * PNodeData is the mother class for all persistent nodes.
 */
public abstract class PNodeData extends PChildNodeData {

	public static final int TYPE_SIZE = 1;
	/**
	 * -1 marks "no node" because 0 is DOCUMENT_OID.
	 */
	public static final long INVALID_OID = -1L; //to be used instead of 0
	
	public final static int NOTATION_NAME_CODE_SIZE = 2;
	public static final long DOCUMENT_OID = 0L;

	/**
	 * Constructor.
	 * @param container
	 * @param structuralInfo
	 */
	public PNodeData(final DataPage container, final StructuralInfo structuralInfo) {
		super(container, structuralInfo);
	}

	
	/**
	 * Constructor with a fresh structural info.
	 * @param container
	 */
	public PNodeData(final DataPage container) {
		// Used for nodes with no structural info yet.
		super(container, new StructuralInfo());
	}
	
	/**
	 * Return the parent as PParentNodeData
	 * @return The parent data
	 * @throws PDOMException if the fall back search for oid is unsuccessful
	 */
	private PParentNodeData getParentData() throws PDOMException {
		// A parent already in this page is taken from it; otherwise the data server loads it.
		if (dataPage.contains(structuralInfo.getParentOid()))
			return (PParentNodeData) dataPage.get(structuralInfo.getParentOid());
		else
			return (PParentNodeData) getDataServer()
				.getData(structuralInfo.getParentOid());
	}

	/**
	 * @param oid
	 * @throws PDOMException 
	 */
	protected PChildNodeData getNodeData(final long oid) throws PDOMException {
		if (dataPage.contains(oid))
			return (PChildNodeData) dataPage.get(oid);
		else
			return (PChildNodeData) getDataServer().getData(oid);
	}

	/**
	 * Unlike getNodeData, this never loads from the data server; it returns null when the node is
	 * not in this page.
	 */
	protected PChildNodeData getNodeDataFromCurrentPage(final long oid) {
		return dataPage.contains(oid)
					? (PChildNodeData) dataPage.get(oid)
					: null;
	}

	
	@Override
	public PNodeImpl getParentNode() throws PDOMException {
		PNodeImpl foundNode;
		// The type codes are the DOM constants: 9 is DOCUMENT_NODE and 1 is ELEMENT_NODE.
		if (!structuralInfo.isParentOidValid())
			foundNode = null;
		else if (structuralInfo.isParentAlsoDocument())
			foundNode = getDataServer().getPNodeImpl(
					structuralInfo.getDocumentOid(),
					structuralInfo.getDocumentOid(),
					(short) 9);
		else
			foundNode = getDataServer().getPNodeImpl(
					structuralInfo.getDocumentOid(),
					structuralInfo.getParentOid(),
					(short) 1);
		return foundNode;
	}

	/**
	 * Return previous sibling.
	 * @throws PDOMException 
	 */
	@Override
	public PNodeImpl getPreviousSibling(final long childOid) throws IndexOutOfBoundsException, PDOMException {

		PNodeImpl before = null;

		if (!structuralInfo.isParentOidValid())
			return null;
		
		final PParentNodeData parent = getParentData();
		if (null==parent)
			return null;
		final NodeArrayList allParentsChildren = parent.getChildren();
		
		
		final int nChildNb = allParentsChildren.size();
	
		// With fewer than two children there is no sibling to return.
		if (nChildNb > 1) {
			
			// -1 means this node's index among its parent's children is not known yet.
			if (position == -1)
				for (int i = 0; position == -1 && i < nChildNb; ++i)
					if (allParentsChildren.getOid(i) == childOid)
						position = i;
		
			// Position 0 is the first child, which has no previous sibling, unless the parent's page
			// has changed and the cached position may be stale.
			if (position > 0 || getParentData().dataPage.getHasChanged()) {
					// When the parent's page has changed, the cached position may be stale, so the
					// children are scanned again; the scan starts at 1 because index 0 has no
					// previous sibling.
					if (getParentData().dataPage.getHasChanged()) {
						// slow seek for child
						for (int i = 1; i < nChildNb; ++i) {
							final long child = childOid;
							if (child == allParentsChildren.getOid(i)) {
								final long oid = allParentsChildren.getOid(i-1);
								final PChildNodeData childData = getNodeData(oid);
								before = getDataServer().getPNodeImpl(
										structuralInfo.getDocumentOid(), oid,
										(short) allParentsChildren.getType(i-1),
										childData
								);
								// Storing the index on the returned sibling lets its own next
								// sibling walk skip the scan.
								childData.setPosition(i - 1);
								position = i;
								break; // for break
							}
						}
					} else {
						// faster search using the cached position
						final long oid = allParentsChildren.getOid(position -1);
						final PChildNodeData childData = getNodeData(oid);
						before = getDataServer().getPNodeImpl(
								structuralInfo.getDocumentOid(), oid,
								(short) allParentsChildren.getType(position -1),
								childData
						);
						childData.setPosition(position - 1);
					} 
			}
		}
				
		return before;
	}

	/**
	 * Return next sibling after childOid child.
	 * @throws PDOMException 
	 */
	@Override
	public PNodeImpl getNextSibling(final long childOid, final int alreadyTry) throws IndexOutOfBoundsException, PDOMException {
		
		PNodeImpl after = null;

		if (!structuralInfo.isParentOidValid())
			return null;
		
		final PParentNodeData parent = getParentData();
		if (null == parent)
			return null;
		final NodeArrayList allParentsChildren = parent.getChildren();
		
		final int nChildNb = allParentsChildren.size();
	
		if (nChildNb > 1) {
				// A changed parent page or an unknown position forces a scan; it stops before the
				// last child, so a last child finds no match and yields null.
				if (getParentData().dataPage.getHasChanged() || position == -1) {
					// slower search as need research into array without index knowledge
					for (int i = 0; i < nChildNb -1; ++i) {
						final long child = childOid;
						if (child == allParentsChildren.getOid(i)) {
							position = i;
							int iNext = i + 1;
							if (iNext < nChildNb) {
								final long oid = allParentsChildren.getOid(iNext);
								final PChildNodeData childData = getNodeData(oid);
                                after = getDataServer().getPNodeImpl(
                                    structuralInfo.getDocumentOid(),
                                    oid,
                                    (short) allParentsChildren.getType(iNext),
                                    childData
                                );

								childData.setPosition(position + 1);
							}

							break; // for break
						}
					}
				} else {
					// use the cached position
					if (position + 1 < nChildNb) {
						final long oid = allParentsChildren.getOid(position + 1);
						final PChildNodeData childData = getNodeData(oid);
						after = getDataServer().getPNodeImpl(
								structuralInfo.getDocumentOid(), 
								oid,
								(short) allParentsChildren.getType(position + 1),
								childData
						);
						// Caching the neighbor's index lets a forward walk of n children cost one
						// lookup per step.
						childData.setPosition(position + 1);
					}
				} 
		}
				
		return after;
	
	}

}
