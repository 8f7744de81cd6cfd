/*
 * Keeps a persistent parent node's ordered children as pairs of a child oid and a node-type byte,
 * and implements the DOM child operations on that list. getChildNodes, getFirstChild, getChild and
 * getLastChild turn each stored oid and type into a PNodeImpl through the data server.
 * insertBefore, appendChild, addChild and removeChild edit the list, change byteCount by the
 * child's encoded size and mark the page changed, and the DOM-facing ones bracket their work with
 * hold and release. writeChildNodes and readChildNodes store the list as a count, then every oid,
 * then every type byte, and the two must stay in step.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.impl.PNodeListImpl;
import com.briviza.pdom.util.NodeArrayList;
import com.briviza.pdom.util.NodeInsertionContext;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

public abstract class PParentNodeData extends PNodeData
{
    /**
     * Read once at class load from the prefixed system property "initial-node-list-size", with 16
     * as the default. A non-numeric value makes Integer.parseInt fail during class initialization.
     * appendChild and addChild use it as the capacity of the first real list.
     */
    public static final int INITIAL_NODE_LIST_SIZE = Integer.parseInt(PrefixedProperties.getSystemProperty("initial-node-list-size",String.valueOf(16)));
    
    /**
     * Starts as the shared empty constant. Each adding path first checks for that instance by
     * identity and replaces it with a new list, so the shared constant is not filled through this
     * class. Each entry pairs a child oid with its node type cast to a byte.
     */
    protected NodeArrayList childNodeOidTypeList = NodeArrayList.EMPTY_NODE_ARRAY_LIST;
    /**
     * Stays -1 until a constructor or setOid sets it.
     */
    protected long oid = -1;
    protected static final int CHILD_BYTE_SIZE = 1;
    
    
    public PParentNodeData(DataPage<StorableData> aDataPage, long aOid)
    {
        super(aDataPage);        
        oid = aOid;
    }
    
    public PParentNodeData(DataPage<StorableData> aDataPage, long anOid, StructuralInfo aStructuralInfo)
    {
        super(aDataPage, aStructuralInfo);
        oid = anOid;
    }
    
    /* (non-Javadoc)
     * @see org.w3c.dom.Node#getChildNodes()
     */
    @Override
    public NodeList getChildNodes() throws IndexOutOfBoundsException, PDOMException
    {
        int nSize = childNodeOidTypeList.size();
        // An empty list returns the shared empty NodeList without building one.
        if(nSize==0) return PNodeListImpl.EMPTY_NODE_LIST;        
        PNodeListImpl anNodeList = new PNodeListImpl(nSize);
        
        for(int i=0; i<nSize;i++)
        {
            long nOid = childNodeOidTypeList.getOid(i);
            PChildNodeData pChildNodeData = getNodeDataFromCurrentPage(nOid);
            // The stored byte is widened back to a short node type, so only types that fit in a
            // byte survive the round trip.
            anNodeList.add(getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), nOid, (short)childNodeOidTypeList.getType(i), pChildNodeData));
        }
        return anNodeList;
    }
    
    /* (non-Javadoc)
     * @see org.w3c.dom.Node#getFirstChild()
     */
    @Override
    public final PNodeImpl getFirstChild() throws IndexOutOfBoundsException, PDOMException
    {
        PNodeImpl aPNodeImpl = null;
        if(childNodeOidTypeList.size()>0)
        {
            long firstChildOid = childNodeOidTypeList.getOid(0);
            PChildNodeData pChildNodeData = getNodeDataFromCurrentPage(firstChildOid);
            aPNodeImpl = getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), firstChildOid, (short)childNodeOidTypeList.getType(0), pChildNodeData);
        }
        return(aPNodeImpl);
    }
    
    /**
     * Unlike getFirstChild this has no size check, so the caller must pass an index from 0 to
     * getChildrenCount()-1.
     */
    public final PNodeImpl getChild(int i) throws IndexOutOfBoundsException, PDOMException
    {
        long nChildOid = childNodeOidTypeList.getOid(i);
        PChildNodeData pChildNodeData = getNodeDataFromCurrentPage(nChildOid);
        return(getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), nChildOid, (short)childNodeOidTypeList.getType(i), pChildNodeData));
    }
    
    public final int getChildrenCount()
    {
        return childNodeOidTypeList.size();
    }
    
    /* (non-Javadoc)
     * @see org.w3c.dom.Node#getLastChild()
     */
    @Override
    public final PNodeImpl getLastChild() throws IndexOutOfBoundsException, PDOMException
    {
        PNodeImpl aPNodeImpl = null;
        if (childNodeOidTypeList.size() != 0)
        {
            long lastChildOid = childNodeOidTypeList.getOid(childNodeOidTypeList.size()-1);
            // Here the child data comes from the data server rather than from
            // getNodeDataFromCurrentPage, and the cast requires that data to be a PChildNodeData.
            PChildNodeData pChildNodeData = (PChildNodeData) getDataServer().getData(lastChildOid);
            aPNodeImpl = getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), lastChildOid, (short)childNodeOidTypeList.getType(childNodeOidTypeList.size()-1), pChildNodeData);
            // Records the last index on the child data after the PNodeImpl is built; with 4
            // children it is set to 3.
            pChildNodeData.setPosition(childNodeOidTypeList.size()-1);
        }
        return(aPNodeImpl);
    }
    
    /* (non-Javadoc)
     * @see org.w3c.dom.Node#removeChild(org.w3c.dom.Node)
     */
    public void removeChild(PNodeImpl oldChild) throws DOMException, PDOMException
    {
        // This node and the child's data are both held, and the finally block releases them in
        // reverse order even when the oid is not in the list.
        hold();
        long oldChildOid = oldChild.getOid();
        PChildNodeData pChildNodeData = getNodeData(oldChildOid);
        pChildNodeData.hold();
        try
        {
            // The oid is unlinked before the child's data is removed from its page, so if it is
            // missing removeChildOid throws and the page removal is skipped.
            removeChildOid(oldChildOid);
            pChildNodeData.dataPage.remove(oldChildOid);
        }
        finally
        {
            pChildNodeData.release();
            release();
        }
    }
    
    /**
     * @param aOid - oid of node to remove from child list, where this node is its parent.
     * @throws DOMException - if oid is not found.
     */
    private final void removeChildOid(long aOid) throws PDOMException
    {
        int nChildPosition = childNodeOidTypeList.indexOf(aOid);
        if (nChildPosition == -1)
        {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Node oid " + aOid + " not found in the child list of this node (" + this.toString() + ")");
        }
        childNodeOidTypeList.remove(nChildPosition);
        // Subtracts the amount that was added for this oid when it was linked: its variable-length
        // size plus one type byte.
        byteCount -= getChildByteCount(aOid);
        setHasChanged();
    }
    
    /* (non-Javadoc)
     * @see org.w3c.dom.Node#hasChildNodes()
     */
    @Override
    public final boolean hasChildNodes()
    {
        return(childNodeOidTypeList.size()!= 0);
    }
    
    /* (non-Javadoc)
     * @see org.w3c.dom.Node#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
     */
    public void insertBefore(NodeInsertionContext context) throws DOMException, PDOMException
    {
        PNodeImpl newChild = context.getNewChild();
        short nNewChildType = newChild.getNodeType();
        // Only element, processing instruction, comment, text and CDATA nodes may be inserted.
        // This check runs before hold, so the throw needs no release.
        if (nNewChildType != PNodeImpl.ELEMENT_NODE && nNewChildType != PNodeImpl.PROCESSING_INSTRUCTION_NODE && nNewChildType != PNodeImpl.COMMENT_NODE  && nNewChildType != PNodeImpl.TEXT_NODE  && nNewChildType != PNodeImpl.CDATA_SECTION_NODE)
        {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Can not insert " + PNodeImpl.nodeTypeName(nNewChildType) + " nodes");
        }

                
        // Each throw after this point is preceded by release, which keeps hold and release paired.
        hold();

        long newChildOid = newChild.getOid();
        StructuralInfo newChildStructuralInfo = context.getNewStructuralInfo();
        long refChildOid = context.getReferenceChild().getOid();

        // This is taken only when this node has a valid parent. The inner !isParentOidValid() is
        // then false, so the test comes down to isAncestorOf with the new child's oid and the
        // parent oid from its new structural info.
        if(structuralInfo.isParentOidValid() && (!structuralInfo.isParentOidValid() || isAncestorOf(newChildOid, newChildStructuralInfo.getParentOid())))
        {
            release();
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The node to append is one of this node's ancestors");
        }

        // The new child goes at the reference child's index, ahead of the reference child. For
        // example, a reference at index 2 leaves the new child at 2.
        int nRefChildPosition = childNodeOidTypeList.indexOf(refChildOid);
        if (nRefChildPosition == -1)
        {
            release();
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference child (" + context.getReferenceChild() + ") could not be found in the child list of this node (" + this.toString() + ")");
        }

        if (childNodeOidTypeList == NodeArrayList.EMPTY_NODE_ARRAY_LIST)
        {
            childNodeOidTypeList = new NodeArrayList(nRefChildPosition);
        }
        childNodeOidTypeList.add(nRefChildPosition, newChildOid, (byte)nNewChildType);

        // The child's document oid and structural info change only after the list insert has
        // happened.
        context.getNewChild().setDocumentOid(newChildStructuralInfo.getDocumentOid());
        context.getNewChild().getNodeData().setStructuralInfo(newChildStructuralInfo);

        byteCount += getChildByteCount(newChildOid);

        setHasChanged();

        release();
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.Node#appendChild(org.w3c.dom.Node)
     */
    public void appendChild(NodeInsertionContext context) throws DOMException, PDOMException    {
    	
    	PNodeImpl aNewChild = context.getNewChild();
        short nNewChildType = aNewChild.getNodeType();
        // Allows the same five types as insertBefore but reports a rejection as
        // HIERARCHY_REQUEST_ERR. The check runs before hold.
        if (nNewChildType != PNodeImpl.ELEMENT_NODE && nNewChildType != PNodeImpl.PROCESSING_INSTRUCTION_NODE && nNewChildType != PNodeImpl.COMMENT_NODE  && nNewChildType != PNodeImpl.TEXT_NODE  && nNewChildType != PNodeImpl.CDATA_SECTION_NODE)
        {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The new child (" + aNewChild + ") has a type that can not be appended ("+PNodeImpl.nodeTypeName(nNewChildType)+")");
        }

        hold();

        long newChildOid = context.getNewChild().getOid();

        // if we have a parent check if *new child* is an ancestor of *this* node.
        if (structuralInfo.isParentOidValid() && (!structuralInfo.isParentOidValid() || isAncestorOf(newChildOid, context.getNewStructuralInfo().getParentOid())))
        {
            release();
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The node to append (" + aNewChild + ") is one of this node's ("+this.toString()+") ancestors");
        }

        // The page is flagged before the list is touched, so it stays flagged if a later step
        // fails.
        setHasChanged();

        if (childNodeOidTypeList == NodeArrayList.EMPTY_NODE_ARRAY_LIST)
        {
            childNodeOidTypeList = new NodeArrayList(INITIAL_NODE_LIST_SIZE);
        }
        childNodeOidTypeList.add(newChildOid, (byte)nNewChildType);

        PChildNodeData aNewChildData = context.getNewChild().getNodeData();

        // Taken before the child's info is replaced so the previous parent can still be located.
        StructuralInfo oldStructuralInfo = new StructuralInfo(aNewChildData.getStructuralInfo());

        long aNewChildOid = context.getNewChild().getOid();        

        // From here on the child's own info names its new place, and oldStructuralInfo is the only
        // record of the previous parent.
        aNewChildData.setStructuralInfo(context.getNewStructuralInfo());
        
        context.getNewChild().setDocumentOid(context.getNewStructuralInfo().getDocumentOid());

        byteCount += getChildByteCount(aNewChildOid);

        // also make sure we remove this child from the node it may already be attached to.
        if (oldStructuralInfo.isParentOidValid() && !oldStructuralInfo.equals(context.getNewStructuralInfo()))
        {
            // The old parent is fetched through the data server and must be a PParentNodeData.
            // When the old and new infos are equal, as on re-appending to the same parent, no
            // removal takes place.
            PParentNodeData anOldParentPParentNodeData = (PParentNodeData)getDataServer().getData(oldStructuralInfo.getParentOid());
            anOldParentPParentNodeData.removeChildOid(aNewChildOid);
        }
        release();
    }

    /**
     * @param aChildOid - oid of potential child
     * @param aSourceParentOid - node the child originates from
     * @return a boolean to tell if the aChildOid node is one of this node's ancestors, 
     */
    private boolean isAncestorOf(long aChildOid, long aSourceParentOid)
    {
        // Compares the source parent, then this node's own parent. It gives false when the source
        // parent is the document and the child is not, and true when the child equals the oid
        // being compared. Otherwise it recurses once with this node's parent, and that call stops
        // because it compares this node's parent with itself. Example with document 1, this node's
        // parent 3, child 3 and source parent 5: 5 is not 1 and 3 is not 5, so it recurses with 3,
        // where the child equals 3 and the result is true.
        boolean bIsChildAnAncestor = false;
        if(!(aChildOid == structuralInfo.getDocumentOid()) && (aSourceParentOid == structuralInfo.getDocumentOid()))
        {
            bIsChildAnAncestor = false;     // this is a non-moveable detached branch / child.
        }
        else if (aChildOid == aSourceParentOid)
        {
            // child is source parent so same node - i.e. will become child of self - that's an error
            bIsChildAnAncestor = true;
        }
        else if (structuralInfo.getParentOid() != aSourceParentOid)
        {
            // the ancestor is the parent of this node and NOT the same as the sources' parent.
            bIsChildAnAncestor = isAncestorOf(aChildOid, structuralInfo.getParentOid());
        }
        return(bIsChildAnAncestor);
    }

    /**
     * Appends without appendChild's type check, ancestry check, hold/release or structural-info
     * update. It touches only the list, byteCount and the changed flag.
     */
    public void addChild(long aChildNodeOid, short aChildNodeType)  throws PDOMException
    {
        if (childNodeOidTypeList == NodeArrayList.EMPTY_NODE_ARRAY_LIST)
        {
            childNodeOidTypeList = new NodeArrayList(INITIAL_NODE_LIST_SIZE);
        }
        childNodeOidTypeList.add(aChildNodeOid, (byte)aChildNodeType);
        byteCount += getChildByteCount(aChildNodeOid);
        setHasChanged();
    }
    
    /**
     * Returns the list itself rather than a copy; with no children this is the shared empty
     * constant.
     */
    final public NodeArrayList getChildren()
    {
        return(childNodeOidTypeList);
    }
    
    /**
     * Writes a variable-length count, then every oid through writeChildOid, then one raw type byte
     * per child in the same order. A zero count is still written.
     */
    final protected void writeChildNodes(ByteBuffer aByteBuffer) throws IndexOutOfBoundsException, PDOMException
    {
        int nSize = childNodeOidTypeList.size();
        try
        {
            VariableLengthNumber.write(aByteBuffer, nSize);
        }
        catch (IOException e)
        {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
        }
        if(nSize>0)
        {
            for(int i=0; i<nSize;i++)
            {
                long nChildOid = childNodeOidTypeList.getOid(i);
                writeChildOid(aByteBuffer, nChildOid);
            }
            for(int i=0; i<nSize;i++)
            {
                byte nChildPNodeImplNodeType = childNodeOidTypeList.getType(i);
                aByteBuffer.put(nChildPNodeImplNodeType);
            }
        }
    }
    
    /**
     * Subclasses can override this oid encoding, and readChildOid must decode whatever this
     * writes.
     */
    protected void writeChildOid(ByteBuffer aByteBuffer, long aOid) throws IndexOutOfBoundsException, PDOMException
    {
        try
        {
            VariableLengthNumber.write(aByteBuffer, aOid);
        }
        catch (IOException e)
        {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
        }
    }
    
    final protected int readChildNodes(ByteBuffer aByteBuffer)
    {
        int nSize = VariableLengthNumber.readInt(aByteBuffer);
        // The start is taken after the count has been read, so the returned length leaves out the
        // count's own bytes. For example, three oids of two bytes each plus three type bytes
        // returns 9.
        int nInitialPosition = aByteBuffer.position();
        if (nSize>0)
        {
            long[] aLongChildOidArray = new long[nSize];
            for (int i=0; i<nSize;i++)
            {
                aLongChildOidArray[i] = readChildOid(aByteBuffer);
            }                
            byte[] nByteChildrenTypeByteArray = new byte[nSize];
            aByteBuffer.get(nByteChildrenTypeByteArray);
            // Replaces the shared empty constant with a list built from both arrays, or loads the
            // arrays into an existing list with set.
            if (childNodeOidTypeList == NodeArrayList.EMPTY_NODE_ARRAY_LIST && aLongChildOidArray.length > 0)
            {
                childNodeOidTypeList = new NodeArrayList(aLongChildOidArray, nByteChildrenTypeByteArray);
            }
            else
            {
                childNodeOidTypeList.set(aLongChildOidArray, nByteChildrenTypeByteArray);
            }
        }
        int nFinalPosition = aByteBuffer.position();
        return (nFinalPosition - nInitialPosition);
    }
    
    protected long readChildOid(ByteBuffer aByteBuffer)
    {
        return VariableLengthNumber.read(aByteBuffer);
    }
    
    final public short getChildType(int i)
    {
        return (short)childNodeOidTypeList.getType(i);
    }
    
    /**
     * @param aOid - must be positive value, will be statically assumed to be so
     * @return number of bytes necessary to write oid value to a ByteBuffer.
     */
    protected long getChildByteCount(long aOid)
    {
        // Adds one byte for the type that writeChildNodes stores per child to the oid's
        // variable-length size. An oid taking 2 bytes therefore counts 3.
        return VariableLengthNumber.getByteCount(aOid) + 1;
    }

    final public long getOid()
    {
        return oid;
    }
    
    public void setOid(long aOid)
    {
        oid = aOid;
    }
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append(" oid=");
        buf.append(oid);
        return(buf.toString());
    }
    
    @Override
    public int getByteCount() throws PDOMException
    {
        // Counts the size of the child count only when there are children, then adds the parent
        // class's count. Per-child bytes were accumulated in byteCount by the add and remove
        // methods.
        int nByteCount = 0;
        if (childNodeOidTypeList.size() != 0)
        {
            nByteCount +=VariableLengthNumber.getByteCount(childNodeOidTypeList.size());
        }
        nByteCount += super.getByteCount();
        return nByteCount;
    }

}
