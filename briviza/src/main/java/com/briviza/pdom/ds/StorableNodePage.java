/*
 * Decodes persisted DOM child nodes of one page, turning each record's leading header byte into
 * the matching node-data object. The constructor sizes the slot array from the context's
 * nodes-per-page and fixes once whether element nodes carry identifiers and structural indexing.
 * createData overrides the parent's factory hook, while subclasses decide through
 * isCompatibleNodeType which node types their page accepts.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.NodeHeader;
import com.briviza.pdom.data.PCDataSectionData;
import com.briviza.pdom.data.PChildNodeData;
import com.briviza.pdom.data.PCommentData;
import com.briviza.pdom.data.PDocumentData;
import com.briviza.pdom.data.PDocumentTypeData;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.data.PIndexedElementData;
import com.briviza.pdom.data.PNodeData;
import com.briviza.pdom.data.PProcessingInstructionData;
import com.briviza.pdom.log.LocaleFormatter;

import java.nio.ByteBuffer;

import org.w3c.dom.Node;

public abstract class StorableNodePage extends StorableDataPage<PChildNodeData> {
	public static final boolean DEV_CHECK_NODE_COMPATIBILITY = false;
	/**
	 * Copied from the context at construction, so every element decoded by this page uses the same
	 * variant choice.
	 */
	private final boolean isWithIdentifier;
	private final boolean isIndexed;
	
	public StorableNodePage(final Context context, final int index, final DataPage.Type dataType) {
		super(context, index, dataType, new PChildNodeData[context.getNodesPerPage()]);
		isWithIdentifier = context.isWithNodeIdentification();
		isIndexed = context.isStructuralIndexed();
	}

	/**
	 * The business rules of the page define whether a node type is compatible with that page or not.
	 */
	public abstract boolean isCompatibleNodeType(final short binaryNodeType);

	@Override
	protected PChildNodeData createData(final ByteBuffer byteBuffer) throws PDOMException {
		// Consumes one byte and advances the buffer; it carries the node type and, for elements,
		// the namespace, attribute and child flags.
		final byte nodeHeader = byteBuffer.get();
		
		PNodeData dataNode;
		switch (NodeHeader.getNodeType(nodeHeader)) {
			case Node.DOCUMENT_NODE:
				// Non-element nodes receive only the owning page, with neither an object id nor
				// header flags.
				dataNode = new PDocumentData(context.getDataServer().getPage(index));
				break;
			case Node.DOCUMENT_TYPE_NODE:
				dataNode = new PDocumentTypeData(context.getDataServer().getPage(index));
				break;
			case Node.ELEMENT_NODE:
				// An element's object id is firstOid plus dataCount, so with firstOid 100 and
				// dataCount 3 it gets 103.
				if (isWithIdentifier) {
					if (isIndexed) {
						// with id, structurally indexed
						dataNode = new PIndexedElementData(context.getDataServer().getPage(index), dataCount + firstOid, NodeHeader.hasNamespace(nodeHeader), NodeHeader.hasAttribute(nodeHeader), NodeHeader.hasChildNode(nodeHeader));
					} else {
						// with id
						dataNode = new PElementDataWithId(context.getDataServer().getPage(index), dataCount + firstOid, NodeHeader.hasNamespace(nodeHeader), NodeHeader.hasAttribute(nodeHeader), NodeHeader.hasChildNode(nodeHeader));
					}
				} else {
					// without id
					dataNode = new PElementData(context.getDataServer().getPage(index), dataCount + firstOid, NodeHeader.hasNamespace(nodeHeader), NodeHeader.hasAttribute(nodeHeader), NodeHeader.hasChildNode(nodeHeader));
				}
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				dataNode = new PProcessingInstructionData(context.getDataServer().getPage(index));
				break;
			case Node.CDATA_SECTION_NODE:
				dataNode = new PCDataSectionData(context.getDataServer().getPage(index));
				break;
			case Node.COMMENT_NODE:
				dataNode = new PCommentData(context.getDataServer().getPage(index));
				break;
			// An unrecognized type stops decoding, and the message names both the raw type and
			// this page index.
			default:
				throw new PDOMException(this.context.getUri(), ExceptionSource.CAUSE.PERSISTENCY, context.getLocaleFormatter().format("Invalid_node_type_found", LocaleFormatter.NO_ARGUMENT) + " (" + NodeHeader.getNodeType(nodeHeader) + ") on page " + index);
		}
		
		return dataNode;
	}
}
