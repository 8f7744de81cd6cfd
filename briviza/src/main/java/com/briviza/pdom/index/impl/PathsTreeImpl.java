/*
 * Keeps the tree of element paths for a document, hands out ids, and indexes paths by four name
 * patterns so callers can walk every path that matches a pattern. initRoot starts the tree with id
 * 0, and createPath adds children whose ids count up from the last one, marking the container
 * dirty through the status handler. Every new path goes through linkPath, which makes it the head
 * of four chains held in mNamedPathsMap. writeMetaData saves the tree as XML and marks it clean;
 * readMetaData parses that XML and rebuilds the same tree, ids and chains.
 */
package com.briviza.pdom.index.impl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.index.PathsTree;
import com.briviza.pdom.util.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;
import org.xml.sax.SAXException;

/**
 * Manages metadata for the Paths tree.
 */
public final class PathsTreeImpl implements PathsTree, MetaDataContainer {
	private static final String DATAGUIDE_DOCUMENT_NODE_NAME = "paths";
	private static final String LAST_PATH_ID_ATTRIBUTE = "last-pid";
	private static final String PATH_ID_ATTRIBUTE = "pid";
	
	private final static int FIRST_NODE_ID = 0;
	/**
	 * Maps each pattern key (the full name, "{uri}*", "{*}local" and "{*}*") to the most recently
	 * linked path that matches it; older matches hang off that path's next links.
	 */
	private final Map<String, Path> mNamedPathsMap = new HashMap<String, Path>();
	private Path root = null;
	/**
	 * Highest id handed out so far; it is saved with the tree so ids keep increasing after a
	 * reload.
	 */
	private int lastPathId;
	private final StatusHandler statusHandler;


	public PathsTreeImpl(final StatusHandler statusHandler) {
		this.statusHandler = statusHandler;
	}

	/**
	 * Parses the <code>input</code> stream to build the paths tree.
	 *
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.MetaDataContainer#readMetaData(java.io.DataInputStream)
	 */
	@Override
	public void readMetaData(final DataInputStream input) throws IOException, FactoryConfigurationError,
			PDOMException {
		try {
			// The stream must hold a document written by writeMetaData; parse failures surface as
			// an IOException with the SAX error as its cause.
			importPathsTree(getDocumentBuilder().parse(input));
		} catch (final SAXException se) {
			final IOException ioe = new IOException("Could not parse the dataguides metadata");
			ioe.initCause(se);
			throw ioe;
		}
	}

	private DocumentBuilder getDocumentBuilder() throws FactoryConfigurationError, PDOMException {
		try {
			final DocumentBuilderFactory factory = PDOMImplementation.newVolatileDocumentBuilderFactoryInstance();
			// Namespace awareness is needed so that getNamespaceURI and getLocalName are filled in
			// when paths are read back.
			factory.setNamespaceAware(true);
			// The metadata never carries a DOCTYPE; refusing it blocks external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder();
		} catch (final ParserConfigurationException pce) {
			throw new PDOMException(ExceptionSource.CAUSE.JAXP, "Could not instanciate a DocumentBuilder", pce);
		}
	}

	/**
	 * Creates the root path.
	 *
	 * (non-Javadoc)
	 * @see com.briviza.pdom.index.PathsTree#initRoot(java.lang.String)
	 */
	@Override
	public void initRoot(final String rootName) {
		// Resets the counter, so the root gets id 0 and the next created path gets 1.
		lastPathId = FIRST_NODE_ID;
		root = new Path(rootName, lastPathId);
		// The root name must be in "{uri}local" form for the URI and local name to split
		// correctly.
		linkPath(Path.extractNSUri(rootName), Path.extractLocalName(rootName), root);
	}

	@Override
	public Path getRootPath() {
		return root;
	}

	@Override
	public Path createPath(final Path parent, final String nsName) throws PDOMException {
		statusHandler.setDirty(this);
		final Path path = new Path(nsName, createNextPathId());
		// The parent must already be in the tree, because getPath finds only paths reachable from
		// the root.
		parent.appendChild(path);
		linkPath(Path.extractNSUri(nsName), Path.extractLocalName(nsName), path);
		return path;
	}

	@Override
	public Path getPath(final int pathId) {
		// Searches depth-first from the root and returns null when no path has the id.
		return getPath(root, pathId);
	}

	/**
	 * Serialize the paths tree as an XML document and dumps the generated XML
	 * stream to the <code>output</code> stream.
	 *
	 * (non-Javadoc)
	 * @see com.briviza.pdom.ds.MetaDataContainer#writeMetaData(java.io.DataOutputStream)
	 */
	@Override
	public void writeMetaData(final DataOutputStream output) throws IOException, LSException, ClassCastException,
			FactoryConfigurationError, PDOMException {
		Exception e = null;
		try {
			// Produces a "paths" element carrying last-pid, with the root path as its child
			// element and every path below it as a nested element carrying its pid.
			final Document document = export(root);
			Serializer.newLSSerializer().write(document, Serializer.newLSOutput(output));
		} catch (SecurityException | ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
			e = ex;
		}
		// Reflection and security errors from building the serializer are rethrown as an
		// IOException that keeps the original cause.
		if (e != null) {
			final IOException ioe = new IOException("Could not flush the paths tree");
			ioe.initCause(e);
			throw ioe;
		}
		output.flush();
		// Reached only after a successful write and flush, so a failed save leaves the container
		// marked dirty.
		statusHandler.setClean(this);
	}

	@Override
	public String toString() {
		return "name=paths-tree root=" + root + " named-paths=" + mNamedPathsMap;
	}

	// --------------------------------------PRIVATE---------------------------------------------------
	/**
	 * The <code>in</code> {@link Document} is a representation of the
	 * {@link PathsTree} to import.
	 * <ol>
	 * <li>The first element below the document element becomes the root
	 * {@link Path}</li>
	 * <li>The last path id is read from the document element</li>
	 * <li>The tree is built from the child elements</li>
	 * </ol>
	 *
	 * @param in
	 *            The {@link Document} that represents the {@link PathsTree} to
	 *            import
	 */
	private final void importPathsTree(final Document in) throws PDOMException {
		Element pathsRootElement = null;
		final NodeList docNodes = in.getDocumentElement().getChildNodes();
		for (int i = 0; i < docNodes.getLength(); i++) {
			if ((docNodes.item(i)).getNodeType() == Node.ELEMENT_NODE) {
				pathsRootElement = (Element) docNodes.item(i);
				break;
			}
		}
		// An empty container exports a paths tree without root: it stays empty.
		if (pathsRootElement == null)
			return;
		// initRoot resets lastPathId to 0, so the stored value must be read after this call, not
		// before it.
		initRoot(Path.makeNSName(pathsRootElement));
		// A missing attribute gives an empty string, and parseInt then throws
		// NumberFormatException.
		lastPathId = Integer.parseInt(in.getDocumentElement().getAttribute(LAST_PATH_ID_ATTRIBUTE));
		importPathsTree(pathsRootElement, root);
	}

	/**
	 * Builds a child {@link Path} for each child element of
	 * <code>parentNode</code>, using its path id attribute, and recurses into it.
	 *
	 * @param parentNode
	 *            The {@link Element} that represents the current
	 *            {@link Path}
	 * @param parentPath
	 *            The current {@link Path} to fill.
	 */
	private final void importPathsTree(final Element parentNode, final Path parentPath) {
		final NodeList childNodes = parentNode.getChildNodes();
		final int nodesCount = childNodes.getLength();
		for (int i = 0; i < nodesCount; i++) {
			final Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element child = (Element) node;
				final String uri = child.getNamespaceURI();
				final String localName = child.getLocalName();
				final String id = child.getAttribute(PATH_ID_ATTRIBUTE);
				// Ids come from the stored pid attributes rather than from createNextPathId, so
				// each path keeps the id it had when it was saved.
				final Path childPath = new Path(Path.makeNSName(uri, localName), Integer.parseInt(id));
				parentPath.appendChild(childPath);
				// Paths are linked in document order, parent before children, so each chain's head
				// is the last matching path in that order.
				linkPath(uri, localName, childPath);
				importPathsTree(child, childPath);
			}
		}
	}

	/**
	 * Prepends the path to four chains. For example, linking {u}a with id 1 and then {u}a with id
	 * 5 leaves the key "{u}a" on path 5, whose NS-name link points to 1; the "{u}*", "{*}a" and
	 * "{*}*" heads also move to 5.
	 */
	private final void linkPath(final String uri, final String localName, final Path path) {
		// Perfect path
		String nsName = Path.makeNSName(uri, localName);
		Path nextNSPath = mNamedPathsMap.remove(nsName);
		path.setNextNSNamePath(nextNSPath);
		mNamedPathsMap.put(nsName, path);

		// Namespace:*
		nsName = Path.makeNSName(uri, "*");
		nextNSPath = mNamedPathsMap.remove(nsName);
		path.setNextNSPath(nextNSPath);
		mNamedPathsMap.put(nsName, path);

		// *:localName
		nsName = Path.makeNSName("*", localName);
		nextNSPath = mNamedPathsMap.remove(nsName);
		path.setNextLocalNamePath(nextNSPath);
		mNamedPathsMap.put(nsName, path);
		
		// Any path
		nsName = Path.makeNSName("*", "*");
		nextNSPath = mNamedPathsMap.remove(nsName);
		path.setNextAnyPath(nextNSPath);
		mNamedPathsMap.put(nsName, path);
	}

	private final Document export(final Path root) throws FactoryConfigurationError, PDOMException {
		final Document domDoc = getDocumentBuilder().newDocument();
		final Element domRootElement = domDoc.createElement(DATAGUIDE_DOCUMENT_NODE_NAME);
		domRootElement.setAttribute(LAST_PATH_ID_ATTRIBUTE, Integer.toString(lastPathId));
		domDoc.appendChild(domRootElement);
		export(domDoc, domRootElement, root);
		return domDoc;
	}

	private final void export(final Document domDoc, final Element parentDomElement, final Path parentPath) {
		if (parentPath != null) {
			// Create the element
			final String[] nsNamePart = parentPath.getNSName().split(Path.END_NSURI);
			// Splitting "{u}b" on the closing brace gives "{u" and "b", and dropping the opening
			// brace yields the URI "u"; for "{}b" the URI passed is an empty string.
			final Element domElement = domDoc.createElementNS(nsNamePart[0].substring(Path.START_NSURI.length()),
					nsNamePart[1]);
			domElement.setAttribute(PATH_ID_ATTRIBUTE, Integer.toString(parentPath.getId()));
			parentDomElement.appendChild(domElement);
			// Create the children
			final List<Path> children = parentPath.getChildren();
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					export(domDoc, domElement, children.get(i));
				}
			}
		}
	}
	
	
	/**
	 * Walks one chain from its head along the link chosen by the pattern kind. hasNext does the
	 * advancing after each next, so it must be called before every next; calling next twice in a
	 * row returns the same path.
	 */
	private static final class LinkedPathsIterator implements Iterator<Path> {
		
		private Path patternPath;
		private final EPattern test;
		private boolean isSet = true;
		
		public LinkedPathsIterator(final Path pattern, final EPattern test) {
			patternPath = pattern;
			this.test = test;
		}
		
		@Override
		public synchronized boolean hasNext() {
			// isSet starts true, so the first hasNext reports the head itself without moving.
			if (!isSet) {
				switch (test) {
				case ANY:
					patternPath = patternPath.getNextAnyPath();
					break;
				case LOCAL_NAME:
					patternPath = patternPath.getNextLocalNamePath();
					break;
				case NSNAME:
					patternPath = patternPath.getNextNSNamePath();
					break;
				case NS:
					patternPath = patternPath.getNextNSPath();
					break;
				default:
					throw new IllegalArgumentException("Illegal test value (" + test + ")");
				}
				isSet = true;
			}
			return (patternPath != null);
		}

		@Override
		public synchronized Path next() {
			isSet = false;
			return patternPath;
		}

		@Override
		public void remove() {
			throw new AssertionError("Operation not supported. ");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.briviza.pdom.index.PathsTree#getNSNamedPathsIterator(java.lang.String)
	 */
	@Override
	public Iterator<Path> getNSNamedPathsIterator(final String pattern) {
		// An unmatched pattern gives a null head, so the iterator is empty. The pattern must be in
		// "{uri}local" form, with "*" as the wildcard.
		return new LinkedPathsIterator(mNamedPathsMap.get(pattern), getPattern(pattern));
	}

	
	private enum EPattern {
		NSNAME,
		NS,
		LOCAL_NAME,
		ANY
	}
	
	private final int createNextPathId() {
		// Increments before returning, so after initRoot the first created path gets id 1.
		lastPathId++;
		return lastPathId;
	}

	private final static Path getPath(final Path parent, final int pathId) {
		if (parent.getId() == pathId)
			return parent;
		for (Path child : parent.getChildren()) {
			// A match on a child is caught here before descending; the recursive call would also
			// find it at its first check.
			if (child.getId() == pathId)
				return child;
			final Path path = getPath(child, pathId);
			if (path != null)
				return path;
		}
		return null;
	}

	private final static EPattern getPattern(final String pattern) {
		// "{*}*" gives ANY, "{u}*" gives NS, "{*}b" gives LOCAL_NAME, and "{u}b" gives NSNAME.
		if ("*".equals(Path.extractLocalName(pattern)))
			return "*".equals(Path.extractNSUri(pattern)) ? EPattern.ANY : EPattern.NS;
		return "*".equals(Path.extractNSUri(pattern)) ? EPattern.LOCAL_NAME : EPattern.NSNAME;
	}
}
