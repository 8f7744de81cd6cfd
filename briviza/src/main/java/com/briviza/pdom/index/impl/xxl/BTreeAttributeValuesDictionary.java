package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.Persistent;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.index.AttributeValuesDictionary;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.Synchronizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LRUMap;

import xxl.core.collections.containers.Container;
import xxl.core.cursors.Cursor;
import xxl.core.indexStructures.BTree;

/**
 * This implementation is using the <a href="http://dbms.uni-marburg.de/forschung/xxl">XXL</a> index structures.
 * <p>
 * Each piece of text is associated to an integer code which value will be shared by any node referring to that text.
 * </p>
 * 
 */
public final class BTreeAttributeValuesDictionary implements AttributeValuesDictionary, Persistent,
        MetaDataContainer, Synchronizable {

    /** Default size for the integer LRU. */
    public static final int INTEGER_CACHE_SIZE = 10000;

    /**
     * Buffer cache size property name used to have a custom buffer capacity.
     */
    public static final String XXL_BUFFER_CACHE_SIZE_PROPERTY_NAME = "xxl.dictionary.buffers-cache-size";

    /** Base path. */
    private final String mBasePath;

    /** Read/Write mode when set, read-only otherwise. */
    private final boolean bmIsReadWrite;

    /** Status handler used to set the dirty or clean state. */
    private final StatusHandler mStatusHandler;

    /** This is the B tree instance which stores text and index structures. */
    private BTree mAttributeValuesDictionaryBTree;

    /** This is the storage holding the B tree. */
    private BTreeStorage mAttributeValuesDictionaryStorage;

    /** This is the object used to describe dictionary entries in the Btree. */
    private final IndexableDescriptor mIndexableDictionaryEntryDescriptor;

    /** Internal key integer value counter. */
    private int nmSize = 0;

    /** XPath regular expression token used to match a single character. */
    public static final String ANY_CHARACTER_REGEXP = ".";

    /** XPath regular expression token used to match a set of character. */
    public static final String ANY_CHARACTER_SET_REGEXP = ".*";

    /** When set the files are compressed on disk. */
    private final boolean bmIsCompressed;

    /** BTree configuration. */
    private final BTreeConfiguration mBTreeConfiguration;

    /** BTree file container. */
    private Container mBTreesFileContainer;

    /** Local LRU mapping attribute values to their codes. */
    private LRUMap mLocalIntegerCache;

    /**
     * Creates new Attribute values dictionary BTree instance using the XXL library.
     * 
     * @param basePath
     *            Base path.
     * @param bmIsReadWrite
     *            Read/Write mode when set, read-only otherwise.
     * @param statusHandler
     *            Status handler used to set the dirty or clean state.
     * @param configuration
     *            BTree configuration.
     * @param indexStorage
     *            PDOM index storage holding the compression values.
     */
    public BTreeAttributeValuesDictionary(final String basePath, final boolean bmIsReadWrite,
            final StatusHandler statusHandler, final BTreeConfiguration configuration,
            final IndexStorage indexStorage) {
        super();
        mBasePath = basePath;
        this.bmIsReadWrite = bmIsReadWrite;
        mStatusHandler = statusHandler;
        bmIsCompressed = indexStorage.getIsCompressed();

        mIndexableDictionaryEntryDescriptor = new IndexableDictionaryEntryDescriptor();

        // manage buffer cache size parameter settings :
        final String XXLBufferCacheSize = PrefixedProperties
                .getSystemProperty(XXL_BUFFER_CACHE_SIZE_PROPERTY_NAME);
        // The system property overrides only the buffer capacity; block size and split ratios
        // still come from the given configuration. A non-numeric value makes parseInt throw
        // NumberFormatException.
        if (XXLBufferCacheSize != null) {
            final int newBufferSize = Integer.parseInt(XXLBufferCacheSize);
            mBTreeConfiguration = new BTreeConfiguration(configuration.getBlockSize(),
                    newBufferSize, configuration.getSplitMinRatio(), configuration
                            .getSplitMaxRatio());
        } else {
            mBTreeConfiguration = configuration;
        }
        // Bounded to 10000 values; evicting the least recently used mapping only costs a later
        // B-tree lookup.
        mLocalIntegerCache = new LRUMap(INTEGER_CACHE_SIZE);
    }

    /**
     * Sets the synchronization mode of the hierarchical buffer, that will be used by the current btree. Read the btree
     * documentation for getting more information about the semantic of the parameters.
     * 
     * @param mode
     *            the synchronization mode.
     */
    public void setSynchronizationMode(final MODE mode) {
        // Requires open, create or readMetaData to have built the storage; before that, or after
        // close, the storage is null.
        mAttributeValuesDictionaryStorage.setSynchronizationMode(mode);
        if (mBTreesFileContainer instanceof Synchronizable) {
            ((Synchronizable) mBTreesFileContainer).setSynchronizationMode(mode);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean exists() {
        // True when any file in the base path has a name starting with
        // "attribute-values-dictionary".
        return BTreeHelper.exists(mBasePath, "attribute-values-dictionary");
    }

    /**
     * {@inheritDoc}
     */
    public boolean delete() {
        final boolean deleted = BTreeHelper.delete(mBasePath, "attribute-values-dictionary");
        if (deleted) {
            mLocalIntegerCache.clear();
            nmSize = 0;
        }
        return deleted;
    }

    /**
     * {@inheritDoc}
     */
    public void open() throws IOException {
        // initStorage keeps a storage already built by readMetaData, so the tree is opened on the
        // root read there.
        initStorage();
        mAttributeValuesDictionaryStorage.open();
        mAttributeValuesDictionaryBTree = mAttributeValuesDictionaryStorage.getBTree();
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        // References are dropped so that the next open, create or readMetaData builds a fresh
        // storage and container.
        mAttributeValuesDictionaryStorage = null;
        mAttributeValuesDictionaryBTree = null;
        mBTreesFileContainer.close();
        mBTreesFileContainer = null;
    }

    /**
     * {@inheritDoc}
     */
    public int addAttributeValue(final String value) {

        // A cache hit skips the B-tree query.
        Integer intValue = (Integer) mLocalIntegerCache.get(value);
        if (intValue != null) {
            return intValue;
        }

        final QuickInterval1D searchInterval = new QuickInterval1D(value,
                IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
        final Iterator<IndexableDictionaryEntry> indexableDictionaryIterator = mAttributeValuesDictionaryBTree
                .query(searchInterval);
        // The text is already present, so its existing code is reused and equal text always maps
        // to one code.
        if (indexableDictionaryIterator.hasNext()) { // found
            int valueCode = indexableDictionaryIterator.next().nmValueCode;
            mLocalIntegerCache.put(value, valueCode);
            return valueCode;
        }
        // not found creates a new one:
        mStatusHandler.setDirty(this);
        // Codes start at 1 and grow by one per new text; nmSize is both the count and the last
        // code, so the third distinct value gets 3 and 0 is never assigned.
        nmSize++;
        mAttributeValuesDictionaryBTree.insert(new IndexableDictionaryEntry(value, nmSize));

        mLocalIntegerCache.put(value, nmSize);
        return nmSize;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<Integer> getAttributeValueCodesIterator(final String value) {

        // The interval runs from value to value, an exact lookup returned without regular
        // expression filtering.
        final QuickInterval1D searchInterval = new QuickInterval1D(value, value,
                IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
        final Iterator<IndexableDictionaryEntry> indexableDictionaryIterator = mAttributeValuesDictionaryBTree
                .query(searchInterval);

        final boolean bmUseRegExpMatcher = false;
        return new AttributeValueCodeIterator(indexableDictionaryIterator, value,
                bmUseRegExpMatcher);
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<Integer> getAttributeValuePatternCodesIterator(final String value) {

        // regExp is an XPath like input.
        final StringBuffer regExpBuffer = new StringBuffer();
        // Holds the literal characters before the first unescaped wildcard; they form the prefix
        // that narrows the B-tree range.
        final StringBuffer matchedWordToSearch = new StringBuffer();
        boolean bmFoundWord = true;
        // Translates the XPath-like pattern: ? becomes ., * becomes .*, and \? or \* stand for a
        // literal ? or *. For "ab*c?" the expression is "ab.*c." and the prefix is "ab".
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ? and * can be escaped; a backslash before any other character, or at the end,
            // is copied unchanged.
            if ((c == '\\') && (i + 1 < value.length())
                    && ((value.charAt(i + 1) == '?') || (value.charAt(i + 1) == '*'))) {
                i++;
                Character character = Character.valueOf(value.charAt(i));
                // Quoted so that the escaped ? or * matches literally.
                regExpBuffer.append(Pattern.quote(character.toString()));
                if (bmFoundWord) {
                    matchedWordToSearch.append(value.charAt(i));
                }
                continue;
            }
            if (c == '?') {
                regExpBuffer.append(ANY_CHARACTER_REGEXP);
                bmFoundWord = false;
                continue;
            }
            if (c == '*') {
                regExpBuffer.append(ANY_CHARACTER_SET_REGEXP);
                bmFoundWord = false;
                continue;
            }

            regExpBuffer.append(Pattern.quote(String.valueOf(c)));
            if (bmFoundWord) {
                matchedWordToSearch.append(c);
            }
        }

        // Look up a complete word from the dictionary:
        if (bmFoundWord) {
            final String wordToSearch = matchedWordToSearch.toString();
            return getAttributeValueCodesIterator(wordToSearch);
        }

        // Look up from a word prefix from the dictionary otherwise:
        Cursor indexableDictionaryIterator;
        // The pattern starts with a wildcard, so there is no prefix and the whole range from the
        // minimum to the maximum character is scanned.
        if (matchedWordToSearch.length() == 0) {
            indexableDictionaryIterator = mAttributeValuesDictionaryBTree.query(new QuickInterval1D(
                    Character.toString(Character.MIN_VALUE), Character.toString(Character.MAX_VALUE),
                    IndexStorage.DEFAULT_COMPARATOR_INSTANCE));
        } else {
            final String wordToSearch = matchedWordToSearch.toString();
            final String upperBound = wordToSearch + Character.MAX_VALUE;
            indexableDictionaryIterator = mAttributeValuesDictionaryBTree.query(new QuickInterval1D(
                    wordToSearch, upperBound, IndexStorage.DEFAULT_COMPARATOR_INSTANCE));
        }
        final boolean bmUseRegExpMatcher = true;
        // The range only narrows the candidates; each one is still matched against the full
        // expression.
        return new AttributeValueCodeIterator(indexableDictionaryIterator, regExpBuffer.toString(),
                bmUseRegExpMatcher);
    }

    /**
     * @see AttributeValuesDictionary#getAllEntriesIterator()
     */
    public java.util.Iterator<IndexableDictionaryEntry> getAllEntriesIterator() {
        return mAttributeValuesDictionaryBTree.query();
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws FileNotFoundException, IOException {
        // A read-only dictionary writes nothing but is still marked clean.
        if (bmIsReadWrite) {
            mAttributeValuesDictionaryStorage.flush();
            mBTreesFileContainer.flush();
        }
        mStatusHandler.setClean(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return new StringBuilder().append("base-path=").append(mBasePath).append(" name=")
                .append("attribute-values-dictionary").append(" size=")
                .append(nmSize).toString();
    }

    /**
     * {@inheritDoc}
     */
    public void create() throws IOException {

        // Refuses to create over any existing file starting with the dictionary prefix.
        if (exists()) {
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "The attribute values dictionary can not be created because of existing files in the "
                    + mBasePath + " base path.");
        }
        initStorage();
        mAttributeValuesDictionaryStorage.create();
        mAttributeValuesDictionaryBTree = mAttributeValuesDictionaryStorage.getBTree();
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentKey() {
        // The last code assigned, or 0 when no value has been added.
        return nmSize;
    }

    /**
     * @see com.briviza.pdom.ds.MetaDataContainer#writeMetaData(java.io.DataOutputStream)
     */
    public void writeMetaData(DataOutputStream out) throws IOException {
        // Layout: storage root data, then the code counter, then container data; readMetaData
        // reads them in this same order.
        mAttributeValuesDictionaryStorage.writeMetaData(out);
        out.writeInt(nmSize);
        if (mBTreesFileContainer instanceof MetaDataContainer) {
            ((MetaDataContainer) mBTreesFileContainer).writeMetaData(out);
        }
        out.flush();
    }

    /**
     * @see com.briviza.pdom.ds.MetaDataContainer#readMetaData(java.io.DataInputStream)
     */
    public void readMetaData(DataInputStream in) throws IOException {
        // Builds the storage here so the root read below is kept for the following open.
        initStorage();
        mAttributeValuesDictionaryStorage.readMetaData(in);
        nmSize = in.readInt();
        if (mBTreesFileContainer instanceof MetaDataContainer) {
            ((MetaDataContainer) mBTreesFileContainer).readMetaData(in);
        }
    }

    /**
     * Init Storage if it is not already done.
     */
    private void initStorage() {
        // Built only once; close is the only place that resets it.
        if (mAttributeValuesDictionaryStorage == null) {
            // The file name is the base path followed directly by the prefix, with no separator
            // added.
            mBTreesFileContainer = new CompressableSingleFileContainer(mBasePath
                    + "attribute-values-dictionary", mBTreeConfiguration.getBlockSize(),
                    bmIsReadWrite, bmIsCompressed);
            mAttributeValuesDictionaryStorage = new BTreeStorage(mBTreesFileContainer,
                    mIndexableDictionaryEntryDescriptor, mBTreeConfiguration);
        }
    }

}
