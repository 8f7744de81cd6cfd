package com.briviza.pdom.index.impl.btree.FTIndex;

import com.briviza.analysis.PdomAnalyzer;
import com.briviza.analysis.StemmableTokenStream;
import com.briviza.pdom.ExceptionSource.CAUSE;
import com.briviza.pdom.FunctionalCause.FUNCTIONAL_CAUSE;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PElementData;
import com.briviza.pdom.data.PElementDataWithId;
import com.briviza.pdom.data.PTextData;
import com.briviza.pdom.ds.ILoadStatus;
import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.ds.MetaDataContainer;
import com.briviza.pdom.ds.Persistent;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.index.TextIndex;
import com.briviza.pdom.index.impl.BTreeConfiguration;
import com.briviza.pdom.index.impl.xxl.BTreeHelper;
import com.briviza.pdom.index.impl.xxl.BTreeStorage;
import com.briviza.pdom.index.impl.xxl.CompressableSingleFileContainer;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.query.XMLQueryHelperImpl;
import com.briviza.pdom.util.LazySortedIterator;
import com.briviza.pdom.util.Ordpath;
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
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;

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
import org.w3c.dom.ls.LSException;

import xxl.core.cursors.Cursor;
import xxl.core.indexStructures.BTree;

/**
 * Full text index implementation based on a btree
 * It relies on a BTree<< <token_code, ordpath> , node_id >>
 * where token_code is an integer. This code is calculated from the token's
 * String value using the context's full text dictionary
 * 
 *
 */
public final class BTreeTextIndex implements TextIndex, Persistent, MetaDataContainer, Synchronizable, ILoadStatus
{
	/**
	 * The B+ Tree Storage file handler
	 */
	private CompressableSingleFileContainer mBTreeFileContainer;

	/**
	 * The B+ Tree Storage
	 */
	private BTreeStorage mTextIndexStorage;
	
	/**
	 * The configuration
	 */
	private final BTreeConfiguration mBTreeConfiguration;
	
	/**
	 * The index storage object
	 */

	private final IndexStorage mIndexStorage;

	/**
	 * The base index path
	 */
	private final String mBasePath;

	/**
	 * Flag that indicates if this relates to a read/write context
	 */
	private final boolean mIsReadWrite;

	
	/**
	 * The status handler which serves to check/set the index status
	 */
	private final StatusHandler mStatusHandler;

	/**
	 * The Query Parser object used to parse the text queries
	 */
	private final QueryParser mQueryParser;
	
	/**
	 * The Query Parser is not thread safe => concurrency has to be managed over the query parsing
	 */
	private ReentrantLock mQueryParserLock = new ReentrantLock();
	
	/**
	 * The metadata input stream still to be loaded, null once the index has been loaded
	 */
	private DataInputStream mBTreeTextIndexMetaDataInputStream;

	/**
	 * The main constructor
	 * No storage is initialized at this stage
	 * 
	 * @param basePath
	 *            the base directory path
	 * @param isReadWrite
	 *            true if this relates to a read/write context
	 * @param handler
	 *            the status handler which serves to check/set the index status
	 * @param storage
	 *            the index storage object
	 */
	public BTreeTextIndex(String basePath, boolean isReadWrite, StatusHandler handler, BTreeConfiguration configuration, IndexStorage storage, DataInputStream dataInputStream)
	{
		mBasePath = basePath;
		mIsReadWrite = isReadWrite;
		mStatusHandler = handler;
		mIndexStorage = storage;
		mQueryParser = new QueryParser("text", getTextAnalyzer());
		// The metadata stream is kept until load(). A null stream is what marks the index as
		// loaded.
		mBTreeTextIndexMetaDataInputStream = dataInputStream;
		mBTreeConfiguration = configuration;
	}

	public OrderedIterator<NodeIdentification> getNodeIdentifications(String queryString) throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException
	{
		return getNodeIdentifications(queryString, Ordpath.getMIN_ORDPATH(), Ordpath.getMAX_ORDPATH());
	}

	public OrderedIterator<NodeIdentification> getNodeIdentifications(TextStep[] querySteps) throws PDOMException
	{
		return getNodeIdentifications(querySteps, Ordpath.getMIN_ORDPATH(), Ordpath.getMAX_ORDPATH());
	}

	/**
	 * {@inheritDoc}
	 */
	public OrderedIterator<NodeIdentification> getNodeIdentifications(TextStep[] querySteps, OrdpathNodeIdentification minimumNodeId, OrdpathNodeIdentification maximumNodeId)
			throws PDOMException
	{
		return getNodeIdentifications(querySteps, minimumNodeId.getOrdpath(), maximumNodeId.getOrdpath());
	}

	private OrderedIterator<NodeIdentification> getNodeIdentifications(TextStep[] querySteps, Ordpath minimumNodeId, Ordpath maximumNodeId) throws PDOMException
	{
		StringBuilder builder = new StringBuilder();
		for (TextStep textStep : querySteps)
		{
			if (textStep.isAStepsList() || textStep.isProhibitedTerm() || textStep.isRequiredTerm())
				throw new PDOMException(CAUSE.LIMITATION, "The method getNodeIdentifications(TextStep[]) only manages OR queries");
			builder.append(textStep.getTerm());
			builder.append(" ");
		}
		return getNodeIdentifications(builder.toString(), minimumNodeId, maximumNodeId);
	}
	
	public void insert(CharBuffer value, long nodeId, byte[] ordpath) throws PDOMException
	{
		insert(value.toString(), nodeId, ordpath);
	}

	
	public void insert(String value, long nodeId, byte[] ordpath) throws PDOMException
	{
		// The index is marked dirty before the tree is touched, so a failure partway through still
		// leaves it flagged dirty until the next flush.
		mStatusHandler.setDirty(this);
		TokenStream tokStream = new StemmableTokenStream(getTextAnalyzer(), value, mIndexStorage.getFTStemming());
		OrdpathNodeIdentification orNodeId = new OrdpathNodeIdentification(nodeId, ordpath);
		try
		{
			Token token = tokStream.next();
			if (token != null)
			{
				while (token != null)
				{
					int code = mIndexStorage.getContext().getFullTextTokensDictionary()
							.insertName(token.termText());
					// Each token yields one entry, keyed by (code, ordpath) and carrying the node
					// identification.
					mTextIndexStorage.getBTree().insert(new FullTextIndexValue(new FullTextIndexKey(code, orNodeId.getOrdpath()),orNodeId));
					token = tokStream.next();
				}
			}
		}
		catch (IOException e)
		{
			throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.PERSISTENCY, "Could not tokenize the value " + value, e);
		}
	}
	
	public void update(long oldNodeId, long nodeId, byte[] ordpath,String oldValue, String value) throws PDOMException
	{
		// Removing before inserting matters when the old and new values share a token under the
		// same key. Inserting first would let the removal delete the fresh entry.
		remove(oldNodeId, oldValue);
		insert(value,nodeId, ordpath);
	}
	
	public void remove(long nodeId, String value) throws PDOMException
	{
		mStatusHandler.setDirty(this);
		PTextData node = (PTextData) mIndexStorage.getContext().getDataServer().getData(nodeId);
		TokenStream tokStream = new StemmableTokenStream(getTextAnalyzer(), value, mIndexStorage.getFTStemming());
		// Entries are keyed by the text node's parent element, both id and ordpath, so removal
		// rebuilds that pair. Insert must have been given the same pair, or the keys will not
		// match.
		long parentId = node.getStructuralInfo().getParentOid();
		PElementDataWithId parent = (PElementDataWithId) mIndexStorage.getContext().getDataServer().getData(parentId);
		OrdpathNodeIdentification orNodeId = new OrdpathNodeIdentification(parentId, parent.getOrdpath());
		try
		{
			Token token = tokStream.next();
			if (null != token)
			{
				while (null != token)
				{
					// Removal only looks codes up. Insert, by contrast, registers new tokens in
					// the dictionary.
					int code = mIndexStorage.getContext().getFullTextTokensDictionary().getCode(token.termText());
					mTextIndexStorage.getBTree().remove(new FullTextIndexValue(new FullTextIndexKey(code, orNodeId.getOrdpath()),orNodeId));
					token = tokStream.next();
				}
			}
		}
		catch (IOException e)
		{
			throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.PERSISTENCY,
					"Could not delete the node " + nodeId + " from the full text index", e);
		}
		
	}	
	
	@Override
	public String getIndexDirectoryPath()
	{
		return mBasePath;
	}
	
	public PdomAnalyzer getTextAnalyzer()
	{
		return mIndexStorage.getContext().getRuntimeConfiguration().getTextAnalyzer();
	}
	
	@Override
	public boolean exists()
	{
		return BTreeHelper.exists(mBasePath, mIndexStorage.getPrefix()+"fulltext-index");
	}
	
	/**
	 * Initializes the B+ Tree Storage
	 * 
	 * @throws PDOMException if an error occurs while initialize the new storages
	 */
	@Override
	public void create() throws PDOMException
	{
		// Creation never overwrites existing index files.
		if (exists())
			throw new PDOMException(CAUSE.USAGE, "The structural index can not be created because of existing files in the " + mBasePath + " base path.");
		initStorages();
		mTextIndexStorage.create();

	}

	@Override
	public void open()
	{
		initStorages();
		mTextIndexStorage.open();
		
	}
	
	@Override
	public void close()
	{
		if (mTextIndexStorage != null)
		{
			mTextIndexStorage.close();
			// Both fields are nulled because initStorages tests only mTextIndexStorage. This way
			// the container and the storage are always rebuilt together.
			mTextIndexStorage =null;
		}

		if (mBTreeFileContainer != null)
		{
			mBTreeFileContainer.close();
			mBTreeFileContainer = null;
		}

	}
	
	@Override
	public boolean delete()
	{
		return BTreeHelper.delete(mBasePath, mIndexStorage.getPrefix()+"fulltext-index");
	}
	
	@Override
	public void flush() throws PDOMException
	{

		// A read-only context has nothing to write, but the index is still marked clean.
		if (mIsReadWrite)
		{
			mTextIndexStorage.flush();
			mBTreeFileContainer.flush();
		}
		// Mark the index as clean
		mStatusHandler.setClean(this);
	}

	public void writeMetaData(DataOutputStream metadataOutput) throws IOException, LSException, ClassCastException, FactoryConfigurationError
	{
		DataOutputStream dStream = new DataOutputStream(metadataOutput);
		// The write order, storage then container, must match the read order in readMetaData.
		mTextIndexStorage.writeMetaData(dStream);
		mBTreeFileContainer.writeMetaData(dStream);
		dStream.flush();
		return;
	}
	
	@Override
	public void readMetaData(DataInputStream metadataInput) throws IOException, FactoryConfigurationError
	{
		initStorages();
		mTextIndexStorage.readMetaData(metadataInput);
		mBTreeFileContainer.readMetaData(metadataInput);
	}

	@Override
	public void setSynchronizationMode(com.briviza.pdom.util.Synchronizable.MODE synchronizationMode)
	{
		// This requires the storages to exist, that is after create, open, readMetaData or load,
		// and before close.
		mTextIndexStorage.setSynchronizationMode(synchronizationMode);
		mBTreeFileContainer.setSynchronizationMode(synchronizationMode);
	}
	
	/**
	 * Init all required storage objects if they are null
	 */
	private void initStorages()
	{
		if (mTextIndexStorage == null)
		{
			// The file path joins the base path, the prefix and "fulltext-index" with no separator
			// added here.
			mBTreeFileContainer = new CompressableSingleFileContainer(mBasePath + mIndexStorage.getPrefix() + "fulltext-index", mIsReadWrite, mIndexStorage.isCompressed(),
					mIndexStorage.getContext().getCompressionLevel());
			mTextIndexStorage = new BTreeStorage(mBTreeFileContainer, new FullTextIndexDescriptor(),mBTreeConfiguration);
		}
	}
	
	public Iterator<NodeIdentification> getNodeIdentifications(String queryString, OrdpathNodeIdentification minimumNodeId, OrdpathNodeIdentification maximumNodeId) throws PDOMException
	{
		return getNodeIdentifications(queryString, minimumNodeId.getOrdpath(), maximumNodeId.getOrdpath() );
	}
	/**
	 * Returns an iterator over the parameters that verify the given query (on the properties defined in this index)
	 * the nodeIds being greater than or equal to the minimum and less than or equal to the maximum
	 * 
	 * @param queryString
	 * @throws PDOMException 
	 */
	private OrderedIterator<NodeIdentification> getNodeIdentifications(String queryString, Ordpath minimumNodeId, Ordpath maximumNodeId) throws PDOMException
	{
		// Manage the match all case : It behaves like a wild card on all the terms
		if (queryString.equals("*"))
		{
			// The match-all case scans the whole tree once and keeps the entries within the ordpath bounds.
			Cursor<FullTextIndexValue> cursor = mTextIndexStorage.getBTree().query();
			List<NodeIdentification> inBounds = new ArrayList<NodeIdentification>();
			while (cursor.hasNext())
			{
				OrdpathNodeIdentification id = cursor.next().getNodeIdentification();
				if (id.getOrdpath().compareTo(minimumNodeId) >= 0 && id.getOrdpath().compareTo(maximumNodeId) <= 0)
					inBounds.add(id);
			}
			return new SortedIterator<NodeIdentification>(inBounds.iterator());
		}

		Query query = null;
		// Only parsing is serialised, because the parser is not thread safe. Evaluating the query
		// runs outside the lock.
		mQueryParserLock.lock();
		try
		{
			query = mQueryParser.parse(queryString);
		}
		catch (ParseException e)
		{
			PDOMException exception = new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.USAGE, FUNCTIONAL_CAUSE.FULL_TEXT, "The query \"" + queryString + "\" is not correct and could not be parsed", e);
			throw exception;
		}
		finally
		{
			mQueryParserLock.unlock();
		}
		return processQuery(query, minimumNodeId, maximumNodeId);
	}

	/** Process the lucene query in a recursive way
	 * 
	 * @param query
	 * @param minimumNodeId 
	 * @param maximumNodeId 
	 * @throws PDOMException
	 */
	private OrderedIterator<NodeIdentification> processQuery(Query query, Ordpath minimumNodeId, Ordpath maximumNodeId) throws PDOMException
	{
		// Only the default boost of 1 is accepted. Any explicit boost is rejected rather than
		// ignored.
		if (1 != query.getBoost())
			throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.LIMITATION, FUNCTIONAL_CAUSE.FULL_TEXT, "Boost feature is not managed. Query was : " + query.toString());

		// Leaf query
		if (query instanceof TermQuery || query instanceof WildcardQuery || query instanceof PrefixQuery)
			return processSimpleQuery(query, minimumNodeId, maximumNodeId);
		else if (query instanceof PhraseQuery)
			return processPhraseQuery(query, minimumNodeId, maximumNodeId);
		else if (query instanceof BooleanQuery)
			return processBooleanQuery(query, minimumNodeId, maximumNodeId);
		// Any other case
		throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.LIMITATION, FUNCTIONAL_CAUSE.FULL_TEXT, "The query type \"" + query.getClass().getSimpleName() + "\" is not managed");
	}

	/**
	 * Process boolean queries like t1 AND t2 ...
	 * 
	 * @param query
	 * @param minimumNodeId 
	 * @param maximumNodeId
	 * @throws PDOMException
	 * @throws IndexOutOfBoundsException 
	 * @throws IllegalArgumentException 
	 */
	@SuppressWarnings("unchecked")
	private OrderedIterator<NodeIdentification> processBooleanQuery(Query query, Ordpath minimumNodeId, Ordpath maximumNodeId) throws IllegalArgumentException, IndexOutOfBoundsException, PDOMException
	{
		BooleanClause[] clauses = ((BooleanQuery) query).getClauses();
		// Get all the results at the finest granularity leve
		OrderedIterator<NodeIdentification>[] results = new OrderedIterator[clauses.length];
		
		// The flags are gathered over all clauses before combining, because the combining pass
		// needs to know whether any clause is required or prohibited.
		boolean hasOneOptionalQuery = false;
		boolean hasOneRequiredOrProhibitedQuery = false;
		for (int i = 0; i < clauses.length; i++)
		{
			BooleanClause clause = clauses[i];
			hasOneRequiredOrProhibitedQuery = hasOneRequiredOrProhibitedQuery || clause.isRequired()  || clause.isProhibited();
			hasOneOptionalQuery = hasOneOptionalQuery || (!clause.isRequired() && !clause.isProhibited());
			Query query2 = clause.getQuery();
			results[i] = processQuery(query2,minimumNodeId, maximumNodeId);
		}
		// Optional clauses mixed with required or prohibited ones are rejected beyond two clauses.
		// With exactly two, "a +b" is accepted: a is taken first and then intersected with b, so
		// it acts as a AND b.
		if (hasOneOptionalQuery && hasOneRequiredOrProhibitedQuery && clauses.length>2)
			throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.LIMITATION, FUNCTIONAL_CAUSE.FULL_TEXT, 
					"The query \"" +query.toString()+"\" is ambiguous, please use parenthesis when combining NOT, AND and OR operators.");
		// Now, do a pair wise analysis
		OrderedIterator<NodeIdentification> clauseResult = XMLQueryHelperImpl.EMPTY_ITERATOR;
		for (int i = 0; i < clauses.length; i++)
		{
			OrderedIterator<NodeIdentification> currentResults = results[i];
			BooleanClause clause = clauses[i];
			// First clause
			if (i == 0)
			{
				if (clause.isProhibited())
				{
					// A leading prohibited clause has nothing to subtract from, so its complement
					// is taken against every indexed node. "-a +b" becomes (all minus a)
					// intersected with b.
					OrderedIterator<NodeIdentification> allNodes = getNodeIdentifications("*", minimumNodeId, maximumNodeId);
					//Material complement
					OrderedIterator exclusionIterator = new ExclusionIterator(allNodes, results[i]);
					clauseResult = new SortedIterator<NodeIdentification>(exclusionIterator);
				}
				else
					// Just take the current results
					clauseResult = currentResults;	
			}
			// For all the others, we make an intersection if the occurence is MUST or MUST NOT, 
			// otherwise we take the union
			else
			{
				//The clause has to occur
				if (clause.isRequired())
				{
					OrderedIterator intersectedIterator = new SelfIterator(clauseResult, results[i]);
					clauseResult = new SortedIterator<NodeIdentification>(intersectedIterator);
				}
				//and the clause mustn't occur
				else if (clause.isProhibited())
				{
					OrderedIterator exclusionIterator = new ExclusionIterator(clauseResult, results[i]);
					clauseResult = new SortedIterator<NodeIdentification>(exclusionIterator);
				}
				//or the clause is optional (neither MUST nor MUST NOT)
				else if (clauses[0].isProhibited() || clauses[0].isRequired()) // "-a b", "+a b": the optional clause selects
					clauseResult = new SortedIterator<NodeIdentification>(new SelfIterator(clauseResult, results[i]));
				else // The result is just the union, without repetition
					if (!hasOneRequiredOrProhibitedQuery)
						clauseResult = new LazySortedIterator<NodeIdentification>(clauseResult, results[i]);
			}
		}
		return clauseResult;
	}

	
	/**
	 * Process phrase queries even the ones including a wildcard like "hello" *able
	 * 
	 * @param query
	 * @throws PDOMException
	 */
	private OrderedIterator<NodeIdentification> processPhraseQuery(Query query, Ordpath minimumNodeId, Ordpath maximumNodeId) throws PDOMException
	{

		PhraseQuery pQuery = (PhraseQuery) query;
		Term[] terms = pQuery.getTerms();
		// Get the results at the finest granularity level
		OrderedIterator<NodeIdentification>[] results = new OrderedIterator[terms.length];
		boolean ftStemming = mIndexStorage.getFTStemming();
		for (int i = 0; i < terms.length; i++)
		{
			
			TokenStream tk = new StemmableTokenStream(getTextAnalyzer(), terms[i].text(), ftStemming);
			try
			{
				Token token = tk.next();
				// Use a wildcard query
				terms[i] = new Term("text", token.termText());
				WildcardQuery wQuery = new WildcardQuery(terms[i]);
				// Each phrase term goes through the wildcard path, so a term such as *able inside
				// a phrase still expands to several tokens.
				results[i] = processSimpleQuery(wQuery, minimumNodeId, maximumNodeId);
			}
			catch (IOException e)
			{
				throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.USAGE, FUNCTIONAL_CAUSE.FULL_TEXT, "Could not tokenize the value : " + terms[i].text(), e);

			}
		}
		// Now, do an intersection. As all queries are wildcard queries, all occurences are MUST
		OrderedIterator<NodeIdentification> intersectedResults = results[0];
		for (int i = 1; i < results.length; i++)
			intersectedResults = new SortedIterator<NodeIdentification>(new SelfIterator(intersectedResults, results[i]));
		// Make the final results list so as to be able to keep only the good ones in the end
		List<NodeIdentification> finalResults = new ArrayList<NodeIdentification>();
		while (intersectedResults.hasNext())
		{
			// Only a slop of 0 is accepted.
			int slop = pQuery.getSlop();
			if (slop != 0)
				throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.USAGE, FUNCTIONAL_CAUSE.FULL_TEXT, "Proximity searches are not implemented");
			NodeIdentification identification = intersectedResults.next();
			PElementData parent = (PElementData) mIndexStorage.getContext().getDataServer().getData(identification.getIdentifier());
			StringBuffer textValue = new StringBuffer();
			// Only direct text children are concatenated and re-tokenised, so text inside nested
			// elements never counts toward the phrase.
			for (int i = 0; i < parent.getChildrenCount(); i++)
			{
				PNodeImpl child = parent.getChild(i);
				if (child.getNodeType() == Node.TEXT_NODE)
					textValue.append(child.getNodeValue()).append(' ');
			}
			TokenStream tk = new StemmableTokenStream(getTextAnalyzer(), textValue.toString(), mIndexStorage.getFTStemming());
			boolean inPhrase = false;
			int termsIndex = 0;
			boolean found = false;

			try
			{
				Token token = tk.next();
				if (token != null)
				{
					while (!found && token != null && slop >= 0)
					{
						if (token.termText().equals(terms[termsIndex].text()))
						{
							if (termsIndex == terms.length - 1)
								found = true;
							else
							{
								inPhrase = true;
								termsIndex++;
							}
						}
						else if (inPhrase)
						{
							// A mismatch inside a partial match spends one unit of slop. Once slop
							// goes negative the match restarts from this token with the slop
							// reset.
							if (--slop < 0)
							{
								termsIndex = 0;
								inPhrase = false;
								slop = pQuery.getSlop();
								if (token.termText().equals(terms[0].text()))
								{
									inPhrase = true;
									termsIndex = 1;
								}
							}
						}
						token = tk.next();
					}
				}
			}
			catch (IOException e)
			{
				throw new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.PERSISTENCY, "Could not tokenize the value " + textValue.toString(), e);

			}
			if (found)
				finalResults.add(identification);
		}
		return new SortedIterator<NodeIdentification>(finalResults.iterator());
	}

	/**
	 * Take a lucene query object and return QueryResults
	 * 
	 * @param query
	 * @throws PDOMException
	 */
	private OrderedIterator<NodeIdentification> processSimpleQuery(Query query, Ordpath minimumNodeId, Ordpath maximumNodeId) throws PDOMException
	{
		Pattern regularExpression = null;
		if (query instanceof TermQuery)
		{
			TermQuery termQuery = (TermQuery) query;
			TokenStream tk = new StemmableTokenStream(getTextAnalyzer(), termQuery.getTerm().text(), mIndexStorage.getFTStemming());
			try
			{
				Token token = tk.next();
				// The analysed token is compiled as a regular expression and matched against
				// dictionary entries, so one term may yield several codes.
				regularExpression = Pattern.compile(token.termText());
			}
			catch (IOException e)
			{
				PDOMException exception = new PDOMException(mIndexStorage.getContext().getUri(), CAUSE.USAGE, FUNCTIONAL_CAUSE.FULL_TEXT, "The term " + termQuery.getTerm().text()
						+ " could not be parsed", e);
				throw exception;
			}
		}
		else
		{
			String wildcardPattern = null;
			if (query instanceof PrefixQuery)
			{
				PrefixQuery prefixQuery = (PrefixQuery) query;
				wildcardPattern = prefixQuery.getPrefix().text() + "*";
			}
			else
			{
				WildcardQuery wildcardQuery = (WildcardQuery) query;
				wildcardPattern = wildcardQuery.getTerm().text();
			}
			// Wildcards become regular expression syntax: "hel*o?" turns into "hel.*o.".
			String regex = wildcardPattern.replace("*", ".*");
			regex = regex.replace("?", ".");
			regularExpression = Pattern.compile(regex);
		}
		List<Integer> codes = mIndexStorage.getContext().getFullTextTokensDictionary().getCodes(regularExpression);
		OrderedIterator<NodeIdentification>[] results = new OrderedIterator[codes.size()];

		// Search in the interval which has been given
		BTree tree = mTextIndexStorage.getBTree();

		for (int i = 0; i < codes.size(); i++)
		{
			int code = codes.get(i);
			// Calculate the interval to make the query
			FullTextIndexKey minElement = new FullTextIndexKey(code, minimumNodeId);
			FullTextIndexKey maxElement = new FullTextIndexKey(code, maximumNodeId);
			Cursor<FullTextIndexValue> cursor = tree.query(new QuickInterval1D<FullTextIndexKey>(minElement, maxElement));
			results[i] = new FullTextIndexNodeIdentificationIterator(cursor);
		}
		// There is one cursor per matching code, merged lazily. When no code matches, the array is
		// empty.
		return new LazySortedIterator<NodeIdentification>(results);
	}


	/**
	 * @see com.briviza.pdom.ds.ILoadStatus#hasBeenLoaded()
	 */
	@Override
	public boolean hasBeenLoaded()
	{
		return mBTreeTextIndexMetaDataInputStream == null;
	}

	/** {@inheritDoc}
	 * @throws PDOMException 
	 */
	@Override
	public void load() throws PDOMException
	{
		try
		{
			// Metadata must be read before open(). readMetaData creates the storages, and open()
			// then reuses them instead of building new ones.
			this.readMetaData(mBTreeTextIndexMetaDataInputStream);
			mBTreeTextIndexMetaDataInputStream = null;
			open();
		}
		catch(IOException e)
		{
			throw new PDOMException(CAUSE.PERSISTENCY, "Could not read the TextIndex metadata", e);
		}
	}
}
