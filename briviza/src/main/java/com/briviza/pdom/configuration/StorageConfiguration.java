/*
 * Holds the settings of one storage (charset, compression level, structural and full-text
 * indexing, nodes per page, language, full-text tokenizing rules and revision definitions) and
 * writes them to and reads them from a binary stream. init sets the defaults, and public setters
 * change single values. The structural index configuration and the revision configuration are
 * created lazily by their getters, so code that goes through those getters never sees null.
 * writeToOutput and readFromInput must stay in step field by field: the full-text block is present
 * only when full-text indexing is on, the structural block only when indexing is on, and a boolean
 * flag marks the revision block. equals and hashCode compare toString text, and getClone
 * deep-copies the mutable parts.
 */
package com.briviza.pdom.configuration;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.addons.revision.RevisionConfiguration;
import com.briviza.pdom.addons.revision.RevisionDefinition;
import com.briviza.pdom.addons.revision.RevisionException;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.indexconfiguration.StructuralIndexConfiguration;
import com.briviza.pdom.repository.IRepositoryPersistency;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class StorageConfiguration implements IStorageConfigurationUpdater, IRepositoryPersistency
{
	private String mCharset;
	private boolean mIsCompressed;
	private com.briviza.pdom.configuration.enums.ECompressionLevel mCompressionLevel;
	private boolean mIsIndexed;
	private boolean mIsFTIndexed;
	private int mNodesPerPage;
	private com.briviza.pdom.configuration.enums.ELanguage mLanguage;
	
	private RevisionConfiguration mRevisionConfiguration;
	
	// fti
	private boolean mFTStemming;
	private int mFTWordMinSize;
	private int mFTWordMaxSize;
	private boolean mFTCaseSensitiveness;
	private boolean mFTDiacriticsSensitiveness;
	/**
	 * Owned by this instance and never replaced except in clones; the setters clear it and refill
	 * it in place.
	 */
	private List<String> mFTStopList = new ArrayList<String>();
	private String mFTTokenizerClassName;
	
	// STR
	private IStructuralIndexConfiguration mIndexConfiguration;
	
	public static final byte SUB_VERSION = 13;
	public static final int BINARY_COMPATIBILTY_FLOOR = 13;
	
	/**
	 * Package-private, so only code in this package creates instances, each starting from the
	 * defaults in init.
	 */
	StorageConfiguration()
	{
		init();
	}
	
	/**
	 * The tokenizer class name and both nested configurations are not set here and stay null until
	 * set or first requested.
	 */
	private final void init()
	{
		mCharset = "UTF-8";
		mIsCompressed = true;
		mCompressionLevel = ConfigurationFactory.COMPRESSION_LEVEL_DEFAULT_VALUE;
		mIsIndexed = true;
		mIsFTIndexed = true;
		mNodesPerPage = 256;
		mLanguage = ConfigurationFactory.LANGUAGE_DEFAULT_VALUE;

		// full-text configuration
		mFTStemming = false;
		mFTWordMinSize = 1;
		mFTWordMaxSize = 20;
		mFTCaseSensitiveness = false;
		mFTDiacriticsSensitiveness = false;
		mFTStopList.clear();
	}

	public void setCharset(String charset)
	{
		mCharset = charset;
	}

	public void setCompressionLevel(ECompressionLevel level)
	{
		mCompressionLevel = level;
	}

	public void setFTIndexed(boolean indexed)
	{
		mIsFTIndexed = indexed;
	}

	public void setIndexed(boolean indexed)
	{
		mIsIndexed = indexed;
	}

	public void setLanguage(ELanguage language)
	{
		mLanguage = language;
	}

	public void setNodesPerPage(int nodesPerPage)
	{
		mNodesPerPage = nodesPerPage;
	}

	public void setFTStemming(boolean stemming)
	{
		mFTStemming = stemming;
	}

	public void setFTWordMinSize(int size)
	{
		mFTWordMinSize = size;
	}

	public void setFTWordMaxSize(int size)
	{
		mFTWordMaxSize = size;
	}

	public void setFTCaseSensitiveness(boolean sensitiveness)
	{
		mFTCaseSensitiveness = sensitiveness;
	}

	public void setFTDiacriticsSensitiveness(boolean sensitiveness)
	{
		mFTDiacriticsSensitiveness = sensitiveness;
	}

	/**
	 * Copies the elements, so later changes to the caller's list do not reach this configuration;
	 * readFromInput relies on this.
	 */
	private final void setFTStopList(List<String> stopList)
	{
		mFTStopList.clear();
		mFTStopList.addAll(stopList);
	}

	/**
	 * Each line ended by \n, \r or \r\n becomes one entry, and empty lines are skipped. The list
	 * is cleared first, so after an IOException it holds only the words read before the failure.
	 * The stream is left open for the caller.
	 */
	public void setFTStopList(InputStream inputStream) throws PDOMException
	{
		mFTStopList.clear();
		
		DataInput dataInput = new DataInputStream(inputStream);
		
		String stopWord;
		try
		{
			// reads the text file, one stop word per non-empty line
			stopWord = dataInput.readLine();
			while (null != stopWord)
			{
				if (0 < stopWord.length()) mFTStopList.add(stopWord);
				stopWord = dataInput.readLine();
			}
		}
		catch (IOException e)
		{
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, e.getMessage(), e);
		}
	}

	/**
	 * Creates the structural index configuration on first use, then lets it parse the stream.
	 */
	public void setSTRExclusions(InputStream inputStream) throws PDOMException
	{
		getIndexConfiguration().setExclusions(inputStream);
	}

	public void setSTRAttributeValueCaseSensitiveness(InputStream inputStream) throws PDOMException
	{
		getIndexConfiguration().setAttributeValueCaseSensitiveness(inputStream);
	}

	public String getCharset()
	{
		return mCharset;
	}

	public ECompressionLevel getCompressionLevel()
	{
		return mCompressionLevel;
	}

	public ELanguage getLanguage()
	{
		return mLanguage;
	}

	public int getNodesPerPage()
	{
		return mNodesPerPage;
	}

	public boolean isCompressed()
	{
		return mIsCompressed;
	}

	public boolean isFTIndexed()
	{
		return mIsFTIndexed;
	}

	public boolean isIndexed()
	{
		return mIsIndexed;
	}

	/**
	 * An identifier is needed as soon as either index is on; for example indexed=false and
	 * full-text indexed=true gives true.
	 */
	public boolean isWithIdentifier()
	{
		return (isIndexed() || isFTIndexed());
	}

	public boolean getFTStemming()
	{
		return mFTStemming;
	}

	public int getFTWordMinSize()
	{
		return mFTWordMinSize;
	}

	public int getFTWordMaxSize()
	{
		return mFTWordMaxSize;
	}

	public boolean getFTCaseSensitiveness()
	{
		return mFTCaseSensitiveness;
	}

	public boolean getFTDiacriticsSensitiveness()
	{
		return mFTDiacriticsSensitiveness;
	}

	/**
	 * Returns the live list, so changes made through it also change what is serialized and what
	 * equals compares.
	 */
	public List<String> getFTStopList()
	{
		return mFTStopList;
	}

	public IStructuralIndexConfiguration getIndexConfiguration()
	{
		if (null == mIndexConfiguration)
		{
			mIndexConfiguration = new StructuralIndexConfiguration();
		}
		
		return mIndexConfiguration;
	}

	public void addRevisionDefinition(String revisionKey, String startTag, String endTag) throws PDOMException
	{
		getRevisionConfiguration().addRevisionDefinition(revisionKey, startTag, endTag);
	}

	public List<RevisionDefinition> getRevisionDefinitions()
	{
		return getRevisionConfiguration().getRevisions();
	}
	
	/**
	 * After setRevisionConfiguration(null) the next call builds a fresh empty configuration.
	 */
	public RevisionConfiguration getRevisionConfiguration()
	{
		if (null == mRevisionConfiguration)
		{
			mRevisionConfiguration = new RevisionConfiguration();
		}
		
		return mRevisionConfiguration;
	}

	public void setRevisionConfiguration(RevisionConfiguration revisionConfiguration)
	{
		mRevisionConfiguration = revisionConfiguration;
	}

	public void setSpecificRevisionsEnabled(boolean enableSpecificRevisions)
	{
		getRevisionConfiguration().setSpecificRevisionsEnabled(enableSpecificRevisions);
	}

	public boolean isSpecificRevisionsEnabled()
	{
		return getRevisionConfiguration().isSpecificRevisionsEnabled();
	}

	@Override
	public String toString()
	{
		// Each setting goes on its own line. Stop words follow "stop-list=" directly, one per
		// line. The structural index settings are not included. Through getRevisionDefinitions
		// this also creates the revision configuration if it is absent.
		StringBuilder res = new StringBuilder();
		res.append("StorageConfiguration :").append("\n");
		res.append("charset=").append(getCharset()).append("\n");
		res.append("compression=").append(isCompressed()).append("\n");
		res.append("compression level=").append(getCompressionLevel()).append("\n");
		res.append("with-identifier=").append(isWithIdentifier()).append("\n");
		res.append("indexed=").append(isIndexed()).append("\n");
		res.append("full-text indexed=").append(isFTIndexed()).append("\n");
		res.append("nodes-per-page=").append(getNodesPerPage()).append("\n");
		res.append("language=").append(getLanguage()).append("\n");

		res.append("Full-text configuration :").append("\n");
		res.append("stemming=").append(getFTStemming()).append("\n");
		res.append("word-min-size=").append(getFTWordMinSize()).append("\n");
		res.append("word-max-size=").append(getFTWordMaxSize()).append("\n");
		res.append("case-sensitiveness=").append(getFTCaseSensitiveness()).append("\n");
		res.append("diacritics-sensitiveness=").append(getFTDiacriticsSensitiveness()).append("\n");
		res.append("stop-list=");
		for (String s : getFTStopList())
		{
			res.append(s).append("\n");
		}
		res.append("tokenizer-classname=").append(getFTTokenizerClassName()).append("\n");
		
		for (RevisionDefinition revisionDefinition : getRevisionDefinitions())
		{
			res.append(revisionDefinition.toString()).append("\n");
		}
		
		return res.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two configurations are equal exactly when their toString texts match, so stop-word order
		// counts and structural index settings are ignored.
		if (obj instanceof StorageConfiguration)
		{
			return toString().equals(obj.toString());
		}
		
		return false;
	}

	@Override
	public int hashCode()
	{
		// Derived from the same text as equals, so equal objects always get equal hash codes.
		return toString().hashCode();
	}

	@Override
	public StorageConfiguration getClone() throws PDOMException
	{
		StorageConfiguration clone = null;
		try
		{
			// Object.clone gives a field-by-field copy; strings and enums stay shared, and the
			// mutable parts are replaced below.
			clone = StorageConfiguration.class.cast(super.clone());
			// The field only ever holds an ArrayList, so this cast holds, and the clone gets its
			// own list.
			clone.mFTStopList = List.class.cast(ArrayList.class.cast(this.mFTStopList).clone());
			// A null nested configuration stays null in the clone, which then creates its own on
			// first use.
			clone.mIndexConfiguration = (mIndexConfiguration != null ? (IStructuralIndexConfiguration) mIndexConfiguration.getClone() : null);
			clone.mRevisionConfiguration = (mRevisionConfiguration != null ? mRevisionConfiguration.getClone() : null);
		}
		catch (CloneNotSupportedException e)
		{
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Cannot clone storage configuration", e);
		}
		
		return clone;
	}

	public final void writeToOutput(DataOutput aOut) throws IOException
	{
		String charset = getCharset();
		// Each name is written as a 16-bit length followed by its UTF-8 bytes; readFromInput reads
		// them back in the same order.
		aOut.writeShort(charset.length());
		aOut.write(charset.getBytes("UTF-8"));
		
		String compressionLevel = getCompressionLevel().toString();
		aOut.writeShort(compressionLevel.length());
		aOut.write(compressionLevel.getBytes("UTF-8"));
		
		// Booleans take one byte, 1 or 0; on reading, any byte other than 1 means false.
		aOut.write((isIndexed() ? 1 : 0)); // STR indexed
		aOut.write((isFTIndexed() ? 1 : 0)); // FTI indexed
		aOut.writeInt(getNodesPerPage());
		
		String language = getLanguage().toString();
		aOut.writeShort(language.length());
		aOut.write(language.getBytes("UTF-8"));
		
		// The reader decides whether to read this block from the flag written just above, so the
		// block must be skipped when the flag is 0.
		if (isFTIndexed())
		{
			aOut.write((getFTStemming() ? 1 : 0));
			aOut.writeInt(getFTWordMinSize());
			aOut.writeInt(getFTWordMaxSize());
			aOut.write((getFTCaseSensitiveness() ? 1 : 0));
			aOut.write((getFTDiacriticsSensitiveness() ? 1 : 0));
			List<String> stopList = getFTStopList(); 
			// readShort sign-extends, so counts and lengths must stay at or below 32767 to read
			// back as written; for example 3 stop words are written as 0x0003.
			aOut.writeShort(stopList.size()); // number of stop words
			for (String stopWord : stopList)
			{
				// the length is the encoded byte count, as expected by readFromInput
				byte[] stopWordBytes = stopWord.getBytes("UTF-8");
				aOut.writeShort(stopWordBytes.length);
				aOut.write(stopWordBytes);
			}

			String tokenizerClassName = getFTTokenizerClassName();
			if (tokenizerClassName != null)
			{
				byte[] tokenizerClassNameBytes = tokenizerClassName.getBytes("UTF-8");
				aOut.writeShort(tokenizerClassNameBytes.length);
				aOut.write(tokenizerClassNameBytes);
			}
			else
			{
				// A zero length marks a missing name; readFromInput then leaves the tokenizer
				// class name unchanged.
				aOut.writeShort(0); // empty
			}
		}
		
		if (isIndexed())
		{
			getIndexConfiguration().writeToOutput(aOut);
		}
		
		// This tests the field, not the getter, so a revision configuration created on demand (for
		// example by toString) also makes the block get written.
		if (mRevisionConfiguration != null)
		{
			aOut.writeBoolean(true);
			getRevisionConfiguration().writeToOutput(aOut);
		}
		else
		{
			aOut.writeBoolean(false);
		}
	}

	/**
	 * Fields absent from the stream, such as the full-text settings when full-text indexing is
	 * off, keep their current values, including the defaults.
	 */
	public final void readFromInput(DataInput aIn) throws IOException
	{
		// reads charset name
		int charsetLength = aIn.readShort();
		byte[] charset = new byte[charsetLength];
		aIn.readFully(charset);
		setCharset(new String(charset, "UTF-8"));
		
		// reads compression level name
		int compressionLevelLength = aIn.readShort();
		byte[] compressionLevel = new byte[compressionLevelLength];
		aIn.readFully(compressionLevel);
		setCompressionLevel(ECompressionLevel.toEnum(new String(compressionLevel, "UTF-8")));
		
		setIndexed((aIn.readByte() == (byte) 1));
		setFTIndexed((aIn.readByte() == (byte) 1));
		setNodesPerPage(aIn.readInt());
		
		// reads language name
		int languageLength = aIn.readShort();
		byte[] languageName = new byte[languageLength];
		aIn.readFully(languageName);
		setLanguage(ELanguage.toEnum(new String(languageName, "UTF-8")));
		
		// Uses the full-text flag read just above, mirroring the condition in writeToOutput.
		if (isFTIndexed())
		{
			setFTStemming((aIn.readByte() == (byte) 1));
			setFTWordMinSize(aIn.readInt());
			setFTWordMaxSize(aIn.readInt());
			setFTCaseSensitiveness((aIn.readByte() == (byte) 1));
			setFTDiacriticsSensitiveness((aIn.readByte() == (byte) 1));
			
			// The words are collected in a new list first and then copied in, replacing the whole
			// stop list.
			int sizeOfStopList = aIn.readShort();
			List<String> stopList = new ArrayList<String>();
			for (int i = 0; i < sizeOfStopList; i++)
			{
				int stopWordLength = aIn.readShort();
				byte[] stopWord = new byte[stopWordLength]; 
				aIn.readFully(stopWord);
				stopList.add(new String(stopWord, "UTF-8"));
			}
			setFTStopList(stopList);
			
			// tokenizer class name
			int tokenizerClassNameLength = aIn.readShort();
			// A length of zero or less reads no bytes, and the current tokenizer class name stays
			// in place.
			if (tokenizerClassNameLength > 0)
			{
				byte[] tokenizerClassName = new byte[tokenizerClassNameLength];
				aIn.readFully(tokenizerClassName);
				setFTTokenizerClassName(new String(tokenizerClassName, "UTF-8"));
			}
		}
		
		// Lets the structural configuration read its own block, creating that configuration if
		// needed.
		if (isIndexed())
		{
			getIndexConfiguration().readFromInput(aIn);
		}
		
		boolean hasRevisionConfiguration = aIn.readBoolean();
		// When the flag is false, any revision configuration already present is kept unchanged.
		if (hasRevisionConfiguration)
		{
			getRevisionConfiguration().readFromInput(aIn);
		}
	}

	public void setSTRIdIndexed(boolean indexed)
	{
		getIndexConfiguration().setIsIdIndexed(indexed);
	}

	public boolean isSTRIdIndexed()
	{
		return getIndexConfiguration().getIsIdIndexed();
	}

	public int getSTRMaxAttributeValueLength()
	{
		// Returns 0 when structural indexing is off, without creating the index configuration.
		return (isIndexed() ? getIndexConfiguration().getMaxAttributeValueLength() : 0);
	}

	public void setSTRMaxAttributeValueLength(int maxAttributeValueLength)
	{
		getIndexConfiguration().setMaxAttributeValueLength(maxAttributeValueLength);
	}

	public String getFTTokenizerClassName()
	{
		return mFTTokenizerClassName;
	}

	public void setFTTokenizerClassName(String className)
	{
		mFTTokenizerClassName = className;
	}
	
	/**
	 * Delegates to the revision configuration, creating it if absent; any RevisionException from
	 * it passes to the caller.
	 */
	public void revisionEndDocument(String origin) throws RevisionException
	{
		getRevisionConfiguration().endDocument(origin);
	}

	/**
	 * Delegates to the revision configuration, creating it if absent.
	 */
	public void revisionStartDocument()
	{
		getRevisionConfiguration().startDocument();
	}
}
