/*
 * Persistent CDATA section data: it reuses the character-data storage and fixes the node type,
 * which also yields the name "#cdata-section". The string constructor encodes at once unless lazy
 * encoding is enabled, in which case write encodes.
 */
package com.briviza.pdom.data;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;

import org.w3c.dom.Node;

public final class PCDataSectionData
extends CharacterDataData {
	public PCDataSectionData(DataPage cdataPage) {
		this(cdataPage, new StructuralInfo());
	}
	
	public PCDataSectionData(DataPage cdataPage, StructuralInfo structuralInfo) {
		super(cdataPage, structuralInfo);
	}
	
	public PCDataSectionData(DataPage cdataPage, String value) throws PDOMException {
		super(cdataPage, value);
		if (!DEV_LAZY_ENCODING) {
			encodeValueIntoByteBuffer();
		}
	}

	@Override
	public short getNodeType() {
		return Node.CDATA_SECTION_NODE;
	}
}
