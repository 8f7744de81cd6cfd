/*
 * Gives a persistent processing-instruction node, whose target and data live in a
 * PProcessingInstructionData object obtained from getNodeData. Each accessor locks the context
 * container, works on that data object, unlocks in a finally block and rethrows PDOMException
 * unchecked. The node name is the target, and setData goes through setNodeValue.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.PProcessingInstructionData;
import com.briviza.pdom.ds.Context;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * The Processing Instruction node.
 */
public final class PProcessingInstructionImpl 
		extends PLeafNodeImpl
		implements ProcessingInstruction, 
		 Node
{
	public PProcessingInstructionImpl( long documentOid, long oid, Context cx ) {
		super( documentOid, oid, cx );
	}

	public String getTarget(){
		try {
			try {
				// The lock is taken before the node data is read and released in finally, even
				// when the read fails.
				mContext.lockContainer();
				return ((PProcessingInstructionData)getNodeData()).getTarget();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException eee) {
			throw new PDOMRuntimeException( eee );
		}
	}

	public String getData(){
		try {
			try {
				mContext.lockContainer();
				return ((PProcessingInstructionData)getNodeData()).getData();
			} finally {
				mContext.unlockContainer();
			}
		} catch (PDOMException eee) {
			throw new PDOMRuntimeException( eee );
		}
	}
	/**
	 * Delegates to setNodeValue so both entry points share the same locking and storage.
	 */
	public void setData(String data) throws DOMException{
		this.setNodeValue(data);
	}
	public void setNodeValue(String nodeValue)
			throws DOMException
	{
		try {
			try {
				// The data is written into the shared node-data object while the container is
				// locked.
				mContext.lockContainer();
				((PProcessingInstructionData)getNodeData()).setData( nodeValue );
			} finally {
				mContext.unlockContainer();
			}
		} catch( PDOMException eee ){
			throw new PDOMRuntimeException( eee );
		}
	}
	public Node getParentNode(){
		try {
			try {
				mContext.lockContainer();
				return getNodeData().getParentNode();
			} finally {
				mContext.unlockContainer();
			}
		} catch( PDOMException eee ){
			throw new PDOMRuntimeException( eee );
		}
	}
	/**
	 * Returns whatever getNodeValue returns.
	 */
	public String getTextContent() throws DOMException{return getNodeValue();}

	/**The type of a Processing Instruction node is PROCESSING_INSTRUCTION_NODE.
	 */
	public final short getNodeType(){
		return Node.PROCESSING_INSTRUCTION_NODE;
	}

	/**
	 * The node name is the processing instruction's target, read under the same lock as getTarget.
	 */
	public String getNodeName(){
		return getTarget();
	}






}
