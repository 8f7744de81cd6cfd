/*
 * Creates and describes DOM documents for PDOM, the persistent DOM. A new document or document
 * type is first built in an ordinary in-memory ("volatile") DOM from a separate JAXP factory. For
 * a document, that result is serialized to a string, loaded into a new PDOM store and reopened, so
 * callers get the persistent copy. Static helpers test whether a node is persistent and wrap or
 * unwrap nodes, node lists and maps in proxies. Finding the volatile factory briefly rewrites the
 * JAXP system property, so that lookup is synchronized on the class.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.impl.proxy.ProxiedNodeInvocationHandler;
import com.briviza.pdom.impl.proxy.WrappingInvocationHandler;
import com.briviza.pdom.jaxp.DocumentBuilderFactoryImpl;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.Serializer;
import com.briviza.query.XMLQueryHelper;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * @see PDOM
 */
public final class PDOMImplementation implements DOMImplementation {

	/**
	 * System property key made of "volatile." plus the factory interface name. When it is set, its
	 * value names the factory class used after the default lookup returns PDOM's own factory.
	 */
	private static final String VOLATILE_JAXP_DOCUMENT_BUILDER_PROPERTY_NAME = "volatile."
			+ DocumentBuilderFactory.class.getName();
	public static final String CORE_FEATURE = "Core";
	public static final String XML_FEATURE = "XML";

	public static final String LEVEL1_FEATURE = "1.0";
	public static final String LEVEL2_FEATURE = "2.0";
	public static final String LEVEL3_FEATURE = "3.0";
	public static final String PERSISTENT_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".Persistent";
	public static final String PREFIXES_NAMELIST_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".PrefixesNameList";
	@Deprecated
	public static final String RUNTIME_CONFIGURATION_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".RuntimeConfiguration";
	public static final String STORED_CONFIGURATION_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".StoredConfiguration";
	public static final String STORED_VERSION_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".StoredVersion";
	public static final String RELEASE_VERSION_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".Version";
	public static final String STATUS_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".Status";
	@Deprecated
	public static final String INDEXHELPER_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".IndexHelper";
	@Deprecated
	public static final String PDOM_STORAGE_FEATURE = PDOM.PDOM_PACKAGE_NAME
			+ ".Storage";
	public static final String PDOM_FEATURES_FEATURE_NAME = PDOM.PDOM_PACKAGE_NAME
			+ ".Features";
	public static final String URI_FEATURE = PDOM.PDOM_PACKAGE_NAME + ".Uri";
	/**
	 * Names of the PDOM-specific features; the order written here is not kept, because the static
	 * block below sorts the array.
	 */
	static final String[] PDOM_FEATURES = {
			PDOM_FEATURES_FEATURE_NAME,
			PDOM_STORAGE_FEATURE,
			XMLQueryHelper.NODE_IDENTIFICATION_RESOLVER_FEATURE_NAME,
			STORED_CONFIGURATION_FEATURE,
			RUNTIME_CONFIGURATION_FEATURE,
			PREFIXES_NAMELIST_FEATURE,
			INDEXHELPER_FEATURE,
			STORED_VERSION_FEATURE,
			RELEASE_VERSION_FEATURE,
			STATUS_FEATURE,
			XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME,
			URI_FEATURE,
			XMLQueryHelper.XML_QUERY_HELPER_FEATURE_NAME
					};
	static {
		// Sorts the names lexicographically in place once at class load, so toString always lists
		// them in that order.
		Arrays.sort(PDOM_FEATURES);
	};
	public static final String XMLNS_PREFIX = "xmlns";
	public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
	public static final char PREFIX_LOCALNAME_SEPARATOR = ':';

	/*
	 * @see org.w3c.dom.DOMImplementation#hasFeature(java.lang.String,
	 * java.lang.String)
	 */
	public boolean hasFeature(final String aFeatureName,
			final String aVersionName) {
		// Delegates to the static check, so the answer never depends on the instance.
		return isSupported(aFeatureName, aVersionName);
	}

	/**
	 * <p>
	 * Supported values for a PDOM are <code>XML</code> and <code>Core</code>
	 * (case-insensitive), combined with version <code>1.0</code>,
	 * <code>2.0</code> or <code>3.0</code>.
	 * </p>
	 * 
	 * <p>
	 * Special case: a <code>null</code> or empty <code>aVersionName</code> is
	 * accepted as well.
	 * </p>
	 * 
	 * @param aFeatureName
	 *            corresponds to <code>Core</code> or <code>XML</code>
	 * @param aVersionName
	 *            corresponds to <code>3.0</code>, <code>2.0</code>,
	 *            <code>1.0</code>, <code>null</code> or <code>""</code>.
	 */
	public static boolean isSupported(final String aFeatureName,
			final String aVersionName) {
		boolean supported = false;
		// A null feature name makes both equalsIgnoreCase calls false, so the result is false
		// without an exception.
		boolean isCoreOrXML = CORE_FEATURE.equalsIgnoreCase(aFeatureName)
				|| XML_FEATURE.equalsIgnoreCase(aFeatureName);
		if (isCoreOrXML) {
			// The null test comes after the equalsIgnoreCase calls, which return false for null,
			// and before length(), so a null version never throws. Examples: ("xml", "2.0") and
			// ("CORE", null) give true, ("Core", "4.0") gives false.
			supported = LEVEL1_FEATURE.equalsIgnoreCase(aVersionName)
					|| LEVEL2_FEATURE.equalsIgnoreCase(aVersionName)
					|| LEVEL3_FEATURE.equalsIgnoreCase(aVersionName)
					|| aVersionName == null || aVersionName.length() == 0;
		}
		return supported;
	}

	/*
	 * @see
	 * org.w3c.dom.DOMImplementation#getFeature(java.lang.String,java.lang.String
	 * )
	 */
	public Object getFeature(final String aFeatureName, final String aVersionName)
			throws DOMException {
		// Uses the same feature and version rules as isSupported; this implementation is returned
		// on a match and null otherwise.
		Object ret = null;
		boolean isCoreOrXML = CORE_FEATURE.equalsIgnoreCase(aFeatureName)
				|| XML_FEATURE.equalsIgnoreCase(aFeatureName);
		if (isCoreOrXML) {
			if (LEVEL1_FEATURE.equalsIgnoreCase(aVersionName)
					|| LEVEL2_FEATURE.equalsIgnoreCase(aVersionName)
					|| LEVEL3_FEATURE.equalsIgnoreCase(aVersionName)
					|| aVersionName == null || aVersionName.length() == 0) {
				ret = this;
			}
		}
		return ret;
	}

	/*
	 * @see
	 * org.w3c.dom.DOMImplementation#createDocumentType(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	public DocumentType createDocumentType(final String aQualifiedName,
			final String aPublicId, final String aSystemId)
			throws DOMException {
		try {
			// The throwaway volatile document only supplies its DOMImplementation, so the returned
			// DocumentType belongs to that implementation, not to a PDOM.
			final Document voldoc = createVolatileDocument();
			return voldoc.getImplementation().createDocumentType(
					aQualifiedName, aPublicId, aSystemId);
		} catch (ParserConfigurationException e) {
			// Both configuration failures are reported as NOT_SUPPORTED_ERR with the original
			// error attached as the cause.
			final DOMException domex = new DOMException(
					DOMException.NOT_SUPPORTED_ERR,
					"Could not build a volatile document");
			domex.initCause(e);
			throw domex;
		} catch (FactoryConfigurationError e) {
			final DOMException domex = new DOMException(
					DOMException.NOT_SUPPORTED_ERR,
					"Could not build a volatile document");
			domex.initCause(e);
			throw domex;
		}
	}

	/*
	 * @see
	 * org.w3c.dom.DOMImplementation#createDocument(java.lang.String,java.lang.String
	 * ,org.w3c.dom.DocumentType)
	 */
	public Document createDocument(final String aNamespaceURI,
			final String aQualifiedName, final DocumentType aDoctype)
			throws DOMException {
		Document ret = null;
		// A null qualified name is rejected with SYNTAX_ERR before any document or store is
		// created.
		if (aQualifiedName == null) {
			throw new DOMException(DOMException.SYNTAX_ERR,
					"The qualified name for the new document must not be null");
		}
		// build a volatile document
		Document document = null;
		try {
			final Document voldoc = createVolatileDocument();
			document = voldoc.getImplementation().createDocument(aNamespaceURI,
					aQualifiedName, aDoctype);
		} catch (DOMException xex) {
			throw xex;
		} catch (FactoryConfigurationError e) {
			throw new PDOMRuntimeException(new PDOMException(
					ExceptionSource.CAUSE.USAGE,
					"Could not create a temporary volatile document using (aNamespaceURI, aQualifiedName, aDoctype) = ("
							+ aNamespaceURI + "," + aQualifiedName + ","
							+ aDoctype + ")", e));

		} catch (ParserConfigurationException e) {
			throw new PDOMRuntimeException(new PDOMException(
					ExceptionSource.CAUSE.USAGE,
					"Could not create a temporary volatile document using (aNamespaceURI, aQualifiedName, aDoctype) = ("
							+ aNamespaceURI + "," + aQualifiedName + ","
							+ aDoctype + ")", e));
		}
		// store the volatile document into a temporary pdom
		final InputSource in = getInputSourceFromDocument(document);
		// A failed serialization surfaces as a DOMException carrying the cause.
		final PDOM pdom = new PDOM();
		try {
			// The cast gives the null argument the File parameter type. DOMExceptions pass
			// through, and any other failure is wrapped as NOT_SUPPORTED_ERR.
			pdom.create(in, (File) null);
		} catch (DOMException dex) {
			throw dex;
		} catch (Exception e) {
			final DOMException domex = new DOMException(
					DOMException.NOT_SUPPORTED_ERR,
					"Could not create a temporary pdom document using pdom "
							+ pdom + " from a temporary volatile document ("
							+ document + ")");
			domex.initCause(e);
			throw domex;
		}
		try {
			// Reopens the stored content, so the returned Document is the persistent copy and not
			// the volatile one built above.
			ret = pdom.open();
		} catch (DOMException dex) {
			throw dex;
		} catch (Exception e) {
			final DOMException domex;
			// Building the message calls pdom.getFile(), which can throw a PDOMException. In that
			// case the failure becomes a PDOMRuntimeException and the original open failure is not
			// attached.
			try {
				domex = new DOMException(
						DOMException.NOT_SUPPORTED_ERR,
						"Could not reopen temporary pdom file "
								+ pdom.getFile());
			} catch (PDOMException pex) {
				throw new PDOMRuntimeException(pex);
			}
			domex.initCause(e);
			throw domex;
		}
		return ret;
	}

	public static boolean isVolatile(final Node aNode) {
		// Any node that does not report the persistent feature counts as volatile. A null node
		// throws a NullPointerException from isPersistent.
		return !isPersistent(aNode);
	}

	public static boolean isProxy(final Node aNode) {
		try {
			// If the runtime WrappingInvocationHandler lacks isWrappedObject, the
			// NoSuchMethodError is caught and the node is treated as not a proxy.
			return WrappingInvocationHandler.isWrappedObject(aNode);
		} catch (NoSuchMethodError nsm) {
			return false;
		}
	}

	/**
	 * Sets the target of a proxy node.
	 * 
	 * @param aProxyNode
	 *            a proxy node obtained through the
	 *            {@link #proxy(Node)}
	 * @param aTarget
	 *            the target
	 * @see #unproxy(Node)
	 */
	public static void setProxyTarget(final Node aProxyNode, final Node aTarget) {
		// Redirects an existing proxy to another target node, so later calls through the same
		// proxy reach aTarget.
		ProxiedNodeInvocationHandler.setTarget(aProxyNode, aTarget);
	}

	/**
	 * @param aNode
	 *            to be proxified
	 * @return a proxy wrapping the given node.
	 * @see #unproxy(Node)
	 */
	public static Node proxy(final Node aNode) {
		// Each call creates a new handler and a new wrapper, so proxying the same node twice
		// yields two distinct proxy objects.
		return (Node) new ProxiedNodeInvocationHandler(aNode)
				.newWrappedObject();
	}

	/**
	 * Same wrapping as for a single node, applied to a NodeList.
	 */
	public static NodeList proxy(final NodeList aNodeList) {
		return (NodeList) (new ProxiedNodeInvocationHandler(aNodeList)
				.newWrappedObject());
	}

	/**
	 * Same wrapping as for a single node, applied to a NamedNodeMap.
	 */
	public static NamedNodeMap proxy(final NamedNodeMap aNnmap) {
		return (NamedNodeMap) (new ProxiedNodeInvocationHandler(aNnmap)
				.newWrappedObject());
	}

	/**
	 * The converse function to
	 * <code>{@link PDOMImplementation#proxy(Node) proxy}(other)</code>: it
	 * unwraps the given node if it is a proxy.
	 */
	public static Node unproxy(final Node aProxyNode) {
		return (Node) WrappingInvocationHandler.maybeUnwrap(aProxyNode);
	}

	/**
	 * Unwraps a proxied NodeList in the same way as for a node.
	 */
	public static NodeList unproxy(final NodeList aProxyNodelist) {
		return (NodeList) WrappingInvocationHandler
				.maybeUnwrap(aProxyNodelist);
	}

	/**
	 * Unwraps a proxied NamedNodeMap in the same way as for a node.
	 */
	public static NamedNodeMap unproxy(final NamedNodeMap aProxyNnmap) {
		return (NamedNodeMap) WrappingInvocationHandler
				.maybeUnwrap(aProxyNnmap);
	}

	/**
	 * A static shortcut for determining if a node is persistent or not:
	 * 
	 * <pre>
	 * aNode.isSupported('+' + PERSISTENT_FEATURE, null)
	 * </pre>
	 * 
	 * @param aNode
	 *            the node on which the feature is to be tested.
	 */
	public static boolean isPersistent(final Node aNode) {
		// The "+" prefix follows the DOM Level 3 form for feature names, and the null version
		// means any version is accepted.
		return aNode.isSupported("+" + PERSISTENT_FEATURE, null);
	}

	/**
	 * @return a new "volatile document", that is to say, a document built by
	 *         a DocumentBuilderFactory which is not the PDOM's one.
	 * @throws FactoryConfigurationError
	 * @throws ParserConfigurationException
	 */
	public static Document createVolatileDocument()
			throws FactoryConfigurationError, ParserConfigurationException {
		// Each call builds a fresh factory and builder, so no parser state is shared between
		// volatile documents.
		return newVolatileDocumentBuilderFactoryInstance()
				.newDocumentBuilder().newDocument();
	}

	/**
	 * Returns a new DocumentBuilderFactory which is not the PDOM's one,
	 * configured like the PDOM's factory.
	 */
	public synchronized static DocumentBuilderFactory newVolatileDocumentBuilderFactoryInstance()
			throws FactoryConfigurationError {
		// The PDOM package name is the test used throughout: any factory whose class name starts
		// with it is PDOM's own and is replaced.
		final String QN_PdomPackageName = PDOM.class.getPackage().getName();
		final Log QN_PdomLogger = PDOMException.getLocalizedLogger();
		DocumentBuilderFactory newFactory = DocumentBuilderFactory
				.newInstance();
		// ensure the underlying DocumentBuilder is not the PDOM's one
		if (newFactory.getClass().getName().startsWith(QN_PdomPackageName)) {
			if (QN_PdomLogger.isInfoEnabled()) {
				// Logs the unwanted factory class only when info logging is enabled.
				QN_PdomLogger.info(new Object[] { newFactory.getClass() });
			}
			final String QN_StandardJaxpDocumentBuilderFactory = System
					.getProperty(DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME);
			final String QN_SavedVolatileJaxpDocumentBuilderFactory = PrefixedProperties
					.getSystemProperty(VOLATILE_JAXP_DOCUMENT_BUILDER_PROPERTY_NAME);
			// Without a saved volatile class, the JAXP property is removed so discovery falls
			// through to other sources, then restored. If both properties are unset, nothing
			// changes here and the final check below throws.
			if (QN_SavedVolatileJaxpDocumentBuilderFactory == null) {
				if (QN_StandardJaxpDocumentBuilderFactory != null) {
					System.getProperties().remove(
							DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME);
					newFactory = DocumentBuilderFactory.newInstance();
					System.setProperty(
							DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME,
							QN_StandardJaxpDocumentBuilderFactory);
					// If the fallback lookup still finds a PDOM factory, the Xerces factory is
					// used instead.
					if (newFactory.getClass().getName().startsWith(
							QN_PdomPackageName)) {
						// still the PDOM's factory: use the Xerces one
						newFactory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
					}
				}
			} else {
				// temporarily switch to the saved volatile factory class
				System.setProperty(DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME,
						QN_SavedVolatileJaxpDocumentBuilderFactory);
				// The previous JAXP property value is restored right after instantiation, or the
				// property is removed if it was unset, so the global setting is changed only
				// inside this synchronized method.
				newFactory = DocumentBuilderFactory.newInstance();
				if (QN_StandardJaxpDocumentBuilderFactory == null) {
					System.getProperties().remove(
							DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME);
				} else {
					System.setProperty(
							DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME,
							QN_StandardJaxpDocumentBuilderFactory);
				}
			}
		}
		// Last check: if every fallback still produced PDOM's factory, a FactoryConfigurationError
		// is thrown with the localized "Could_not_build" message.
		if (newFactory.getClass().getName().startsWith(QN_PdomPackageName)) {
			throw new FactoryConfigurationError(PDOMException.getLocaleFormatter()
					.format(
							"Could_not_build",
							LocaleFormatter.NO_ARGUMENT));
		}
		// copy the configuration of the PDOM's factory
		final DocumentBuilderFactory modelBuilderFactory = DocumentBuilderFactoryImpl
				.newInstance();
		// The six settings copied from a fresh PDOM factory make volatile documents parse
		// comments, namespaces, validation, CDATA, whitespace and entities the way PDOM does.
		newFactory.setIgnoringComments(modelBuilderFactory
				.isIgnoringComments());
		newFactory.setNamespaceAware(modelBuilderFactory.isNamespaceAware());
		newFactory.setValidating(modelBuilderFactory.isValidating());
		newFactory.setCoalescing(modelBuilderFactory.isCoalescing());
		newFactory
				.setIgnoringElementContentWhitespace(modelBuilderFactory
						.isIgnoringElementContentWhitespace());
		newFactory.setExpandEntityReferences(modelBuilderFactory
				.isExpandEntityReferences());
		return newFactory;
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Lists only the sorted PDOM-specific feature names; the Core and XML features answered by
		// isSupported are not included.
		return "#features:\n" + Arrays.asList(PDOM_FEATURES) + "\n";
	}

	/**
	 * Serializes the whole document into one in-memory string and wraps it in a StringReader, so
	 * the full content is held in memory before it is stored.
	 */
	private final InputSource getInputSourceFromDocument(final Document document) {
		// Any serialization exception is reported as a DOMException with the cause attached.
		InputSource in = null;
		try {
			final String serialized = Serializer.newLSSerializer()
					.writeToString(document);
			in = new InputSource(new StringReader(serialized));
		} catch (Exception e) {
			final DOMException domex = new DOMException(
					DOMException.NOT_SUPPORTED_ERR,
					"Could not serialize the temporary volatile document ("
							+ document + ")");
			domex.initCause(e);
			throw domex;
		}
		return in;
	}
}
