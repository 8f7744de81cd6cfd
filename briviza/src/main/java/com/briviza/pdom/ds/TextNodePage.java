/*
 * Persisted page that holds a DOM text node. It calls the StorableNodePage constructor with the
 * TEXT_NODE page type, reads its data from the data server, and accepts only DOM text nodes.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PChildNodeData;
import com.briviza.pdom.data.PTextData;

import java.nio.ByteBuffer;

import org.w3c.dom.Node;

public class TextNodePage extends StorableNodePage {


	public TextNodePage(Context context,  int pageIndex) {
		super(context, pageIndex, Type.TEXT_NODE);
	}

	@Override
	protected PChildNodeData createData(ByteBuffer byteBuffer) throws PDOMException {
		// Builds the text data from the data server's page at this page's own index.
		return new PTextData(context.getDataServer().getPage(index));
	}

	@Override
	public boolean isCompatibleNodeType(short nodeType) {
		// Only Node.TEXT_NODE is accepted, so other node types, such as CDATA_SECTION_NODE, return
		// false.
		switch (nodeType) {
			case Node.TEXT_NODE:
				return true;
		}
		return false;
	}
	
}
