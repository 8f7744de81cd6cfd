package com.briviza.pdom.sax;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.IStructuralIndexConfiguration;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.Ordpath;

import java.nio.CharBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This {@link IndexHandler} will redirect XML events to the text index handler,
 * the structural index handler and the attribute declaration index handler,
 * skipping the subtrees of elements that are not indexed.
 * 
 * 
 */
final class FilterIndexHandler implements IndexHandler{
	
	private int currentElementDepth = 0;
	/** The depth of the element at which the current excluded subtree starts */
	private int highestExcludedElementDepth = 0;
	/** Whether the current subtree is indexed */
	private boolean isCurrentSubtreeIndexed = true;

	private final StructuralIndexHandler structuralIndexHandler; 
	private final TextIndexHandler textIndexHandler;
	private final AttributeDeclarationIndexHandler attrDeclIndexHandler;
	
	private final IStructuralIndexConfiguration indexConfiguration;
	
	protected FilterIndexHandler(IStructuralIndexConfiguration indexConfiguration, StructuralIndexHandler structuralIndexHandler, TextIndexHandler textIndexHandler, AttributeDeclarationIndexHandler attrDeclIndexHandler) {
		this.indexConfiguration=indexConfiguration;
		this.structuralIndexHandler = structuralIndexHandler;
		this.textIndexHandler = textIndexHandler;
		this.attrDeclIndexHandler=attrDeclIndexHandler;
	}

	/**
	 * {@inheritDoc}
	 * Will only call the structural index handler startElement method if 
	 * the current subtree is indexed and the element itself is indexed.
	 * 
	 */
	@Override
	public void startElement(long typeId, Ordpath ordpath, String namespaceUri, String localName, Attributes attributes) throws SAXException, IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		// Inside an excluded subtree, descendants are skipped without consulting the
		// configuration, even if they would be indexed on their own.
		if (isCurrentSubtreeIndexed){
			// check if the new element must be indexed
			final String qName=Path.makeNSName(namespaceUri, localName);
			
			if (indexConfiguration.isElementIndexed(qName)){
				structuralIndexHandler.startElement(typeId, ordpath, namespaceUri, localName, attributes);
			}else{
				// Records the depth at which this excluded element starts. The depth is
				// incremented afterwards, so endElement sees this same value when this element
				// closes.
				highestExcludedElementDepth = currentElementDepth;
				isCurrentSubtreeIndexed = false;
			}
		}	
		// Counted for every element, indexed or not, so that start and end events stay paired for
		// the depth check in endElement.
		currentElementDepth++;
	}

	/**
	 * {@inheritDoc}
	 * Will only call the structural index handler endElement method if 
	 * the current subtree is indexed.
	 * 
	 */
	@Override
	public void endElement() throws SAXException {
		currentElementDepth--;
		if (isCurrentSubtreeIndexed)
		{
			structuralIndexHandler.endElement();
		}
		else
		{
			// The depth is decremented first, so it equals the recorded depth only when the
			// excluded element itself closes. End events of nested elements leave indexing off.
			isCurrentSubtreeIndexed=(highestExcludedElementDepth == currentElementDepth);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * Calls the {@link StructuralIndexHandler} method.
	 * 
	 */
	@Override
	public void endDocument() throws SAXException {
		structuralIndexHandler.endDocument();
		
	}

	/**
	 * {@inheritDoc}
	 * If the current element is indexed, calls the {@link TextIndexHandler} method.
	 * Otherwise, do nothing.
	 * 
	 */
	@Override
	public void endCharacters(CharBuffer buffer, long startOffset, long endOffset, Ordpath ordpath) throws PDOMException {
		if(isCurrentSubtreeIndexed)
			textIndexHandler.endCharacters(buffer, startOffset, endOffset, ordpath);
		
	}
	
	/**
	 * {@inheritDoc}
	 * Calls the {@link AttributeDeclarationIndexHandler} method.
	 * 
	 */
	@Override
	public void attributeDecl(String elementName, String attributeName, String type, String mode, String value) throws SAXException, PDOMException {
		// Attribute declarations are forwarded even while inside an excluded subtree.
		attrDeclIndexHandler.attributeDecl(elementName, attributeName, type, mode, value);
	}
	
	/**
	 * {@inheritDoc}
	 * Calls the {@link StructuralIndexHandler} method.
	 * 
	 */
	@Override
	public void startDocument(String systemId) throws PDOMException {		
		structuralIndexHandler.startDocument(systemId);
	}

}
