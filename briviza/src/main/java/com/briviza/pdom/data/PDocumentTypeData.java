package com.briviza.pdom.data;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.impl.ArrayNamedNodeMap;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.impl.PDocumentTypeImpl;
import com.briviza.pdom.impl.PEntityImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.impl.PNotationImpl;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class that represents the persistent data version of a DocumentType node. 
 * 
 * PDocumentData, PCommentData and PDocumentTypeData are within the <code>com.briviza.pdom.data</code> Java package,
 * they are not under the <code>com.briviza.pdom.impl</code> Java package as the other implementation of Node.
 * They represent "data nodes" of the PDOM, i.e. how the different nodes are stored on disk.
 * Mostly provide write and read methods.
 *
 */
public final class PDocumentTypeData extends PNodeData {

	// Entities and notations are stored inside the document type data and are lazily decoded
	// from their byte buffers; they are only accessed through the maps here.
	
    /**
     * Map of the entities defined in the document.
     */	
	private ArrayNamedNodeMap<PEntityImpl> mEntitiesMap;
	
	/**
	 * Map of the notations defined in the document.
	 */		
    private ArrayNamedNodeMap<PNotationImpl> mNotationsMap;

    // Variables used to lazily read the data
    /**
     * OId of this document type.
     */
	private long nmOid;
	
    /**
     * Count of entities defined in the document type.
     * Used during lazy loading.
     * @see #mEntitiesMap
     */
    private int nmEntitiesCount;
    
    /**
     * Buffer of entities defined in the document type.
     * Used during lazy loading.
     * @see #mEntitiesMap    
     */
    private ByteBuffer mEntitiesByteBuffer;
    
    /**
     * true if mEntities buffer has been decode (or if document has been created empty)
     */
    private boolean bmAreEntitiesDecoded;
    /**
     * Count of notations defined in the document type.
     * Used during lazy loading.
     * @see #mNotationsMap    
     */
	private int nmNotationsCount;
	/**
	 * Buffer of notations defined in the document type.
     * Used during lazy loading.
	 * @see #mNotationsMap    
	 */
	private ByteBuffer mNotationsByteBuffer;
	/**
	 * true if mNotations buffer has been decode (or if document has been created empty)
     * @see #mNotationsMap    
	 */
	private boolean bmAreNotationsDecoded;

	/**
	 * Creates a document type from a reading of the database
	 */
	public PDocumentTypeData(DataPage page) {
		super(page);
        mEntitiesMap = new ArrayNamedNodeMap<PEntityImpl>(0, Node.ENTITY_NODE);
        mNotationsMap = new ArrayNamedNodeMap<PNotationImpl>(0, Node.NOTATION_NODE);
	}

	/**
	 * Creates an empty PDocumentType.
	 */
	public PDocumentTypeData(DataPage page, StructuralInfo structInfo) {
		super(page, structInfo);
        mEntitiesMap = new ArrayNamedNodeMap<PEntityImpl>(0, Node.ENTITY_NODE);
        mNotationsMap = new ArrayNamedNodeMap<PNotationImpl>(0, Node.NOTATION_NODE);
		bmAreEntitiesDecoded = true;
		bmAreNotationsDecoded = true;
	}

	/**
	 * Add an entity (from the document type) 
	 * @param impl
	 */
    public void addEntity(PEntityImpl impl) throws PDOMException {
        // getEntities() forces the stored buffer to be decoded before the duplicate check. Without
        // this, a name already on disk would be missed, and a later decode would rebuild
        // mEntitiesMap and drop the added entity.
        PEntityImpl entityImpl = getEntities().getNamedItem(impl.getName());
        if (entityImpl == null) {
            // byteCount grows only on a real addition. An equal duplicate is ignored, and a
            // differing one is logged while the first definition is kept.
            byteCount += impl.getByteCount();
            mEntitiesMap.add(impl);
        }
        else if (!entityImpl.isEqualNode(impl)) {
            mContext.getLogger().warn("Entity " + impl.getName() + " already exist and cannot be overridden.");
        }
    }

    /**
     * Add a notation (from the document type) 
     * @param impl
     */
    public void addNotation(PNotationImpl impl) throws PDOMException {
        // Same rule as addEntity, keyed by node name, and decoding first for the same reason.
        PNotationImpl notationImpl = getNotations().getNamedItem(impl.getNodeName());
        if (notationImpl == null) {
            byteCount += impl.getByteCount();
            mNotationsMap.add(impl);
        }
        else if (!notationImpl.isEqualNode(impl)) {
            mContext.getLogger().warn("Notation " + impl.getNodeName() + " already exist and cannot be overridden.");
        }
    }	
	
	@Override
	public void write(ByteBuffer byteBuffer) throws PDOMException {
        byteBuffer.put(NodeHeader.toByte(getNodeType(), false, false, false));
        // Unlike PDocumentData, structural info comes right after the header. read follows this
        // order: structural info, entity count and bytes, notation count and bytes.
        structuralInfo.write(byteBuffer);
        try {
            // Entities never accessed are copied back verbatim with their stored count, so an
            // untouched record is rewritten without decoding. The rewind is needed because a
            // previous put left the buffer's position at its limit.
            if (!bmAreEntitiesDecoded) {
                VariableLengthNumber.write(byteBuffer, nmEntitiesCount);
                mEntitiesByteBuffer.rewind();
                byteBuffer.put(mEntitiesByteBuffer);
            }
            else {
                int count = mEntitiesMap.getLength();
                VariableLengthNumber.write(byteBuffer, count);
                for (int i = 0; i < count; i++) {
                    (mEntitiesMap.item(i)).write(byteBuffer);
                }
            }
            if (!bmAreNotationsDecoded) {
                VariableLengthNumber.write(byteBuffer, nmNotationsCount);
                mNotationsByteBuffer.rewind();
                byteBuffer.put(mNotationsByteBuffer);
            }
            else {
                int count = mNotationsMap.getLength();
                VariableLengthNumber.write(byteBuffer, count);
                for (int i = 0; i < count; i++) {
                    (mNotationsMap.item(i)).write(byteBuffer);
                }
            }
        }
        catch (IOException e) {
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not write a variable length int", e);
        }
	}


	@Override
	public void read(ByteBuffer byteBuffer) {
	    structuralInfo.read(byteBuffer);
        // nmOid is fixed at read time and later passed to getPNodeImpl for every entity and
        // notation decoded from this record.
        nmOid = dataPage.buildLastOid();
        nmEntitiesCount = VariableLengthNumber.readInt(byteBuffer);
        extractEntitiesBuffer(byteBuffer);
        nmNotationsCount = VariableLengthNumber.readInt(byteBuffer);
        extractNotationsBuffer(byteBuffer);
	}

	
	/**
	 * @return 	the byte count of the node data + 1 [node header]
	 * 					+ entities count + entities buffer (if not decoded)
	 * 					+ notations count + notations buffer (if not decoded)
	 * @throws PDOMException 
	 */
	@Override
	public int getByteCount() throws PDOMException {
		int sum = super.getByteCount();
		sum ++;
		// The count is sized from the map once decoded, else from the stored count. Raw buffer
		// bytes count only while undecoded, because decoded entries add their sizes to byteCount
		// instead.
		sum += VariableLengthNumber.getByteCount((bmAreEntitiesDecoded) ? mEntitiesMap.getLength() : (long) nmEntitiesCount);
		sum += ((!bmAreEntitiesDecoded) && mEntitiesByteBuffer != null) ? mEntitiesByteBuffer.limit() : 0;
		sum += VariableLengthNumber.getByteCount((bmAreNotationsDecoded) ? mNotationsMap.getLength() : (long) nmNotationsCount);
        sum += ((!bmAreNotationsDecoded) && mNotationsByteBuffer != null) ? mNotationsByteBuffer.limit() : 0;
		return sum;
	}

	
	/**
	 * Copy the notations of the document type into their own buffer.
	 * Only mark where but will lazily load the content
	 * @param buffer
	 */
	private void extractNotationsBuffer(ByteBuffer buffer) {
	    int beginning = buffer.position();
	    
	    for (int i = 0; i < nmNotationsCount; i++) {
	        PNotationImpl.skipBytes(buffer);
		}
	    
	    int newEnd = buffer.position();
	    
	    // Same slicing as extractEntitiesBuffer: the source position ends after the notations,
	    // with its original limit restored.
	    mNotationsByteBuffer = ByteBuffer.allocate(newEnd - beginning);
	    
	    buffer.position(beginning);
	    beginning = buffer.limit();
	    buffer.limit(newEnd);

	    mNotationsByteBuffer.put(buffer);
	    mNotationsByteBuffer.rewind();

        buffer.limit(beginning);
        bmAreNotationsDecoded = false;		
	}	
	
	/**
	 * Copy the entities of the document type into their own buffer.
	 * Only mark where but will lazily load the content
	 * @param buffer
	 */
	private void extractEntitiesBuffer(ByteBuffer buffer) {
		// Walks the entities with skipBytes only to find where they end. For example, start at 10
		// and end at 25 gives a 15-byte copy.
		int beginning = buffer.position();
		
		for (int i = 0; i < nmEntitiesCount; i++) {
			PEntityImpl.skipBytes(buffer);
		}
		
		int newEnd = buffer.position();
		
		mEntitiesByteBuffer = ByteBuffer.allocate(newEnd - beginning);
		
		buffer.position(beginning);
		// beginning is reused to save the original limit. The limit is narrowed so put() copies
		// exactly the entity bytes, then it is restored, leaving the position at the notation
		// count for read().
		beginning =  buffer.limit();
		buffer.limit(newEnd);

		mEntitiesByteBuffer.rewind();
		mEntitiesByteBuffer.put(buffer);
		mEntitiesByteBuffer.rewind();
		
		buffer.limit(beginning);
		bmAreEntitiesDecoded = false;
	}		
	
	/**
	 * For given node type...
	 * 
	 * @return DOCUMENT_TYPE_NODE
	 */
	@Override
	public short getNodeType() {
		return Node.DOCUMENT_TYPE_NODE;
	}

	@Override
	public String getNodeName() throws PDOMException {
		return getName();
	}

    /**
     * Lazily load the entity nodeMap
     * @return the entity map
     * @throws PDOMException 
     */
    public ArrayNamedNodeMap<PEntityImpl> getEntities() throws PDOMException {
        if (!bmAreEntitiesDecoded) {	//did an entity ever get loaded??
            // Each read advances the shared buffer, so entities must be decoded in stored order
            // and placed at index i.
            mEntitiesMap = new ArrayNamedNodeMap<PEntityImpl>(nmEntitiesCount, Node.ENTITY_NODE);	//allocate an entity map
            mEntitiesByteBuffer.rewind();	//rewind the entities buffer
            for (int i = 0; i < nmEntitiesCount; i++) {
                // Entities are obtained through the persistent feature, while notations are cast
                // directly from getPNodeImpl.
                PEntityImpl newEntity = (PEntityImpl) getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), nmOid, Node.ENTITY_NODE)
                .getFeature(PDOMImplementation.PERSISTENT_FEATURE, null); //give the current context to entity
                newEntity.read(mEntitiesByteBuffer);	//read the single entity
                byteCount += newEntity.getByteCount();	//increase node data byte count
                mEntitiesMap.add(newEntity, i);	//place entity in map
            }
            bmAreEntitiesDecoded = true;
            // release the buffer, it is no longer needed
            mEntitiesByteBuffer = null;            
        }
        return mEntitiesMap;
    }



    /**
     * Essentially the same as the Entity Getter, but for loading notations.  Reference getEntities() for comments.
     * 
     * @return The loaded nodeMap of PNotationImpl
     * @throws PDOMException 
     */
    public ArrayNamedNodeMap<PNotationImpl> getNotations() throws PDOMException {
        if (!bmAreNotationsDecoded) {
            
            mNotationsMap = new ArrayNamedNodeMap<PNotationImpl>(nmNotationsCount, Node.NOTATION_NODE);
            mNotationsByteBuffer.rewind();
            
            for (int i = 0; i < nmNotationsCount; i++) {
                PNotationImpl newNotation = (PNotationImpl) getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), nmOid, Node.NOTATION_NODE);
                newNotation.read(mNotationsByteBuffer);
                byteCount += newNotation.getByteCount();
                mNotationsMap.add(newNotation, i);
            }
            bmAreNotationsDecoded = true;
            // release the buffer, it is no longer needed
            mNotationsByteBuffer = null;
        }
        return mNotationsMap;  //memory will be non-null in either case
        
    }

    
	public String getPublicId() {
		// The public and system ids are constants, not values stored in this record.
		return PDocumentTypeImpl.PUBLIC_ID;
	}

	public String getSystemId() {
		return PDocumentTypeImpl.SYSTEM_ID;
	}

	public String getInternalSubset() {
		return null;
	}

	/**
	 * Retrieves the name of the root element
	 * 
	 * @return The name of the root element
	 */
	public String getName() throws PDOMException {
		// The name is not stored. It is fetched on every call from the document's root element, so
		// a document element must exist.
		return ((Document) getDataServer().getPNodeImpl(structuralInfo.getDocumentOid(), structuralInfo.getDocumentOid(), Node.DOCUMENT_NODE))
				.getDocumentElement().getNodeName();
	}


	@Override
	public String toString() {
		return new StringBuffer(super.toString())
			.append(" type=").append(PNodeImpl.nodeTypeName(getNodeType())).append(" ")
			.append(structuralInfo)
			.append(" entities-map-count=").append(mEntitiesMap.getLength())
			.append(" notations-map-count=").append(mNotationsMap.getLength())
			.toString();
	}


}
