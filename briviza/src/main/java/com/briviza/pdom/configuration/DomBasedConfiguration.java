package com.briviza.pdom.configuration;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Writable;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.Serializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Implementation of a configuration based on a DOM document.
 * Methods needed to get/set specific elements are available through attribute
 * mRootElement.
 */
public abstract class DomBasedConfiguration
implements com.briviza.pdom.ds.Readable, Writable {

	/**
	 * Static initializer of DOM BUILDER FACTORY.
	 */
	static {
		// A static initializer can only throw unchecked exceptions. On failure the class fails to
		// load with ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
		try {
			DOM_CONFIGURATION_BUILDER_FACTORY = PDOMImplementation.newVolatileDocumentBuilderFactoryInstance();
		} catch (FactoryConfigurationError pException) {

			// Creates the PDOM exception and associates it with the original one.
			throw new PDOMException(ExceptionSource.CAUSE.JAXP,
					"Could not initialize a DOM model to store the PDOM configuration.", pException);
		}
	}

	/**
	 * Document builder factory instance it holds the factory instance to build the
	 * DOM configuration if not passed from parameters. Those attributes are static
	 * because it should be sufficient to instantiate them once in a JVM.
	 */
	protected final static DocumentBuilderFactory DOM_CONFIGURATION_BUILDER_FACTORY;

	/**
	 * Gets the current attribute values through an internal DOM document instance.
	 * The encapsulated DOM document instance is not accessible directly outside.
	 */
	protected final Element mRootElement;

	/**
	 * Constructor.
	 */
	protected DomBasedConfiguration(Element pRootElement) {
		// The element is kept by reference, not copied. importProperties writes straight into the
		// caller's DOM tree.
		mRootElement = pRootElement;
	}

	/**
	 * @return the rootElement
	 */
	public final Element getRootElement() {
		return mRootElement;
	}

	/**
	 * Imports attributes from the configuration DOM tree.
	 */
	protected abstract void importConfiguration(
			Element pRootElement)
	throws ConfigurationException;

	/**
	 * Gets the current mImportableProperties.
	 */
	public abstract String[] getImportableProperties();

	/**
	 * Sets the current mImportableProperties with specified java.util.Properties. If
	 * a user property not null is found, it is set into the DOM tree. Else
	 * (user-property is null), then nothing is done.
	 */
	public final void importProperties(
			Properties pProperties) {

		String lValue = null;
		// getImportableProperties is called up to three times per iteration, so subclasses must
		// return the same array every time.
		for (int i = 0; i < getImportableProperties().length; i++) {
			lValue = PrefixedProperties.getProperty(pProperties, getImportableProperties()[i]);
			// A null value leaves the existing attribute untouched. An empty string still
			// overwrites it.
			if (lValue != null) {
				mRootElement.setAttribute(getImportableProperties()[i], lValue);
			}
		}
	}

	/**
	 * Checks whether an attribute is present on a DOM element.
	 */
	protected static boolean isAttributePresent(Element pElement, String pAttributeName) {
		return pElement.hasAttribute(pAttributeName);
	}

	/**
	 * To string method that export current DOM tree to a String.
	 *
	 * @return a string holding the DOM tree.
	 */
	public final synchronized String exportToString()
	throws SAXException {

		try {
			// Synchronized on this, so two exports of the same configuration do not run their
			// serializers at the same time.
			String lString = Serializer.newLSSerializer().writeToString(mRootElement);
			// Removes empty default-namespace declarations, so <a xmlns=""/> is rendered as <a/>.
			// equals compares text without them.
			lString = lString.replaceAll("\\sxmlns=\"\"", "");
			return lString;
		}
		catch (Exception e) {
			// Any serializer failure, checked or not, is wrapped as a SAXException.
			throw new SAXException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object pObject) {
		try {
			// Equality compares the serialized text. Anything the serializer renders differently,
			// such as attribute order, makes two configurations unequal.
			return (pObject != null && pObject instanceof DomBasedConfiguration
					&& exportToString().equals(((DomBasedConfiguration) pObject).exportToString()));
		} catch (SAXException pException) {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Could not export a String from this", pException);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {

		try {
			return exportToString().hashCode();
		} catch (SAXException pException) {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Could not export a String from this", pException);
		}
	}

	/**
	 * Looks only at direct children and matches on the node name, prefix included. Returns null
	 * when there is no match.
	 */
	static final Element getFirstElementChildNode(Element pParent, String pName) {
		NodeList lNodeList = pParent.getChildNodes();
		for (int i = 0; i < lNodeList.getLength(); i++) {
			if (lNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
					&& lNodeList.item(i).getNodeName().equals(pName)) {
				return (Element) lNodeList.item(i);
			}
		}
		return null;
	}

	/**
	 * Returns matching Element nodes in document order. The list is empty, never null, when
	 * nothing matches.
	 */
	static final List getElementChildrenNodes(Element pParent, String pName) {
		NodeList lNodeList = pParent.getChildNodes();
		List lResult = new ArrayList();
		for (int i = 0; i < lNodeList.getLength(); i++) {
			if (lNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
					&& lNodeList.item(i).getNodeName().equals(pName)) {
				lResult.add(lNodeList.item(i));
			}
		}
		return lResult;
	}

	static final List getElementChildrenNodes(Element pParent, String pName, String pAttributeName,
			String pAttributeValue) {
		NodeList lNodeList = pParent.getChildNodes();
		List lResult = new ArrayList();
		for (int i = 0; i < lNodeList.getLength(); i++) {
			if (lNodeList.item(i).getNodeType() == Node.ELEMENT_NODE
					&& lNodeList.item(i).getNodeName().equals(pName)) {
				// DOM getAttribute returns "" for a missing attribute, so an empty pAttributeValue
				// matches elements that lack the attribute.
				if (((Element) lNodeList.item(i)).getAttribute(pAttributeName).equals(pAttributeValue)) {
					lResult.add(lNodeList.item(i));
				}
			}
		}
		return lResult;
	}

	/**
	 * Text, comment and processing-instruction children are skipped. Only elements are returned.
	 */
	static final List getElementChildrenNodes(Element pParent) {
		NodeList lNodeList = pParent.getChildNodes();
		List lResult = new ArrayList();
		for (int i = 0; i < lNodeList.getLength(); i++) {
			if (lNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				lResult.add(lNodeList.item(i));
			}
		}
		return lResult;
	}

	/**
	 * Always throws: a configuration can not be changed.
	 */
	public final void setHasChanged() {
		// Always throws, whatever the state, as the Writable hook for this type.
		throw new PDOMException(ExceptionSource.CAUSE.USAGE, "The configuration can not be changed");
	}

}
