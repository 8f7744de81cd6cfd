package com.briviza.pdom.index.impl.xxl;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.StemmableTokenStream;
import com.briviza.pdom.ExceptionSource.CAUSE;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.RuntimeConfiguration;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.data.PTextData;
import com.briviza.pdom.ds.DTDFragmentStorage;
import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.Persistent;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.TextIndex;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.query.XMLQueryHelperImpl;
import com.briviza.pdom.util.LazySortedIterator;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.PrefixedProperties;
import com.briviza.pdom.util.SortedIterator;
import com.briviza.pdom.util.Synchronizable;
import com.briviza.query.NodeIdentification;
import com.briviza.query.TextStep;
import com.briviza.query.util.ExclusionIterator;
import com.briviza.query.util.OrderedIterator;
import com.briviza.query.util.SelfIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.w3c.dom.Node;

import xxl.core.collections.containers.Container;
import xxl.core.cursors.Cursor;
import xxl.core.indexStructures.BTree;

/**
 * Full-text index stored in an XXL B-tree. Each entry is keyed by (token dictionary code, ancestor
 * ordpath), so all entries of one token sit together in document order.
 */
public class BTreeTextIndex implements TextIndex, Persistent, MetaDataContainer, Synchronizable {

	/**
	 * The XXL library uses buffers to cache the recently used data blocks. The system property "xxl.structural-index.buffers-cache-size" can be
	 * defined to change the value explicitly, the value must be an Integer. If the property is not defined, the value will be the one defined in
	 * the configuration.
	 */
	public static final String XXL_BUFFER_CACHE_SIZE_PROPERTY_NAME = "xxl.structural-index.buffers-cache-size";

	/** The compression flag. */
	private final boolean mIsCompressed;

	/** The b-tree configuration. */
	private final BTreeConfiguration mBTreeConfiguration;

	private Container mBTreeFileContainer;

	/** The index storage. */
	private final IndexStorage mIndexStorage;

	/** The base path. */
	private final String mBasePath;

	/** The read write mode flag. */
	private final boolean mIsReadWrite;

	/** The status handler. */
	private final StatusHandler mStatusHandler;

	/** The text index tree. */
	private BTree mTextIndexTree;

	private BTreeStorage mTextIndexStorage;

	/** The full text index descriptor. */
	private final IndexableDescriptor mTextIndexDescriptor;

	/** The runtime configuration. */
	private final RuntimeConfiguration mRuntimeConfiguration;

	// Full text search fields
	private final QueryParser mQueryParser;

	private final boolean mIsCaseSensitive;

	private final boolean mIsStemming;

	/**
	 * Instantiates a new b tree text index.
	 * 
	 * @param basePath
	 * 		the base path
	 * @param isReadWriteMode
	 * 		the flag that enables the read write mode.
	 * @param statusHandler
	 * 		the status handler
	 * @param defaultBTreeConfiguration
	 * 		the default bTree configuration
	 * @param fragmentStorage
	 * 		the fragment storage
	 * @param indexStorage
	 * 		the index storage
	 * @param configuration
	 * 		the configuration
	 */
	public BTreeTextIndex(String basePath, boolean isReadWriteMode, StatusHandler statusHandler,
							final BTreeConfiguration defaultBTreeConfiguration, final DTDFragmentStorage fragmentStorage,
							final IndexStorage indexStorage, RuntimeConfiguration configuration) {
		mRuntimeConfiguration = configuration;
		// "text" is the default field. Phrase terms are rebuilt with the same field name before
		// they are looked up.
		mQueryParser = new QueryParser("text", getTextAnalyzer());
		mBasePath = basePath;
		mIndexStorage = indexStorage;

		mIsCaseSensitive =
				mIndexStorage.getContext().getConfiguration().getFTIndexConfiguration().getCaseSensitiveness();
		mIsStemming = mIndexStorage.getContext().getConfiguration().getFTIndexConfiguration().getStemming();
		mTextIndexDescriptor = new FullTextIndexDescriptor();
		mIsReadWrite = isReadWriteMode;
		mIsCompressed = indexStorage.getIsCompressed();

		mStatusHandler = statusHandler;

		// Set the cache size if needed
		String cacheSizeStr = PrefixedProperties.getSystemProperty(XXL_BUFFER_CACHE_SIZE_PROPERTY_NAME);
		// Only the buffer cache size can be overridden by the system property. Block size and
		// split ratios always come from the default configuration. A non-integer value makes
		// Integer.parseInt throw NumberFormatException here.
		if (cacheSizeStr != null) {
			mBTreeConfiguration =
					new BTreeConfiguration(defaultBTreeConfiguration.getBlockSize(), Integer.parseInt(cacheSizeStr),
											defaultBTreeConfiguration.getSplitMinRatio(), defaultBTreeConfiguration
														.getSplitMaxRatio());
		} else {
			mBTreeConfiguration = defaultBTreeConfiguration;
		}

	}

	public OrderedIterator<NodeIdentification> getNodeIdentifications(final String query) {

		// The full ordpath range means no positional restriction.
		return getNodeIdentifications(query, Ordpath.MIN_ORDPATH, Ordpath.MAX_ORDPATH);

	}

	/**
	 * Text-step queries are not supported; this always throws.
	 */
	public OrderedIterator<NodeIdentification> getNodeIdentifications(final TextStep[] steps) {
		throw new PDOMException(CAUSE.LIMITATION,
								"The method getNodeIdentifications(TextStep[]) is not implemented");
	}

	public void insert(CharBuffer text, long ancestorPreorder, byte[] ancestorOrdpath, long textdataoid) {

		insert(text.toString(), ancestorPreorder, ancestorOrdpath, textdataoid);

	}

	public void insert(final String text, long ancestorPreorder, byte[] ancestorOrdpath, long textDataOid) {

		// The index is marked dirty before tokenizing, even when the text yields no token.
		mStatusHandler.setDirty(this);

		TokenStream ts = new StemmableTokenStream(getTextAnalyzer(), text, mIsStemming);
		// Entries are keyed by the ancestor element's ordpath, not the text node's, so hits
		// identify elements.
		OrdpathNodeIdentification nodeIdentification = new OrdpathNodeIdentification(ancestorPreorder, ancestorOrdpath);
		try {
			Token token = ts.next();
			if (token != null) {
				while (token != null) {
					// insertName registers new tokens in the shared dictionary. remove later looks
					// up the code with getCode for the same token text.
					final int currentTokenCode =	mIndexStorage.getContext().getFullTextTokensDictionary().insertName(token.termText());
					mTextIndexTree.insert(new FullTextIndexValue(new FullTextIndexKey(currentTokenCode,
										  nodeIdentification.getOrdpath()), nodeIdentification, textDataOid));
					token = ts.next();
				}
			}
		} catch (IOException e) {
			throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.PERSISTENCY,
									"Could not tokenize the value " + text);
		}
	}

	public void update(long textDataOid, long ancestorPreorder, byte[] ancestorOrdpath, final String oldText,
					final String newText) {

		// The removal has to tokenize oldText exactly as it was indexed. Otherwise the removed
		// keys do not match and stale entries remain.
		remove(textDataOid, oldText);
		insert(newText, ancestorPreorder, ancestorOrdpath, textDataOid);
	}

	public void remove(long textDataOid, final String oldText) {
		mStatusHandler.setDirty(this);
		
		// retrieve parent text nodes

		PTextData textData =
				(PTextData) mIndexStorage.getContext().getDataServer().getData(textDataOid);

		// Same analyzer and stemming flag as insert, so identical text produces identical tokens
		// and keys.
		TokenStream ts = new StemmableTokenStream(getTextAnalyzer(), oldText, mIsStemming);

		// The text data must still be readable from the data server when this runs, because the
		// parent is derived from it. Entries are only found if insert received this parent oid as
		// ancestorPreorder and the parent's ordpath.
		long parentPreorder = textData.getParentOid();
		PElementDataWithId parentData =(PElementDataWithId) mIndexStorage.getContext().getDataServer().getData(parentPreorder);
		OrdpathNodeIdentification nodeIdentification = new OrdpathNodeIdentification(parentPreorder, parentData.getOrdpath());
		try {
			Token token = ts.next();
			if (null != token) {
				int tokenCode;
				while (null != token) {
					tokenCode = mIndexStorage.getContext().getFullTextTokensDictionary().getCode(token.termText());
					mTextIndexTree.remove(new FullTextIndexValue(new FullTextIndexKey(tokenCode, nodeIdentification
							.getOrdpath()), nodeIdentification, textDataOid));
					token = ts.next();
				}
			}
		} catch (IOException e) {
			throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.PERSISTENCY,
									"Could not delete the node " + textDataOid
											+ " from the full text index");
		}
	}

	/**
	 * Gets the index directory path.
	 * 
	 * @return the index directory path
	 */
	public String getIndexDirectoryPath() {
		return mBasePath;
	}

	public PdomAnalyzer getTextAnalyzer() {
		return mRuntimeConfiguration.getTextAnalyzer();
	}

	// Persistent interface implementation

	public boolean exists() {

		return BTreeHelper.exists(mBasePath, "fulltext-index");
	}

	public void create() {

		// Creation refuses to overwrite existing index files under the base path.
		if (exists()) {
			throw new PDOMException(CAUSE.USAGE,
									"The structural index can not be created because of existing files in the "
											+ mBasePath + " base path.");
		}

		initStorages();

		mTextIndexStorage.create();
		mTextIndexTree = mTextIndexStorage.getBTree();

	}

	public void open() {

		initStorages();

		mTextIndexStorage.open();
		mTextIndexTree = mTextIndexStorage.getBTree();

	}

	public void close() {

		// Clearing the storage lets a later open or readMetaData rebuild the container and storage
		// through initStorages.
		mTextIndexStorage = null;

		// Requires a prior create, open or readMetaData, since the container is only built by
		// initStorages.
		mBTreeFileContainer.close();
		mBTreeFileContainer = null;
	}

	public boolean delete() {

		return BTreeHelper.delete(mBasePath, "fulltext-index");
	}

	public void flush() {

		// In read-only mode nothing is written, but the handler is still told the index is clean.
		if (mIsReadWrite) {
			mTextIndexStorage.flush();

			mBTreeFileContainer.flush();
		}

		mStatusHandler.setClean(this);
	}

	// MetaDataContainer interface implementation

	public void writeMetaData(DataOutputStream os) throws IOException {

		DataOutputStream extendedDataOutputStream = new DataOutputStream(os);

		// Storage metadata is written before container metadata. readMetaData must read them back
		// in this order.
		mTextIndexStorage.writeMetaData(extendedDataOutputStream);

		// Do not forget to write the bTree container meta data
		if (mBTreeFileContainer instanceof MetaDataContainer) {
			((MetaDataContainer) mBTreeFileContainer).writeMetaData(extendedDataOutputStream);
		}

		// Flush the wrapping stream
		extendedDataOutputStream.flush();
	}

	public void readMetaData(DataInputStream is) throws IOException {

		// Lets metadata be read before open. open then reuses the same storage, because
		// initStorages builds it only once.
		initStorages();

		mTextIndexStorage.readMetaData(is);

		// Do not forget to read the bTree container meta data
		if (mBTreeFileContainer instanceof MetaDataContainer) {
			((MetaDataContainer) mBTreeFileContainer).readMetaData(is);
		}
	}

	// Synchronizable interface implementation

	public void setSynchronizationMode(MODE mode) {

		mTextIndexStorage.setSynchronizationMode(mode);

		// Do not forget to set the synchronization mode in the container
		if (mBTreeFileContainer instanceof Synchronizable) {
			((Synchronizable) mBTreeFileContainer).setSynchronizationMode(mode);
		}

	}

	private void initStorages() {

		// Idempotent: the container and storage are built only when none exists yet.
		if (mTextIndexStorage == null) {
			mBTreeFileContainer =
					new CompressableSingleFileContainer(mBasePath + "fulltext-index",
							mBTreeConfiguration.getBlockSize(), mIsReadWrite, mIsCompressed);

			mTextIndexStorage = new BTreeStorage(mBTreeFileContainer, mTextIndexDescriptor, mBTreeConfiguration);
		}
	}

	/**
	 * Return the list of {@link NodeIdentification} that are : stored as children of one ancestor and matching the condition, raised by the
	 * text step. The NodeIdentifications are sorted in the ascending order following the elements positions in the document.
	 */
	public Iterator<NodeIdentification> getNodeIdentifications(final String criteria,
								final OrdpathNodeIdentification lowerIdentification,
								final OrdpathNodeIdentification upperIdentification) {

		return getNodeIdentifications(criteria, lowerIdentification.getOrdpath(), upperIdentification.getOrdpath());

	}

	// //////////////////////////////////////////////////////////////////////////
	// Full text search methods
	// //////////////////////////////////////////////////////////////////////////

	private OrderedIterator<NodeIdentification> getNodeIdentifications(final String queryString,
								final Ordpath lowerOrdpathBound, final Ordpath upperOrdpathBound)
								throws PDOMException {

		// The exact string "*" bypasses the parser and scans the whole tree, within the ordpath
		// bounds.
		if (queryString.equals("*")) {
			Cursor cursor = mTextIndexTree.query();
			List<NodeIdentification> inBounds = new ArrayList<NodeIdentification>();
			while (cursor.hasNext()) {
				OrdpathNodeIdentification id = ((FullTextIndexValue) cursor.next()).getNodeIdentification();
				if (id.getOrdpath().compareTo(lowerOrdpathBound) >= 0 && id.getOrdpath().compareTo(upperOrdpathBound) <= 0) {
					inBounds.add(id);
				}
			}
			return new SortedIterator<NodeIdentification>(inBounds.iterator());
		}

		// Parse the query and run it with the index
		Query query = null;

		try {
			query = mQueryParser.parse(queryString);
		} catch (ParseException e) {
			throw new PDOMException(CAUSE.USAGE, "The query \"" + queryString
					+ "\" is not correct and could not be parsed");
		}

		return processQuery(query, lowerOrdpathBound, upperOrdpathBound);
	}

	/**
	 * Process a raw query. Will be dispatched to a specific process method
	 * 
	 * @param query
	 *            the query to process
	 * @param lowerOrdpathBound
	 *            the lower ordpath bound.
	 * @param upperOrdpathBound
	 *            the upper ordpath bound.
	 * @return the query result
	 */
	private OrderedIterator<NodeIdentification> processQuery(Query query, final Ordpath lowerOrdpathBound,
			final Ordpath upperOrdpathBound) {

		// Recursion applies this check to every nested clause as well, so any boost other than 1.0
		// anywhere fails the whole query.
		if (1.0f != query.getBoost()) {
			throw new PDOMException(CAUSE.LIMITATION,
					"Boost feature is not managed. Query was : " + query.toString());
		}

		if (query instanceof TermQuery || query instanceof WildcardQuery
				|| query instanceof PrefixQuery) {

			return processSimpleQuery(query, lowerOrdpathBound, upperOrdpathBound);

		} else if (query instanceof PhraseQuery) {

			return processPhraseQuery(query, lowerOrdpathBound, upperOrdpathBound);

		} else if (query instanceof BooleanQuery) {

			return processBooleanQuery(query, lowerOrdpathBound, upperOrdpathBound);
		}

		else {
			throw new PDOMException(CAUSE.LIMITATION, "The query type \""
					+ query.getClass().getSimpleName() + "\" is not managed");
		}
	}

	/**
	 * Process a boolean query
	 * 
	 * @param query
	 *            the query to process
	 * @param lowerOrdpathBound
	 *            the lower ordpath bound.
	 * @param upperOrdpathBound
	 *            the upper ordpath bound.
	 * @return the query result
	 */
	private OrderedIterator<NodeIdentification> processBooleanQuery(Query query, final Ordpath lowerOrdpathBound,
			final Ordpath upperOrdpathBound) {

		BooleanClause[] clauses = ((BooleanQuery) query).getClauses();

		List<OrderedIterator<NodeIdentification>> subQueriesResults = new ArrayList<OrderedIterator<NodeIdentification>>();

		// Do the required steps to check if the query is safe
		boolean hasConstrainedClauses = false;
		boolean hasOptionalClauses = false;

		// All sub-queries are built before the ambiguity check, so an unsupported nested clause is
		// reported first.
		for (int i = 0; i < clauses.length; i++) {
			BooleanClause clause = clauses[i];
			hasConstrainedClauses =
					hasConstrainedClauses || clause.isRequired() || clause.isProhibited();
			hasOptionalClauses = hasOptionalClauses || !(clause.isRequired() || clause.isProhibited());

			subQueriesResults.add(processQuery(clause.getQuery(), lowerOrdpathBound, upperOrdpathBound));

		}// end bound and process loop

		// Check if query is too complicated
		if (hasConstrainedClauses && hasOptionalClauses && clauses.length > 2) {
			throw new PDOMException(
					CAUSE.LIMITATION,
					"The query \""
							+ query.toString()
							+ "\" is ambiguous, please use parenthesis when combining NOT, AND and OR operators.");
		}

		// With no clauses the result stays empty.
		OrderedIterator<NodeIdentification> queryResult = XMLQueryHelperImpl.EMPTY_ITERATOR;

		for (int i = 0; i < clauses.length; i++) {

			OrderedIterator<NodeIdentification> currentCriteria = subQueriesResults.get(i);

			BooleanClause clause = clauses[i];

			if (i == 0) {

				// A leading prohibited clause is subtracted from "*" within the ordpath bounds.
				if (clause.isProhibited()) {

					// This case happen only if the first sub query is like
					// "-ipsum" which means search everything without "ipsum" in
					// it
					// So we have to remove all the nodes parsed with the sub
					// query from the comprehensive set of all elements.

					OrderedIterator<NodeIdentification> allNodes = getNodeIdentifications("*", lowerOrdpathBound, upperOrdpathBound);

					queryResult =
							new SortedIterator<NodeIdentification>(new ExclusionIterator(allNodes,
									subQueriesResults.get(i)));

				} else {

					// A first clause seeds the result whether it is required or optional.
					queryResult = currentCriteria;

				}

			} else {

				if (clause.isRequired()) {

					queryResult =
							new SortedIterator<NodeIdentification>(new SelfIterator(queryResult,
									subQueriesResults.get(i)));

				} else if (clause.isProhibited()) {

					queryResult =
							new SortedIterator<NodeIdentification>(new ExclusionIterator(queryResult,
									subQueriesResults.get(i)));

				} else {

					// Optional clauses are merged only when no clause is required or prohibited;
					// after a leading prohibited or required clause they select the nodes.
					if (clauses[0].isProhibited() || clauses[0].isRequired()) {
						queryResult =
								new SortedIterator<NodeIdentification>(new SelfIterator(queryResult,
										subQueriesResults.get(i)));
					} else if (!hasConstrainedClauses) {
						List<OrderedIterator<NodeIdentification>> iters = new ArrayList<OrderedIterator<NodeIdentification>>(2);
						iters.add(queryResult);
						iters.add(subQueriesResults.get(i));
						queryResult = new LazySortedIterator<NodeIdentification>(iters);

					}

				}

			}

		}

		return queryResult;
	}

	/**
	 * Process a phrase query
	 * 
	 * @param query
	 *            the query to process
	 * @param lowerOrdpathBound
	 *            the lower ordpath bound.
	 * @param upperOrdpathBound
	 *            the upper ordpath bound.
	 * @return the query result
	 */
	private OrderedIterator<NodeIdentification> processPhraseQuery(Query query, final Ordpath lowerOrdpathBound,
			final Ordpath upperOrdpathBound) {

		PhraseQuery q = (PhraseQuery) query;

		Term[] terms = q.getTerms();

		// Process each term of the phrase independently
		List<OrderedIterator<NodeIdentification>> preFilters =
				new ArrayList<OrderedIterator<NodeIdentification>>();

		for (int i = 0; i < terms.length; i++) {

			// Each phrase term is analyzed again and must yield at least one token; only the first
			// token is kept.
			TokenStream ts = new StemmableTokenStream(getTextAnalyzer(), terms[i].text(), mIsStemming);
			try {
				// Only the first token of the term is used.
				Token token = ts.next();

				// The term is replaced by its analyzed form. The token comparison further down
				// compares against this form.
				terms[i] = new Term("text", token.termText());

				// Look for the current term
				preFilters.add(processSimpleQuery(new WildcardQuery(terms[i]), lowerOrdpathBound,
						upperOrdpathBound));

			} catch (IOException e) {
				throw new PDOMException(CAUSE.USAGE, "Could not tokenize the value : "
						+ terms[i].text());
			}

		}// end of individual term iteration

		// A phrase needs at least one term.
		OrderedIterator<NodeIdentification> phraseOccurrences = preFilters.get(0);// starting point of
																					// the algorithm.

		// perform a self join on all text nodes that belongs to the nodes
		for (int j = 1; j < preFilters.size(); j++) {

			phraseOccurrences =
					new SortedIterator<NodeIdentification>(new SelfIterator(phraseOccurrences,
							preFilters.get(j)));
		}
		// Nodes containing the phrase
		List<NodeIdentification> result = new ArrayList<NodeIdentification>();

		// For each potential phrase, browse text nodes and look for a position
		// satisfying the proximity range.
		while (phraseOccurrences.hasNext()) {

			// check if phrase is resolved in the current phrase occurrence.
			boolean matchingPhrase = false;

			// remaining slop
			int remainingSlop = q.getSlop();

			// The check runs per candidate, so a non-zero slop only fails once at least one
			// candidate element exists.
			if (0 != remainingSlop) {
				throw new PDOMException(CAUSE.USAGE,
						"Proximity searches are not implemented");
			}

			NodeIdentification currentNode = phraseOccurrences.next();
			// The candidate identifier is read as an element oid. Only its direct text children
			// are concatenated, separated by spaces, so "foo" and "bar" stay two tokens.
			PElementData nodeData =  (PElementData) mIndexStorage.getContext().getDataServer().getData(currentNode.getIdentifier());
			StringBuffer allText = new StringBuffer();
			
			for (int c = 0; c < nodeData.getChildrenCount(); c++) {
				PNodeImpl child = nodeData.getChild(c);
				if (child.getNodeType() == Node.TEXT_NODE) {
					allText.append(child.getNodeValue()).append(' ');
				}
			}//end for all children
			

			// Create a TokenStream
			TokenStream ts = new StemmableTokenStream(getTextAnalyzer(), allText.toString(), mIsStemming);

			// check if terms are stored in ascending order in the element
			// text content.

			// time to slide the word beam to match a phrase in the terms
			// string
			int currentTermIdx = 0;
			boolean startPhrase = false;
			try {
				// Walk thru the tokens
				Token token = ts.next();

				if (token != null) {

					// Scanning stops as soon as the last phrase term is matched after the earlier
					// ones in order.
					while (!matchingPhrase && token != null && remainingSlop >= 0) {

						// Word beam was not started so wait for the first term
						// to match
						// this is not the latest word in the phrase
						if (token.termText().equals(terms[currentTermIdx].text())) {

							if (currentTermIdx == terms.length - 1) {
								// This is the latest word and was found
								matchingPhrase = true;
							} else {
								// Have just found the word equivalent to the
								// first term
								startPhrase = true;
								currentTermIdx++;
							}

						} else if (startPhrase) {

							// term is not equal to the expected one and
							// therefore the remaining slop is
							// decremented.
							remainingSlop--;

							// Phrase does not match, start the match from the
							// beginning of the
							// phrase
							if (remainingSlop < 0) {
								remainingSlop = q.getSlop();
								startPhrase = token.termText().equals(terms[0].text());
								currentTermIdx = startPhrase ? 1 : 0;
							}

						}

						// Get next token
						token = ts.next();

					}// end of current text node iteration
				}

			} catch (IOException e) {
				throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.PERSISTENCY,
										"Could not tokenize the value " + allText.toString());
			}

			if (matchingPhrase) {

				result.add(currentNode);

			}

		}// end while on phrase occurrences iteration

		// The result keeps the order in which the joined candidates were produced.
		return new SortedIterator<NodeIdentification>(result.iterator());
	}// end processPhraseQuery

	/**
	 * Process a simple query
	 * 
	 * @param query
	 *            the query to process
	 * @param lowerOrdpathBound
	 *            the lower ordpath bound.
	 * @param upperOrdpathBound
	 *            the upper ordpath bound.
	 * @return the query result
	 */
	private OrderedIterator<NodeIdentification> processSimpleQuery(Query query, final Ordpath lowerOrdpathBound,
			final Ordpath upperOrdpathBound) {

		String queryTerm = null;
		Pattern searchPattern = null;

		// Extract the pattern to search from the specific query object
		// Can't avoid instanceof because of separate class derivation of Lucene API
		if (query instanceof TermQuery) {
			TermQuery q = (TermQuery) query;
			TokenStream ts = new StemmableTokenStream(getTextAnalyzer(), q.getTerm().text(), mIsStemming);

			try {
				Token token = ts.next();
				// The analyzed token is quoted, so regex metacharacters in it match literally.
				searchPattern = Pattern.compile(Pattern.quote(token.termText()));
			} catch (IOException e) {
				throw new PDOMException(CAUSE.USAGE, "The term " + q.getTerm().text() + " could not be parsed");
			}
		} else if (query instanceof PrefixQuery) {
			PrefixQuery q = (PrefixQuery) query;
			// Prefix and wildcard text is not passed through the analyzer or stemming here.
			queryTerm = q.getPrefix().text();
			// For example, prefix "abc" becomes "abc*" and then the regex \Qabc\EQ.*.
			queryTerm = queryTerm + "*";

			searchPattern = compileWildcardPattern(queryTerm);
		} else {
			// Wildcard case
			WildcardQuery q = (WildcardQuery) query;
			queryTerm = q.getTerm().text();

			searchPattern = compileWildcardPattern(queryTerm);
		}

		// Get the codes of the dictionary tokens matching the pattern
		List<Integer> terms = mIndexStorage.getContext().getFullTextTokensDictionary().getCodes(searchPattern);

		// Process each term independently
		List<OrderedIterator<NodeIdentification>> termsResults =
				new ArrayList<OrderedIterator<NodeIdentification>>(terms.size());

		for (int i = 0; i < terms.size(); i++) {

			// The key range (code, lower) to (code, upper) restricts each token's entries to the
			// ordpath bounds. Each code gives one cursor, and the cursors are merged lazily.
			final FullTextIndexKey lowKey = new FullTextIndexKey(terms.get(i), lowerOrdpathBound);
			final FullTextIndexKey highKey = new FullTextIndexKey(terms.get(i), upperOrdpathBound);

			Cursor cursor = mTextIndexTree.query(new QuickInterval1D(lowKey, highKey));

			termsResults.add(new FullTextIndexNodeIdentificationIterator(cursor));
		}

		return new LazySortedIterator<NodeIdentification>(termsResults);
	}

	/**
	 * Compiles a wildcard term into a pattern: '*' matches any sequence of characters, '?' matches a single
	 * character and every other character is matched literally.
	 */
	private static Pattern compileWildcardPattern(final String wildcardTerm) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < wildcardTerm.length(); i++) {
			char c = wildcardTerm.charAt(i);
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					// Literal runs are quoted so characters such as '.' or '+' in the term are not
					// treated as regex syntax.
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regex.toString());
	}

}
