package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PDocumentTypeData;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.util.Validator;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of {@link DocumentType}, serialized as simple Node.
 * {@link DocumentType} holds {@link org.w3c.dom.Entity} and {@link org.w3c.dom.Notation}'s declarations
 * for a Document.
 */
public final class PDocumentTypeImpl extends PLeafNodeImpl implements DocumentType, Node
{	
	/** Public identifier expected from an empty doctype in {@link #isEqualNode(Node)}. */
	public static String PUBLIC_ID = null;
	/** System identifier expected from an empty doctype in {@link #isEqualNode(Node)}. */
	public static String SYSTEM_ID = null;

	public PDocumentTypeImpl(long docOid, long oid, Context context)
	{
		// Unlike a Document, the doctype has its own oid and refers to its document through
		// docOid.
		super(docOid, oid, context);
	}
	
	/** See {@link DocumentType#getName()}. */
	@Override
	public String getName()
	{
		try {
			try {
				// Each getter reads the stored doctype data under the container lock and rethrows
				// storage failures as PDOMRuntimeException.
				mContext.lockContainer();
				return ((PDocumentTypeData)getNodeData()).getName();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** See {@link DocumentType#getEntities()}. */
	@Override
	public NamedNodeMap getEntities()
	{
		try {
			try {
				mContext.lockContainer();
				return ((PDocumentTypeData)getNodeData()).getEntities();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** See {@link DocumentType#getNotations()}. */
	@Override
	public NamedNodeMap getNotations()
	{
		try {
			try {
				mContext.lockContainer();
				return ((PDocumentTypeData)getNodeData()).getNotations();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** See {@link DocumentType#getPublicId()}. */
	@Override
	public String getPublicId()
	{
		try {
			try {
				mContext.lockContainer();
				return ((PDocumentTypeData)getNodeData()).getPublicId();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** See {@link DocumentType#getSystemId()}. */
	@Override
	public String getSystemId()
	{
		try {
			try {
				mContext.lockContainer();
				return ((PDocumentTypeData)getNodeData()).getSystemId();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	/** See {@link DocumentType#getInternalSubset()}. */
	@Override
	public String getInternalSubset()
	{
		try {
			try {
				mContext.lockContainer();
				return ((PDocumentTypeData)getNodeData()).getInternalSubset();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	// PNode methods
	
	/** Simply returns {@link Node#getNodeType()}{@code ==}{@link Node#DOCUMENT_TYPE_NODE}. */
	@Override
	public final short getNodeType()
	{
		return Node.DOCUMENT_TYPE_NODE;
	}

	/** Always returns {@code false}. */
	@Override
	public boolean hasAttributes()
	{
		return false;
	}

	/** {@link DocumentType} has no TextContent. */
	@Override
	public String getTextContent() throws DOMException
	{
		// Per DOM, a DocumentType has null text content, and setting it has no effect.
		return null;
	}

	@Override
	/** {@link DocumentType} has no TextContent. */
	public void setTextContent(String textContent) throws DOMException
	{
		;
	}

	/**
	 * Compares {@link DocumentType} strings fields as well as following the usual rules
	 * for generic Node equality check, then compares the entities and notations maps.
	 * A {@code null} argument equals a doctype without entities, notations and identifiers.
	 */
	@Override
	public boolean isEqualNode(Node arg) throws DOMException
	{
		try {
			try {
				mContext.lockContainer();
				if (arg == null) {
					// With the default null PUBLIC_ID and SYSTEM_ID, a null argument matches only
					// a doctype with no entities, no notations and both identifiers null. The
					// identifiers are compared by reference.
					return getEntities().getLength() == 0 && getNotations().getLength() == 0 && getPublicId() == PUBLIC_ID && getSystemId() == SYSTEM_ID;
				}
				// Generic Node checks come first, then the identifiers, the internal subset, and
				// the entity and notation maps.
				if (!super.isEqualNode(arg)) {
					return false;
				}
				DocumentType docType = (DocumentType)arg;
				return Validator.areEqualOrNull(getPublicId(), docType.getPublicId()) &&
						Validator.areEqualOrNull(getSystemId(), docType.getSystemId()) &&
						Validator.areEqualOrNull(getInternalSubset(), docType.getInternalSubset()) &&
						ArrayNamedNodeMap.equals(getEntities(), docType.getEntities()) &&
						ArrayNamedNodeMap.equals(getNotations(), docType.getNotations());
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException e) {
			throw new PDOMRuntimeException(e);
		}
	}

	@Override
	/** Returns {@link DocumentType#getName()}. */
	public String getNodeName() {
		// The node name is the doctype name, read from storage under the lock.
		return getName();
	}
	
	// Unsupported PNode methods overriding
	
	@Override public String getBaseURI() {return null;}

}
