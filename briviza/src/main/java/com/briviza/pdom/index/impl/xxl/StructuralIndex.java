package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.Persistent;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.impl.BTreeConfiguration;
import com.briviza.pdom.index.impl.Path;
import com.briviza.pdom.index.impl.btree.FTIndex.FullTextIndexKey;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.AttributeIdentifierIterator;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.AttributeKey;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.IndexableAttribute;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.NameOrdpathAttributeDescriptor;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.NameOrdpathAttributeKey;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.ValueNameAttributeDescriptor;
import com.briviza.pdom.index.impl.btree.structuralIndex.attribute.ValueNameAttributeKey;
import com.briviza.pdom.index.impl.btree.structuralIndex.paths.IndexablePathElement;
import com.briviza.pdom.index.impl.btree.structuralIndex.paths.IndexablePathElementDescriptor;
import com.briviza.pdom.index.impl.btree.structuralIndex.paths.PathElementIdentifierIterator;
import com.briviza.pdom.index.impl.btree.structuralIndex.paths.PathElementKey;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.util.AttributeAsCodes;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.StringUtils;
import com.briviza.pdom.util.Synchronizable;
import com.briviza.query.NodeIdentification;
import com.briviza.query.util.OrderedIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;

import xxl.core.comparators.ComparableComparator;
import xxl.core.cursors.Cursor;

/**
 * This class provides a centralized access to storages for attributes.
 * 
 */
public final class StructuralIndex implements Persistent, MetaDataContainer, Synchronizable {

	/**
	 * Shared comparators for the range queries below. They order keys by the keys' own compareTo.
	 */
	public static final ComparableComparator<FullTextIndexKey> comparatorFTIndexKey = new ComparableComparator<FullTextIndexKey>();
	public static final ComparableComparator<AttributeKey> comparatorAttributeKey = new ComparableComparator<AttributeKey>();
	public static final ComparableComparator<PathElementKey> comparatorPathElementKey = new ComparableComparator<PathElementKey>();

	/**
	 * The base path where all index file are (or must be) available.
	 */
	private final String mBasePath;
	/**
	 * Opened in read only or read write mode.
	 */
	private final boolean bmIsReadWrite;

	/**
	 * Mark this index file as dirty when update events are received.
	 */
	private final StatusHandler mStatusHandler;

	/**
	 * The storage for the attributes sorted by name code, ordpath and value code.
	 */
	private BTreeStorage mAttributesNameOrdpathStorage;

	/**
	 * The storage for the attributes sorted by name code, value and ordpath.
	 */
	private BTreeStorage mAttributesValueNameStorage;

	/**
	 * The storage for the path to document nodes sorted by path code and ordpath.
	 */
	private BTreeStorage mPathToNodeIdStorage;

	/**
	 * The name code that is used for the ID attributes references in the structural index.
	 */
	public static final short ID_ATTRIBUTE_NS_NAME_CODE = -1;

	/**
	 * The configuration of the B-trees.
	 */
	private final BTreeConfiguration mBTreeConfiguration;

	/**
	 * The storage container for all internal B-trees of this structural index.
	 */
	private CompressableSingleFileContainer mBtreesFileContainer;

	/**
	 * The index of the pdom to which this structural index belongs to.
	 */
	private IndexStorage mIndexStorage;

	/**
	 * Create a structural index.
	 * 
	 * @param basePath
	 *            The base path where all index file are (or must be) available.
	 * @param isReadWrite
	 *            Opened in read only or read write mode.
	 * @param statusHandler
	 *            Mark this index file as dirty when update events are received.
	 * @param bTreeConfiguration
	 *            The configuration of b-tress.
	 * @param indexStorage
	 *            The index storage root object.
	 */
	public StructuralIndex(String basePath, boolean isReadWrite, StatusHandler statusHandler,
			BTreeConfiguration bTreeConfiguration, IndexStorage indexStorage) {
		// Only references are stored here. No storage exists until open(), create() or
		// readMetaData() calls initStorages.
		mBasePath = basePath;
		bmIsReadWrite = isReadWrite;
		mStatusHandler = statusHandler;
		mIndexStorage = indexStorage;
		mBTreeConfiguration = bTreeConfiguration;
	}

	/**
	 * The storages must exist, that is after open(), create() or readMetaData() and before
	 * close().
	 */
	@Override
	public void setSynchronizationMode(Synchronizable.MODE synchronizationMode) {
		mAttributesNameOrdpathStorage.setSynchronizationMode(synchronizationMode);
		mAttributesValueNameStorage.setSynchronizationMode(synchronizationMode);
		mPathToNodeIdStorage.setSynchronizationMode(synchronizationMode);
		mBtreesFileContainer.setSynchronizationMode(synchronizationMode);
	}

	@Override
	public boolean exists() {
		return BTreeHelper.exists(mBasePath, mIndexStorage.getPrefix() + "structural-index");
	}

	@Override
	public void open() {
		initStorages();
		mAttributesNameOrdpathStorage.open();
		mAttributesValueNameStorage.open();
		mPathToNodeIdStorage.open();
	}

	/**
	 * Initialize storages if not already done.
	 */
	private void initStorages() {
		// One null check guards all three trees and the container because they are always created
		// together here and nulled together in close(). This lets open() build fresh objects after
		// a close().
		if (mAttributesValueNameStorage == null) {
			// All three B-trees share this one file container. It is named by the storage prefix
			// plus "structural-index", the same name exists() and delete() use.
			mBtreesFileContainer = new CompressableSingleFileContainer(mBasePath
					+ mIndexStorage.getPrefix() + "structural-index",
					bmIsReadWrite, mIndexStorage.isCompressed(), mIndexStorage.getContext()
							.getCompressionLevel());

			mAttributesNameOrdpathStorage = new BTreeStorage(mBtreesFileContainer,
					new NameOrdpathAttributeDescriptor(), mBTreeConfiguration);
			mAttributesValueNameStorage = new BTreeStorage(mBtreesFileContainer,
					new ValueNameAttributeDescriptor(), mBTreeConfiguration);
			mPathToNodeIdStorage = new BTreeStorage(mBtreesFileContainer, new IndexablePathElementDescriptor(),
					mBTreeConfiguration);
		}
	}

	@Override
	public void close() {
		// Each tree is closed before the shared container. The fields are nulled so that
		// initStorages builds new objects on the next open.
		mAttributesNameOrdpathStorage.close();
		mAttributesNameOrdpathStorage = null;
		mAttributesValueNameStorage.close();
		mAttributesValueNameStorage = null;
		mPathToNodeIdStorage.close();
		mPathToNodeIdStorage = null;
		mBtreesFileContainer.close();
		mBtreesFileContainer = null;
	}
	
	@Override
	public boolean delete() {
		return  BTreeHelper.delete(mBasePath, mIndexStorage.getPrefix() + "structural-index");
	}

	public void addAttribute(int elementNameStringValueCode, short nsNameCode, int stringValueCode,
			OrdpathNodeIdentification ordpathNodeIdentification, short elementNameCode)
			throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		
		// The ID reference is added first. If its value already exists, the exception stops the
		// call before the regular attribute entries are inserted.
		if (isIdAttribute(elementNameStringValueCode, elementNameCode, nsNameCode)) {
			addIdAttribute(stringValueCode, ordpathNodeIdentification);
		}

		// The index is marked dirty before the inserts so that a later flush() writes them.
		mStatusHandler.setDirty(this);
		// Every attribute goes into both trees with the same name code, ordpath and value code.
		// The first removeAttribute expects the entry in both trees and throws otherwise.
		mAttributesNameOrdpathStorage.getBTree().insert(
				new IndexableAttribute(new NameOrdpathAttributeKey(nsNameCode,
						ordpathNodeIdentification.getOrdpath(), stringValueCode), ordpathNodeIdentification));
		mAttributesValueNameStorage.getBTree().insert(
				new IndexableAttribute(new ValueNameAttributeKey(stringValueCode, nsNameCode,
						ordpathNodeIdentification.getOrdpath()), ordpathNodeIdentification));
	}

	/**
	 * Check if the attribute whose name is given by <code>nsNameCode</code>
	 * of the element (whose name is given by <code>elementNameStringValueCode</code>
	 * and <code>elementNameCode</code>) is declared (if available) as an ID attribute.
	 * 
	 * @param elementNameStringValueCode The element code
	 * @param elementNameCode The element name code.
	 * @param nsNameCode The attribute code.
	 * @return True if the attribute is marked as an ID attribute, false otherwise.
	 */
	public boolean isIdAttribute(int elementNameStringValueCode, short elementNameCode, short nsNameCode) {
		// Without DTD fragment storage no attribute is treated as an ID, so no ID references are
		// indexed.
		if (mIndexStorage.getContext().getDtdFragmentStorage() != null) {
			return mIndexStorage.getContext().getDtdFragmentStorage().isIdAttribute(
					elementNameStringValueCode, elementNameCode, nsNameCode);
		}
		return false;
	}

	/**
	 * Add an ID Attribute reference for the IDs index.
	 * 
	 * @param stringValueCode The value code of the ID in the attribute.
	 * @param ordpathNodeIdentification The pdom identification object of the 
	 * element that has this attribute. 
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws PDOMException
	 */
	private void addIdAttribute(int stringValueCode, OrdpathNodeIdentification ordpathNodeIdentification)
			throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException {
		// The duplicate check runs before anything is written. A rejected ID leaves both trees and
		// the dirty flag untouched, and addAttribute throws before its own inserts.
		if (existsIdAttributeValue(stringValueCode, ordpathNodeIdentification)) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "The ID Attribute value " + stringValueCode + 
					" is already present");
		}

		mStatusHandler.setDirty(this);
		// ID references live only in the value-name tree, under name code
		// ID_ATTRIBUTE_NS_NAME_CODE. They sort apart from the entry under the attribute's real
		// name code and can be found by value code alone.
		mAttributesValueNameStorage.getBTree().insert(
				new IndexableAttribute(new ValueNameAttributeKey(stringValueCode,
						ID_ATTRIBUTE_NS_NAME_CODE,
						ordpathNodeIdentification.getOrdpath()), ordpathNodeIdentification));
	}

	/**
	 * An ID value counts as present if any ID reference with this value code lies between the
	 * minimum and maximum child of the node's getAncestorOrdpath(). The scan stops at the first
	 * hit, so uniqueness is checked only within that ordpath range, not across the whole index.
	 */
	public boolean existsIdAttributeValue(int stringValueCode, OrdpathNodeIdentification ordpathNodeIdentification) {
		
		ValueNameAttributeKey minKey = new ValueNameAttributeKey(
				stringValueCode,
				ID_ATTRIBUTE_NS_NAME_CODE,
				ordpathNodeIdentification.getOrdpath().getAncestorOrdpath().createMinChild());
		ValueNameAttributeKey maxKey = new ValueNameAttributeKey(
				stringValueCode,
				ID_ATTRIBUTE_NS_NAME_CODE,
				ordpathNodeIdentification.getOrdpath().getAncestorOrdpath().createMaxChild());
		Cursor<IndexableAttribute> valueNameStorageCursor = this.mAttributesValueNameStorage.getBTree()
			.query(new QuickInterval1D(minKey, maxKey));
		if (valueNameStorageCursor.hasNext()) {
			return true;
		}
		return false;
	}

	public void removeAttribute(int elementNameStringValueCode, String nsName, int stringValueCode,
			OrdpathNodeIdentification ordpathNodeIdentification, short elementNameCode) throws PDOMException {
		short nsNameCode = mIndexStorage.getContext().getNSNamesDictionary().getCode(nsName);

		final NameOrdpathAttributeKey key1 = new NameOrdpathAttributeKey(nsNameCode,
				ordpathNodeIdentification.getOrdpath(), stringValueCode);
		Cursor<IndexableAttribute> attributeNameIterator = mAttributesNameOrdpathStorage.getBTree()
				.query(new QuickInterval1D(key1, key1, comparatorAttributeKey));
		final ValueNameAttributeKey key2 = new ValueNameAttributeKey(stringValueCode, nsNameCode,
				ordpathNodeIdentification.getOrdpath());
		Cursor<IndexableAttribute> attributeValueIterator = mAttributesValueNameStorage.getBTree()
				.query(new QuickInterval1D(key2, key2, comparatorAttributeKey));

		// Both trees must hold the entry. If either lookup misses, nothing is removed and the call
		// throws.
		if (attributeNameIterator.hasNext() && attributeValueIterator.hasNext()) {
			// next() places each cursor on the found entry so that remove() deletes that entry.
			attributeNameIterator.next();
			attributeValueIterator.next();
			mStatusHandler.setDirty(this);
			attributeNameIterator.remove();
			attributeValueIterator.remove();
			// The ID reference is removed only after the regular entries, and only while the
			// attribute is still declared as an ID.
			if (isIdAttribute(elementNameStringValueCode, elementNameCode, nsNameCode)) {
				removeIdAttribute(stringValueCode, ordpathNodeIdentification);
			}
		} else {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Can not remove attribute " + key1 + " (not found)");
		}
	}

	private void removeIdAttribute(int stringValueCode, OrdpathNodeIdentification ordpathNodeIdentification)
			throws PDOMException {
		ValueNameAttributeKey attributeKey = new ValueNameAttributeKey(stringValueCode, ID_ATTRIBUTE_NS_NAME_CODE,
				ordpathNodeIdentification.getOrdpath());
		Cursor<IndexableAttribute> attributeValueIt = mAttributesValueNameStorage.getBTree()
				.query(new QuickInterval1D(attributeKey, attributeKey, comparatorAttributeKey));
		if (attributeValueIt.hasNext()) {
			attributeValueIt.next();
			mStatusHandler.setDirty(this);
			attributeValueIt.remove();
		} else {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Can not remove ID attribute reference " + attributeKey
					+ " (not found)");
		}
	}

	public OrderedIterator<NodeIdentification> getNodeIdsForAttrNSName(short nsNameCode,
			OrdpathNodeIdentification lower, OrdpathNodeIdentification upper) throws IllegalArgumentException,
			IndexOutOfBoundsException {
		final Ordpath lowerOrdpath = (lower != null) ? lower.getOrdpath() : Ordpath.getMIN_ORDPATH();
		final Ordpath upperOrdpath = (upper != null) ? upper.getOrdpath() : Ordpath.getMAX_ORDPATH();
		// Value codes 0 to Integer.MAX_VALUE span every non-negative code, so the range selects
		// all values of this name between the two ordpaths. A null bound widens to the minimum or
		// maximum ordpath.
		final NameOrdpathAttributeKey lowerKey = new NameOrdpathAttributeKey(nsNameCode, lowerOrdpath, 0);
		final NameOrdpathAttributeKey upperKey = new NameOrdpathAttributeKey(nsNameCode, upperOrdpath, Integer.MAX_VALUE);
		return new AttributeIdentifierIterator(mAttributesNameOrdpathStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorAttributeKey)));
	}

	/**
	 * Check whether the node with the given ordpath identification has an attribute with the given name code.
	 * 
	 * @param nodeIdentification
	 *            The node identification object. Must not be null
	 * @param attrNSNameCode
	 *            The attribute name code.
	 * @return True if such an attribute is indexed for the node, false otherwise.
	 */
	public boolean hasAttribute(OrdpathNodeIdentification nodeIdentification, short attrNSNameCode) {
		// Both bounds use the node's own ordpath and differ only in value code, so any value of
		// this attribute on exactly this node matches.
		final NameOrdpathAttributeKey lowerKey = new NameOrdpathAttributeKey(attrNSNameCode, nodeIdentification.getOrdpath(), 0);
		final NameOrdpathAttributeKey upperKey = new NameOrdpathAttributeKey(attrNSNameCode, nodeIdentification.getOrdpath(),
				Integer.MAX_VALUE);
		return mAttributesNameOrdpathStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorAttributeKey)).hasNext();
	}

	public OrdpathNodeIdentification getNodeIdForIdAttr(int stringValueCode,
			OrdpathNodeIdentification ordpathNodeIdentification) throws IllegalArgumentException,
			IndexOutOfBoundsException {
		// The search range runs over the children of the given node, from createMinChild() to
		// createMaxChild(). Only the first match is returned, or null when there is none.
		Iterator<?> nodeAttributeNameIter = getNodeIdsForAttrNameValue(ID_ATTRIBUTE_NS_NAME_CODE, stringValueCode,
				ordpathNodeIdentification.getOrdpath().createMinChild(), 
				ordpathNodeIdentification.getOrdpath().createMaxChild());
		if (nodeAttributeNameIter.hasNext()) {
			return (OrdpathNodeIdentification) nodeAttributeNameIter.next();
		}
		return null;
	}

	/**
	 * Return an iterator that received an index range of the index sorted by attribute code, value
	 * and its document node ordpath. Each element of the iterator is a node which has the given
	 * attribute name and value.
	 */
	public AttributeIdentifierIterator getNodeIdsForAttrNameValue(short attrNSNameCode, int stringValueCode)
			throws IllegalArgumentException, IndexOutOfBoundsException {
		final ValueNameAttributeKey lowerKey = new ValueNameAttributeKey(stringValueCode, attrNSNameCode,
				Ordpath.getMIN_ORDPATH());
		final ValueNameAttributeKey upperKey = new ValueNameAttributeKey(stringValueCode, attrNSNameCode,
				Ordpath.getMAX_ORDPATH());
		return new AttributeIdentifierIterator(mAttributesValueNameStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorAttributeKey)));
	}

	/**
	 * Return an iterator that received an index range of the index sorted by attribute code, value
	 * and its document node ordpath. Each element of the iterator is a node which has the given
	 * attribute name and value.
	 */
	public AttributeIdentifierIterator getNodeIdsForAttrNameValue(short attrNSNameCode, int stringValueCode,
			OrdpathNodeIdentification lower, OrdpathNodeIdentification upper) throws IllegalArgumentException {
		// Both bounds are needed. If either is null, both are ignored and the whole ordpath range
		// for this name and value is searched.
		if ((lower != null) && (upper != null)) {
			return getNodeIdsForAttrNameValue(attrNSNameCode, stringValueCode, lower.getOrdpath(), upper
					.getOrdpath());
		} else {
			return getNodeIdsForAttrNameValue(attrNSNameCode, stringValueCode);
		}
	}

	/**
	 * Return an iterator that received an index range of the index sorted by attribute code, value
	 * and its document node ordpath. Each element of the iterator is a node which has the given
	 * attribute name and value.
	 */
	public AttributeIdentifierIterator getNodeIdsForAttrNameValue(short attrNSNameCode, int stringValueCode,
			Ordpath lower, Ordpath upper) throws IllegalArgumentException {
		// Same rule as above: a single null bound drops both bounds.
		if ((lower != null) && (upper != null)) {
			final ValueNameAttributeKey lowerKey = new ValueNameAttributeKey(stringValueCode, attrNSNameCode, lower);
			final ValueNameAttributeKey upperKey = new ValueNameAttributeKey(stringValueCode, attrNSNameCode, upper);
			return new AttributeIdentifierIterator(mAttributesValueNameStorage.getBTree().query(
					new QuickInterval1D(lowerKey, upperKey, comparatorAttributeKey)));
		} else {
			return getNodeIdsForAttrNameValue(attrNSNameCode, stringValueCode);
		}
	}

	public void addDocumentNodePath(int pathCode, OrdpathNodeIdentification ordpathNodeIdentification)
			throws PDOMException {
		mStatusHandler.setDirty(this);
		// There is one entry per path code and ordpath. removeDocumentNodePath looks the entry up
		// with the same pair.
		mPathToNodeIdStorage.getBTree().insert(
				new IndexablePathElement(new PathElementKey(pathCode, ordpathNodeIdentification.getOrdpath()),
						ordpathNodeIdentification));
	}

	public boolean removeDocumentNodePath(int pathCode, OrdpathNodeIdentification ordpathNodeIdentification)
			throws PDOMException {
		final PathElementKey key = new PathElementKey(pathCode, ordpathNodeIdentification.getOrdpath());
		Iterator<IndexablePathElement> attributeValueIterator = mPathToNodeIdStorage.getBTree()
				.query(new QuickInterval1D(key, key, comparatorPathElementKey));
		// A missing path entry returns false instead of throwing, unlike attribute removal.
		if (attributeValueIterator.hasNext()) {
			attributeValueIterator.next();
			mStatusHandler.setDirty(this);
			attributeValueIterator.remove();
			return true;
		} else {
			return false;
		}
	}

	public OrderedIterator<NodeIdentification> getNodeIdsForPath(int pathCode) throws IllegalArgumentException,
			IndexOutOfBoundsException {
		// The minimum and maximum ordpath bound the range, so every node indexed under this path
		// code is returned.
		final PathElementKey lowerKey = new PathElementKey(pathCode, Ordpath.getMIN_ORDPATH());
		final PathElementKey upperKey = new PathElementKey(pathCode, Ordpath.getMAX_ORDPATH());
		return new PathElementIdentifierIterator(mPathToNodeIdStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorPathElementKey)));
	}

	/**
	 * Return an iterator on the path indexed document nodes for the given (complete) path code.
	 * 
	 * @param pathCode
	 *            Code of a complete path in the pdom.
	 * @param lower
	 *            Filter on lower ordpath. Must not be null.
	 * @param upper
	 *            Filter on upper ordpath. Must not be null.
	 * @return An iterator over the indexed nodes having the given path code.
	 */
	public OrderedIterator<NodeIdentification> getNodeIdsForPath(int pathCode, OrdpathNodeIdentification lower,
			OrdpathNodeIdentification upper) {
		// Neither bound is checked for null here, so both must be given.
		final PathElementKey lowerKey = new PathElementKey(pathCode, lower.getOrdpath());
		final PathElementKey upperKey = new PathElementKey(pathCode, upper.getOrdpath());
		return new PathElementIdentifierIterator(mPathToNodeIdStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorPathElementKey)));
	}

	/**
	 * Returns the tree structure representing the elements name/unique id tree sorted by name
	 * (i.e. nsNameCode) and unique id (ordpath).
	 */
	public Iterator<IndexableAttribute> getAttributeNameOrdpathToNodeIterator() {
		return mAttributesNameOrdpathStorage.getBTree().query();
	}

	/**
	 * Returns the tree structure representing the elements name/unique id tree sorted by value,
	 * name and unique id (ordpath).
	 */
	public Iterator<IndexableAttribute> getAttributeValueNameToNodeIterator() {
		return mAttributesValueNameStorage.getBTree().query();
	}

	/**
	 * Returns an iterator on element unique ids for the given element name code.
	 * 
	 * @param nsNameCode
	 *            The element name code.
	 * @return An iterator on identifiable elements.
	 */
	public Iterator<IndexableAttribute> getAttributeNameOrdpathToNodeIterator(short nsNameCode)
			throws IllegalArgumentException, IndexOutOfBoundsException {
		final NameOrdpathAttributeKey lowerKey = new NameOrdpathAttributeKey(nsNameCode, Ordpath
				.getMIN_ORDPATH(), 0);
		final NameOrdpathAttributeKey upperKey = new NameOrdpathAttributeKey(nsNameCode, Ordpath
				.getMAX_ORDPATH(), Integer.MAX_VALUE);
		return mAttributesNameOrdpathStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorAttributeKey));
	}

	/**
	 * Returns an iterator on element unique ids for the given element name code and document node ordpath range.
	 * 
	 * @param nsNameCode The element name code. Must not be null.
	 * @param lower The lower ordpath bound. If null, assume that lower ordpath is the root element ordpath.
	 * @param upper The upper ordpath bound. If null, assume that the upper ordpath is the last root ordpath. 
	 * @return An iterator over the elements with the given name and unique ids in the 
	 * given (optional) document node ordpath range.
	 * @throws IllegalArgumentException
	 *             In case of unexpected error during opening or accessing the document node storage
	 */
	public Iterator<IndexableAttribute> getAttributeNameOrdpathToNodeIterator(short nsNameCode,
			OrdpathNodeIdentification lower, OrdpathNodeIdentification upper) throws IllegalArgumentException,
			IndexOutOfBoundsException {
		final Ordpath lowerOrdpath = (lower != null) ? lower.getOrdpath() : Ordpath.getMIN_ORDPATH();
		final Ordpath upperOrdpath = (upper != null) ? upper.getOrdpath() : Ordpath.getMAX_ORDPATH();
		final NameOrdpathAttributeKey lowerKey = new NameOrdpathAttributeKey(nsNameCode, lowerOrdpath, 0);
		final NameOrdpathAttributeKey upperKey = new NameOrdpathAttributeKey(nsNameCode, upperOrdpath, Integer.MAX_VALUE);

		return mAttributesNameOrdpathStorage.getBTree().query(
				new QuickInterval1D(lowerKey, upperKey, comparatorAttributeKey));
	}

	/**
	 * Returns the tree structure representing the paths x element unique ids tree sorted by each
	 * whole path id and unique elements in it (ordpath).
	 */
	public Iterator<IndexablePathElement> getPathsNodesIterator() {
		return mPathToNodeIdStorage.getBTree().query();
	}

	@Override
	public void flush() throws PDOMException {
		// A read-only index writes nothing but is still marked clean.
		if (bmIsReadWrite) {
			// The trees are flushed before the container that holds them.
			mAttributesNameOrdpathStorage.flush();
			mAttributesValueNameStorage.flush();
			mPathToNodeIdStorage.flush();
			mBtreesFileContainer.flush();
		}
		mStatusHandler.setClean(this);
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("base-path=" + mBasePath);
		sb.append(" name=" + mIndexStorage.getPrefix()+ "structural-index");
		return sb.toString();
	}

	@Override
	public void create() throws PDOMException {
		// Existing files with this name under the base path make create() throw before any storage
		// is built, so nothing is overwritten.
		if (exists()) {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "The structural index can not be created because of existing files in the " + mBasePath + " base path.");
		}
		initStorages();
		mAttributesNameOrdpathStorage.create();
		mAttributesValueNameStorage.create();
		mPathToNodeIdStorage.create();
	}

	@Override
	public void writeMetaData(DataOutputStream ds) throws IOException, LSException, ClassCastException,
			FactoryConfigurationError {
		// readMetaData reads these blocks back in exactly this order: the three trees, then the
		// container.
		mAttributesNameOrdpathStorage.writeMetaData(ds);
		mAttributesValueNameStorage.writeMetaData(ds);
		mPathToNodeIdStorage.writeMetaData(ds);
		mBtreesFileContainer.writeMetaData(ds);
		ds.flush();
	}
	
	@Override
	public void readMetaData(DataInputStream di) throws IOException, FactoryConfigurationError {
		// The storages are created here so that metadata can be read before open().
		initStorages();
		mAttributesNameOrdpathStorage.readMetaData(di);
		mAttributesValueNameStorage.readMetaData(di);

		mPathToNodeIdStorage.readMetaData(di);
		mBtreesFileContainer.readMetaData(di);
	}

	/**
	 * Get an iterator over all paths having the given element name.
	 * 
	 * @param nsName
	 *            An element name.
	 * 
	 * @return All paths ending with given qname.
	 */
	public Iterator<Path> getPathsForNSName(String nsName) {

		return mIndexStorage.getPathsTree().getNSNamedPathsIterator(nsName);
	}

	public Path getElementPath(String nsName, OrdpathNodeIdentification ordpathNodeId) {
		final Iterator<Path> it = getPathsForNSName(nsName);
		Path path = null;
		// Each candidate path is tested with the node's ordpath as both bounds, and the first path
		// that contains the node wins. When none does, the last path iterated is returned; null is
		// returned only when the name has no paths.
		while (it.hasNext()) {
			path = it.next();
			if (getNodeIdsForPath(path.getId(), ordpathNodeId, ordpathNodeId).hasNext()) {
				break;
			}
		}
		return path;
	}

	/**
	 * retrieve the element from the document identified by the given identifier.
	 * 
	 * @param id
	 *            the id of the element.
	 * @return the corresponding pdom D element if any, otherwise null.
	 * @throws PDOMException
	 */
	public final Element getElementById(String id, OrdpathNodeIdentification ordpathNodeIdentification) throws UnavailableDataException, PDOMException {
		// Only the first value code matching the pattern built from the id is used. Null is
		// returned when no code matches, when no ID reference is found, or when the node is marked
		// deleted.
		final Iterator<Integer> attributeValueCodeIterator = mIndexStorage.getContext().getAttributeValuesDictionary().getCodes(
				StringUtils.convertStringToPattern(id)).iterator();
		OrdpathNodeIdentification ordpathId = null;
		if (attributeValueCodeIterator.hasNext()) {
			ordpathId = getNodeIdForIdAttr(attributeValueCodeIterator.next(), ordpathNodeIdentification);
		} else {
			return null;
		}
		if (ordpathId == null) {
			return null;
		}
		if (mIndexStorage.getContext().getDataServer().isDeleted(ordpathId.getIdentifier())) {
			return null;
		}
		return (Element) mIndexStorage.getContext().getDataServer().getPNodeImpl(ordpathId.getIdentifier());
	}
	
	public void removeAttribute(OrdpathNodeIdentification ordpathNodeIdentification, String nsName)
			throws PDOMException {
		short nsNameCode = mIndexStorage.getContext().getNSNamesDictionary().getCode(nsName);
		// This key only feeds the error message below.
		NameOrdpathAttributeKey attributeKey = new NameOrdpathAttributeKey(nsNameCode, ordpathNodeIdentification.getOrdpath(),  0);

		// first retrieve the value code
		final NameOrdpathAttributeKey key1Min = new NameOrdpathAttributeKey(nsNameCode,
				ordpathNodeIdentification.getOrdpath(), 0);
		final NameOrdpathAttributeKey key1Max = new NameOrdpathAttributeKey(nsNameCode,
				ordpathNodeIdentification.getOrdpath(), Integer.MAX_VALUE);

		// The value code is not known here. The name-ordpath tree is searched over every value
		// code for this node, and the first hit supplies the value code for the exact value-name
		// key.
		Cursor<IndexableAttribute> attributeNameIterator = mAttributesNameOrdpathStorage.getBTree()
				.query(new QuickInterval1D(key1Min, key1Max, comparatorAttributeKey));
		if (attributeNameIterator.hasNext()) {
			int stringCodeValue = attributeNameIterator.next().getAttributeKey().getAttrValue();
			final ValueNameAttributeKey key2 = new ValueNameAttributeKey(stringCodeValue, nsNameCode,
					ordpathNodeIdentification.getOrdpath());
			Cursor<IndexableAttribute> attributeValueIterator = mAttributesValueNameStorage.getBTree()
			.query(new QuickInterval1D(key2, key2, comparatorAttributeKey));
			if (attributeValueIterator.hasNext()) {
				attributeValueIterator.next();
				
				mStatusHandler.setDirty(this);
				// remove in the reverse index
				attributeValueIterator.remove();
				// remove in the attribute index
				attributeNameIterator.remove();
			} else {
				throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Can not remove decorator attribute " + key2 + " (internal problem)");
			}			
		} else {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Can not remove attribute " + attributeKey + " (not found)");
		}
	}

	public AttributeAsCodes getAttribute(OrdpathNodeIdentification ordpathNodeIdentification, short nsNameCode)
			throws PDOMException {
		NameOrdpathAttributeKey attributeKey = new NameOrdpathAttributeKey(nsNameCode, ordpathNodeIdentification.getOrdpath(),  0);

		// first retrieve the value code
		final NameOrdpathAttributeKey key1Min = new NameOrdpathAttributeKey(nsNameCode,
				ordpathNodeIdentification.getOrdpath(), 0);
		final NameOrdpathAttributeKey key1Max = new NameOrdpathAttributeKey(nsNameCode,
				ordpathNodeIdentification.getOrdpath(), Integer.MAX_VALUE);

		// Only the first entry in the value range is used for the returned value code.
		Cursor<IndexableAttribute> attributeNameIterator = mAttributesNameOrdpathStorage.getBTree()
				.query(new QuickInterval1D(key1Min, key1Max, IndexStorage.DEFAULT_COMPARATOR_INSTANCE));
		if (attributeNameIterator.hasNext()) {
			int stringCodeValue = attributeNameIterator.next().getAttributeKey().getAttrValue();

			return new AttributeAsCodes(nsNameCode, stringCodeValue);
		} else {
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Can not retrieve attribute " + attributeKey + " (not found)");
		}
	}
}
