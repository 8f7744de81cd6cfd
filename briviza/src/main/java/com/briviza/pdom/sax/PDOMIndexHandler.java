package com.briviza.pdom.sax;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.IStructuralIndexConfiguration;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.PathsTree;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.IntArrayList;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.Validator;

import java.nio.CharBuffer;

import org.xml.sax.Attributes;

/**
 * PDOM indexer handler
 * 
 */
final class PDOMIndexHandler implements IndexHandler {

	/**
	 * The default ordpath id array's size.
	 */
	public static final int DEFAULT_ORDPATH_ARRAY_SIZE = 1024;

	/**
	 * Name given to the root path that is created when the paths tree has no root yet.
	 */
	public static final String PATH_ROOT_NAME = "ROOT";

	// The current processed path
	private Path currentPath;
	private final Context mContext;
	// The paths tree container
	private final PathsTree pathsTree;
	// The current processed document code
	private int mDocumentCode;

	/**
	 * Constructor.
	 * 
	 * @param pContext
	 * @param pDocumentCode
	 * @throws PDOMException
	 */
	protected PDOMIndexHandler(Context pContext, int pDocumentCode) throws PDOMException {
		super();
		mContext = pContext;
		mDocumentCode = pDocumentCode;
		// pathsTree stays null unless the context is structurally indexed, and currentPath is set
		// here only when the tree exists.
		if (mContext.isStructuralIndexed()) {
			pathsTree = mContext.getIndexStorage().getPathsTree();
			if (pathsTree != null) {
				currentPath = pathsTree.getRootPath();
			}
		} else {
			pathsTree = null;
		}
	}

	public void startDocument(String pDocumentName) {
		// The root is created once and then reused, so the paths of later documents are added
		// under the same root.
		if (null == pathsTree.getRootPath()) {
			// The root path is named ROOT
			pathsTree.initRoot(Path.makeNSName(null, PATH_ROOT_NAME));
		}
		// Init document root path
		currentPath = pathsTree.getRootPath();
	}

	/**
	 * The identifiers are generated only once the document ends, when every path of the document
	 * is in the tree.
	 */
	public void endDocument() {
		// We define the elements identifiers dictionary
		// We browse all the paths generating the ordpath identifiers.
		generateElementsIndex(pathsTree.getRootPath(), new IntArrayList(DEFAULT_ORDPATH_ARRAY_SIZE), 0);
	}

	/**
	 * This function will generate the ordpath identifiers for the full paths
	 * tree.
	 * 
	 * @param localCurrentPath
	 *            The current path we process
	 * @param pOrdpathGen
	 *            The ordpath's identifiers container
	 * @param level
	 *            The current tree's level, it's used to determine the current
	 *            ordpath's part.
	 */
	private void generateElementsIndex(Path localCurrentPath, IntArrayList pOrdpathGen, int level) {
		/**
		 * The ordpath contains three kinds of values :
		 * <ul>
		 * <li>Odd values : to define a node.</li>
		 * <li>Even values : to define a too deep tree depth, the next value
		 * will define a new node to go down in depth in the tree's definition.</li>
		 * <li>Value 0 : no more identifiers part to define, the caret.</li>
		 * </ul>
		 * 
		 * When we define a new level the first value will be 1 here, we don't
		 * care about then sibling's name at this level position, the lexical
		 * ordering will do.
		 */
		// Check if we create a new level
		if (pOrdpathGen.isEmpty()) {
			// If we've not yet encounter a node for this level
			// We defined a new level
			pOrdpathGen.add(1);
		} else {
			// If the ordpath identifier's parts array is superior
			// than the current processed level
			// We add the value 2 to keep the odd value incremental
			if (pOrdpathGen.size() > level) {
				// Siblings at one level are numbered 1, 3, 5 and so on. Even values are kept for
				// deeper insertion.
				pOrdpathGen.set(level, pOrdpathGen.get(level) + 2);
			} else {
				// Else we create the new level
				pOrdpathGen.add(1);
			}
		}
		// Recursion depth equals the depth of the paths tree.
		for (Path curPath : localCurrentPath.getChildren()) {
			generateElementsIndex(curPath, pOrdpathGen, level + 1);
		}

		// At this point we've finished to process the path and his children
		// So we remove the last ordpath level non used by the next node
		if (pOrdpathGen.size() > level + 1) {
			// Drops the child slot so that the children of the next sibling restart at 1. Example:
			// the root gives [1], its first child [1,1] and its second child [1,3]. When the root
			// finishes, the list is back to [1].
			pOrdpathGen.remove(level + 1);
		}
	}

	public void startElement(long elementID, Ordpath pNodeId, String uri, String localName, Attributes attributes)
			throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		// Create new path from current path
		String nsName = Path.makeNSName(uri, localName);
		// Get the path or create if not existing
		Path foundPath = currentPath.getChild(nsName);

		// Elements with the same name under the same parent path share one Path, which is created
		// on its first occurrence.
		if (foundPath == null) {
			foundPath = pathsTree.createPath(currentPath, nsName);
		}
		// Assign the found (or created) path to the current one
		currentPath = foundPath;

		// One identification object is shared by every attribute entry of this element and by its
		// node path entry.
		OrdpathNodeIdentification nodeIdentification = new OrdpathNodeIdentification(elementID, pNodeId);
		String qName = null;
		// The attributes
		String value;
		int attrCode;
		final int nbAttr = attributes.getLength();
		for (int index = 0; index < nbAttr; index++) {
			// Get the ns-name of the attribute
			String attributeName;
			// With no local name reported, as when namespace processing is off, the name is taken
			// from the part of the qualified name after its prefix.
			if (Validator.isEmptyOrNull(attributes.getLocalName(index))) {
				// Uri is given from prefix
				attributeName = Path.makeNSName(attributes.getURI(index),
						Validator.getLocalNameFromQualifiedName(attributes.getQName(index)));
			} else {
				attributeName = Path.makeNSName(attributes.getURI(index), attributes.getLocalName(index));
			}

			// A configuration error is wrapped together with the element and attribute names,
			// which ends indexing of this element.
			try {
				// Extract the index configuration
				IStructuralIndexConfiguration indexConfiguration = mContext.getStorageConfiguration().getIndexConfiguration();
				// Check if we need to index this attribute
				if (indexConfiguration.isAttributeIndexed(attributeName, nsName)) {
					// Get and index the attribute's value
					value = attributes.getValue(index);

					// If apply case is set to true we store the value with the
					// case applied to reduce future processing
					attrCode = mContext.getAttributeValuesDictionary().insertName(indexConfiguration.applyCase(attributeName, value));

					// The qualified name is read only for attributes that are configured for
					// indexing.
					qName = attributes.getQName(index);

					// If we're not focus on namespace declaration
					if (!qName.startsWith("xmlns:") && !"xmlns".equals(qName)) {
						// Get the ns-names dictionary
						Dictionary nsNamesDictionary = mContext.getNSNamesDictionary();
						// Index the attribute encoded
						// <nsnamecode> : name code of the ns name
						// <valuecode> : value code of the indexed value
						// <ordPathNodeIdentification> : The ordpath of the
						// indexed
						// node
						mContext.getIndexStorage().getStructuralIndex().addAttribute(mDocumentCode,
								// ns-name code from the dictionary
								nsNamesDictionary.insertName(attributeName),
								// attribute's value code inserted in the global
								// dictionary
								attrCode, nodeIdentification,
								// nsname code of the current path
								nsNamesDictionary.insertName(nsName));
					}

				}
			} catch (ConfigurationException e) {
				throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Error in the index configuration for element local name="
						+ localName + ", attribute ns-name=" + attributeName, e);
			}

		}

		// The node path is recorded for every element, with or without attributes, and only after
		// its attributes.
		mContext.getIndexStorage().getStructuralIndex().addDocumentNodePath(currentPath.getId(), nodeIdentification);
	}

	public void endCharacters(CharBuffer pValue, long pDocumentOffset, long pDocumentOffsetTo, Ordpath pNodeId) throws PDOMException {
		// We index the text node value
		mContext.getIndexStorage().getTextIndex().insert(pValue, pDocumentOffset, pNodeId.getEncodedBytes());
	}

	/**
	 * Must pair with startElement so that currentPath climbs back to the parent path.
	 */
	public void endElement() {
		// Go up to parent element
		currentPath = currentPath.getParent();
	}

	public void attributeDecl(String pEName, String pANameArg, String pANameType, String pANameMode, String pValueDefault)
			throws PDOMException {
		// No namespace for DTD attribute definition
		Dictionary nsNamesDictionary = mContext.getNSNamesDictionary();
		// DTD element and attribute names are always registered with an empty namespace URI.
		mContext.getDtdFragmentStorage().addDTDAttributeDeclaration(mDocumentCode, nsNamesDictionary.insertName(Path.makeNSName("", pEName)),
				// Attribute NSNAME so if default namespace is set to ""
				// E.G. xmlns=""
				// we have to merge the attribute namespace + ":" + the
				// attribute's name.
				nsNamesDictionary.insertName(Path.makeNSName("", pANameArg)),
				// The attribute type as CDATA for example
				pANameType);
	}

}
