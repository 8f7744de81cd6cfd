package com.briviza.pdom.configuration;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Basic configuration for index.
 * <p>
 * In default configuration, no stemming, no case and no diacritics are enabled. The words with size 1 to 999 with
 * combinations of letter and digit are indexed.
 * </p>
 */

public class TextIndexConfiguration extends DomBasedConfiguration implements PropertiesImporter
{
	private static final String CASE_SENSITIVE = "case-sensitive";

	private static final String DIACRITICS_SENSITIVE = "diacritics-sensitive";

	private static final String STEMMING = "stemming";

	private static final String WORD_PATTERN_KEY = "word";

	private static final String WORD_MIN_SIZE_ATTR = "size-min";

	private static final String WORD_MAX_SIZE_ATTR = "size-max";

	private static final String WORD_EXCLUSION_KEY = "exclusion";

	private static final String NAME_KEY = "name";

	private static final String TYPE_KEY = "type";

	private static final String FILE_KEY = "file";

	/**
	 * Available properties keys.
	 */
	static final String[] IMPORTABLE_PROPERTIES = new String[] {
		"language",
		"suffix"
	};

	TextIndexConfiguration(final Element rootElementArg)
	{
		super(rootElementArg);
		// Defaults are applied after the superclass has bound the root element, since they are
		// written into it.
		DefaultConfigurationFactory.setDefaultValues(this);
	}

	// ===================================================================
	// Methods of accessing the attributes
	// ===================================================================

	/**
	 * Provides the language of the index files.
	 * 
	 * @return the language of the index.
	 */
	public String getLanguage()
	{
		return mRootElement.getAttribute("language");
	}

	/**
	 * Defines the language of the index files.
	 * 
	 * @param languageArg
	 *            The chosen language.
	 */
	public void setLanguage(final String languageArg)
	{
		this.mRootElement.setAttribute("language", languageArg);
	}

	/**
	 * Defines the directory extension for the indexes.
	 * 
	 * @param suffixArg
	 *            the directory extension to set.
	 */
	@Deprecated
	public void setIndexDirectorySuffix(final String suffixArg)
	{
		mRootElement.setAttribute("suffix", suffixArg);
	}

	/**
	 * Gives the configured directory extension value.
	 * <p>
	 * Default value is ".index".
	 * </p>
	 * 
	 * @return the directory extension.
	 */
	@Deprecated
	public String getIndexDirectorySuffix()
	{
		// DOM getAttribute returns "" for an absent attribute, so both unset and empty map to
		// ".index".
		return mRootElement.getAttribute("suffix").length() == 0 ? ".index"
			: mRootElement.getAttribute("suffix");
	}

	/**
	 * Defines the minimum size of words to index.
	 * 
	 * @param minArg
	 *            The minimum size of words.
	 */
	public void setWordMinSize(final int minArg)
	{
		// The word element is created on demand, so the size and regex setters may be called in
		// any order.
		if (getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY) == null)
		{
			mRootElement.appendChild(mRootElement.getOwnerDocument().createElement(WORD_PATTERN_KEY));
		}
		getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY).setAttribute(WORD_MIN_SIZE_ATTR, "" + minArg);
	}

	/**
	 * Provides the minimum size of words to index.
	 * <p>
	 * Default value is 1.
	 * </p>
	 * 
	 * @return the min word size.
	 */
	public int getWordMinSize()
	{
		try
		{
			// A missing attribute reads as the empty string, and parseInt rejects it, giving the
			// default.
			return Integer.parseInt(getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY).getAttribute(
				WORD_MIN_SIZE_ATTR));
		}
		catch (final NumberFormatException ex)
		{
			return 1;
		}
	}

	/**
	 * Defines the maximum size of words to index.
	 * 
	 * @param maxArg
	 *            The maximum size of words.
	 */
	public void setWordMaxSize(final int maxArg)
	{
		if (getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY) == null)
		{
			mRootElement.appendChild(mRootElement.getOwnerDocument().createElement(WORD_PATTERN_KEY));
		}
		getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY).setAttribute(WORD_MAX_SIZE_ATTR,
			Integer.toString(maxArg));
	}

	/**
	 * Provides the maximum size of words to index.
	 * <p>
	 * Default value is 999.
	 * </p>
	 * 
	 * @return the max word size.
	 */
	public int getWordMaxSize()
	{
		try
		{
			// Same fallback as the minimum: empty or non-numeric means 999.
			return Integer.parseInt(getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY).getAttribute(
				WORD_MAX_SIZE_ATTR));
		}
		catch (final NumberFormatException ex)
		{
			return 999;
		}
	}

	/**
	 * Defines the regular expression used to detect words.
	 * 
	 * @param regexPatternArg
	 *            The regular expression used to detect words.
	 */
	public void setWordRegex(final String regexPatternArg)
	{
		if (getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY) == null)
		{
			mRootElement.appendChild(mRootElement.getOwnerDocument().createElement(WORD_PATTERN_KEY));
		}
		getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY).setTextContent(regexPatternArg);
	}

	/**
	 * Provides the regular expression used to detect words.
	 * <p>
	 * Default value is "\\p{Alnum}*".
	 * </p>
	 * 
	 * @return the regular expression used to detect words.
	 */
	public String getWordRegex()
	{
		String lResult;
		try
		{
			// With no word element the lookup yields null and the resulting NullPointerException
			// falls back to the default pattern.
			lResult = getFirstElementChildNode(mRootElement, WORD_PATTERN_KEY).getTextContent();
		}
		catch (final NullPointerException ex)
		{
			lResult = "\\p{Alnum}*";
		}
		if (lResult == null)
		{
			lResult = "\\p{Alnum}*";
		}

		return lResult;
	}

	/**
	 * Enables or disables the case sensitiveness of the index.
	 * 
	 * @param caseSensitiveArg
	 *            The lower, upper or mixed case sensitiveness status.
	 */
	public void setCaseSensitiveness(final boolean caseSensitiveArg)
	{
		mRootElement.setAttribute(CASE_SENSITIVE, Boolean.toString(caseSensitiveArg));
	}

	/**
	 * Provides case sensitiveness status configured for the index.
	 * 
	 * @return true if the index is case sensitive.
	 */
	public boolean getCaseSensitiveness()
	{
		// Unset means false. parseBoolean treats anything but a case-insensitive "true" as false.
		return mRootElement.getAttribute(CASE_SENSITIVE).length() == 0 ? false : Boolean.parseBoolean(mRootElement
			.getAttribute(CASE_SENSITIVE));
	}

	/**
	 * Enables or disables the diacritics sensitiveness of the index.
	 * 
	 * @param diacriticsSensitiveArg
	 *            The diacritics sensitiveness status.
	 */
	public void setDiacriticsSensitiveness(final boolean diacriticsSensitiveArg)
	{
		mRootElement.setAttribute(DIACRITICS_SENSITIVE, Boolean.toString(diacriticsSensitiveArg));
	}

	/**
	 * Provides the configured diacritics sensitiveness status of the index.
	 * 
	 * @return the diacritics sensitiveness.
	 */
	public boolean getDiacriticsSensitiveness()
	{
		// Unset means false, as for case sensitiveness.
		return mRootElement.getAttribute(DIACRITICS_SENSITIVE).length() == 0 ? false : Boolean.valueOf(mRootElement
			.getAttribute(DIACRITICS_SENSITIVE));
	}

	/**
	 * Define the index as using stemming.
	 * <p>
	 * The value is stored, but {@link #getStemming()} always reports stemming as disabled.
	 * </p>
	 * 
	 * @param stemmingArg
	 *            the stemming activation status.
	 */
	@Deprecated
	public void setStemming(final boolean stemmingArg)
	{
		mRootElement.setAttribute(STEMMING, Boolean.toString(stemmingArg));
	}

	/**
	 * Tells if the index uses stemming.
	 * <p>
	 * Always returns false.
	 * </p>
	 * 
	 * @return the stemming activation status.
	 */
	public boolean getStemming()
	{
		return false;
	}

	/**
	 * Sets the stop list (blacklisted terms) to be used during indexation.
	 * 
	 * @param stopListArg
	 *            The list of stop list words or files, as a collection of Strings.
	 */
	public void setStopList(final List stopListArg)
	{
		// A single exclusion element is shared by all stop-list entries and created only when
		// absent.
		if (getFirstElementChildNode(mRootElement, WORD_EXCLUSION_KEY) == null)
		{
			final Element lExclusionElement = mRootElement.getOwnerDocument().createElement(WORD_EXCLUSION_KEY);
			mRootElement.appendChild(lExclusionElement);
		}

		// Entries are appended after any existing names, so calling this twice accumulates both
		// lists.
		for (int idx = 0; idx < stopListArg.size(); idx++)
		{
			// Name elements are created without attributes, so generateStopList reads each one
			// back as a literal word rather than a file reference.
			final Element lElement = mRootElement.getOwnerDocument().createElement(NAME_KEY);
			lElement.setTextContent((String) stopListArg.get(idx));
			getFirstElementChildNode(mRootElement, WORD_EXCLUSION_KEY).appendChild(lElement);
		}
	}

	/**
	 * Returns the list the stop words and file names.
	 * 
	 * @return The list of the stop words and file names.
	 * @throws ConfigurationException
	 *             if there is an error with the file names.
	 */
	public List<String> getStopList() throws ConfigurationException
	{
		List<String> lStopList;
		final Element lExclusionNode = getFirstElementChildNode(mRootElement, WORD_EXCLUSION_KEY);
		if (lExclusionNode != null)
		{
			// File-type entries are resolved on every call, so the result follows the current
			// contents of the referenced files.
			lStopList = generateStopList(getElementChildrenNodes(lExclusionNode, NAME_KEY));
		}
		else
		{
			// The returned empty list is immutable.
			lStopList = Collections.emptyList();
		}

		return lStopList;
	}

	// ===================================================================
	// Methods defined by PropertiesImporter
	// ===================================================================
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getImportableProperties()
	{
		return IMPORTABLE_PROPERTIES;
	}

	// ===================================================================
	// Methods overridden from DomBasedConfiguration
	// ===================================================================
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void importConfiguration(final Element xmlConfigArg) throws ConfigurationException
	{
		// Attributes absent from the imported element keep their current value, so defaults
		// survive a partial import.
		if (isAttributePresent(xmlConfigArg, "suffix"))
		{
			setIndexDirectorySuffix(xmlConfigArg.getAttribute("suffix"));
		}

		if (isAttributePresent(xmlConfigArg, "language"))
		{
			setLanguage(xmlConfigArg.getAttribute("language"));
		}

		if (isAttributePresent(xmlConfigArg, CASE_SENSITIVE))
		{
			setCaseSensitiveness(Boolean.parseBoolean(xmlConfigArg.getAttribute(CASE_SENSITIVE)));
		}

		if (isAttributePresent(xmlConfigArg, DIACRITICS_SENSITIVE))
		{
			setDiacriticsSensitiveness(Boolean.parseBoolean(xmlConfigArg.getAttribute(DIACRITICS_SENSITIVE)));
		}

		if (isAttributePresent(xmlConfigArg, STEMMING))
		{
			setStemming(Boolean.parseBoolean(xmlConfigArg.getAttribute(STEMMING)));
		}

		final List listeEnfants = getElementChildrenNodes(xmlConfigArg);

		for (int idxEnfant = 0; idxEnfant < listeEnfants.size(); idxEnfant++)
		{
			final Element child = (Element) listeEnfants.get(idxEnfant);

			final String nomBalise = child.getNodeName();

			// Each imported child replaces the first same-named child with a copy holding only its
			// text content, without its attributes or child elements. The word and exclusion
			// branches below then rebuild those through the setters.
			if (getFirstElementChildNode(mRootElement, nomBalise) != null)
			{
				mRootElement.removeChild(getFirstElementChildNode(mRootElement, nomBalise));
			}
			final Element lElement = mRootElement.getOwnerDocument().createElement(nomBalise);
			lElement.setTextContent(child.getTextContent());
			mRootElement.appendChild(lElement);

			if (WORD_PATTERN_KEY.equals(nomBalise))
			{
				// An imported word element must carry both size-min and size-max as integers,
				// otherwise parseInt throws NumberFormatException out of the import.
				setWordMinSize(Integer.parseInt(child.getAttribute(WORD_MIN_SIZE_ATTR)));
				setWordMaxSize(Integer.parseInt(child.getAttribute(WORD_MAX_SIZE_ATTR)));
				setWordRegex(child.getTextContent());
			}

			if (WORD_EXCLUSION_KEY.equals(nomBalise))
			{
				setStopList(generateStopList(getElementChildrenNodes(child, NAME_KEY)));
			}
		}
	}

	// ===================================================================
	// Serialization methods
	// ===================================================================

	/**
	 * Reads the configuration from the given buffer.
	 * 
	 * @throws UnsupportedEncodingException
	 *             if no UTF-8 encoding exists on the platform. Not expected.
	 */
	public void read(final ByteBuffer buffer) throws UnsupportedEncodingException
	{
		byte[] lBytes;
		short lByteCount;
		final List lStopList = new ArrayList();

		lStopList.clear();

		// The leading int written by write() is consumed and discarded. Every field after it must
		// be read in exactly the order and width that write() uses.
		readByteCount(buffer);
		// The language is stored as exactly two chars, so only a two-char code round-trips.
		setLanguage(new String(new char[] {buffer.getChar(), buffer.getChar()}));

		lByteCount = buffer.getShort();
		lBytes = new byte[lByteCount];
		buffer.get(lBytes);
		setIndexDirectorySuffix(new String(lBytes, "UTF-8"));

		// Any byte other than 1 reads as false.
		setCaseSensitiveness(buffer.get() == 1 ? true : false);
		// write() always stores 0 here because getStemming() always returns false.
		setStemming(buffer.get() == 1 ? true : false);
		setDiacriticsSensitiveness(buffer.get() == 1 ? true : false);

		// Sizes are 16-bit on the wire. write() truncates larger ints with shortValue(), so values
		// above 32767 come back changed.
		setWordMinSize(buffer.getShort());
		setWordMaxSize(buffer.getShort());

		lByteCount = buffer.getShort();
		lBytes = new byte[lByteCount];
		buffer.get(lBytes);
		setWordRegex(new String(lBytes, "UTF-8"));

		lByteCount = buffer.getShort();
		for (short lIndex = 0; lIndex < lByteCount; lIndex++)
		{
			final short lWordLength = buffer.getShort();
			lBytes = new byte[lWordLength];
			buffer.get(lBytes);
			lStopList.add(new String(lBytes, "UTF-8"));
		}
		// An empty serialized list leaves any existing exclusion element untouched. A non-empty
		// one is appended to existing entries by setStopList rather than replacing them.
		if (lStopList.size() > 0)
		{
			setStopList(lStopList);
		}
	}

	/**
	 * Reads the stored byte count from the given buffer.
	 */
	public int readByteCount(final ByteBuffer buffer)
	{
		return buffer.getInt();
	}

	/**
	 * Gives the number of bytes used by the serialized configuration.
	 * <p>
	 * Approximates the number of bytes boundary.
	 * </p>
	 * 
	 * @throws PDOMException
	 *             is thrown on error with stop list (see {@link #getStopList()}).
	 */
	public int getByteCount()
	{
		List lStopList;
		int lStopListSize = 0;

		try
		{
			lStopList = getStopList();
		}
		catch (final ConfigurationException ex)
		{
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not get the stop list", ex);
		}

		for (int lIndex = 0, lSize = lStopList.size(); lIndex < lSize; lIndex++)
		{
			lStopListSize += ((String) lStopList.get(lIndex)).getBytes(Charset.forName("UTF-8")).length;
		}

		/*
		 * 10 for info length (4), language (4) and suffix length (2)
		 *  suffix bytes
		 *  2 for list size
		 *  (word length + 2) for each word
		 *  1 for case sensitive
		 *  1 for stemming
		 *  1 for diacritics sensitive
		 *  2 for size min
		 *  2 for size max
		 *  2 for regex length, plus regex bytes
		 */
		try
		{
			// With the default suffix ".index" (6 bytes), the default regex (10 bytes) and no stop
			// words this gives 10 + 6 + 2 + 0 + 3 + 6 + 10 = 37. The stop words add their
			// UTF-8 byte lengths, as emitted by write().
			return 10 + getIndexDirectorySuffix().getBytes("UTF-8").length + 2 + (2 * lStopList.size()) + (1 * lStopListSize)
				+ 1 + 1 + 1 + 2 + 2 + 2 + getWordRegex().getBytes("UTF-8").length;
		}
		catch (final UnsupportedEncodingException ex)
		{
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not encode the index directory or word regex", ex);
		}
	}

	/**
	 * Writes the configuration into the given buffer.
	 * 
	 * @throws UnsupportedEncodingException
	 *             if no UTF-8 encoding exists on the platform. Not expected.
	 */
	public void write(final ByteBuffer buffer) throws UnsupportedEncodingException
	{
		List lStopList;

		// The count includes its own 4 bytes. The buffer needs at least this much room remaining.
		buffer.putInt(getByteCount());
		// The language must have at least two chars, or charAt throws
		// StringIndexOutOfBoundsException.
		buffer.putChar(this.getLanguage().charAt(0));
		buffer.putChar(this.getLanguage().charAt(1));

		final byte[] lSuffixBytes = getIndexDirectorySuffix().getBytes("UTF-8");
		// Lengths are cast to short, so any string longer than 32767 bytes is written with a wrong
		// length prefix.
		buffer.putShort((short) lSuffixBytes.length);
		buffer.put(lSuffixBytes);

		if (this.getCaseSensitiveness())
		{
			buffer.put((byte) 1);
		}
		else
		{
			buffer.put((byte) 0);
		}

		if (this.getStemming())
		{
			buffer.put((byte) 1);
		}
		else
		{
			buffer.put((byte) 0);
		}

		if (this.getDiacriticsSensitiveness())
		{
			buffer.put((byte) 1);
		}
		else
		{
			buffer.put((byte) 0);
		}

		buffer.putShort(Integer.valueOf(this.getWordMinSize()).shortValue());
		buffer.putShort(Integer.valueOf(this.getWordMaxSize()).shortValue());

		final byte[] lRegexBytes = getWordRegex().getBytes("UTF-8");
		buffer.putShort((short) lRegexBytes.length);
		buffer.put(lRegexBytes);

		try
		{
			// This resolves file entries again, so every referenced stop-list file is reread on
			// each write, as it also is in getByteCount().
			lStopList = getStopList();
		}
		catch (final ConfigurationException ex)
		{
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not get the stop list", ex);
		}

		final short lSize = (short) lStopList.size();

		buffer.putShort(lSize);
		for (short lIndex = 0; lIndex < lSize; lIndex++)
		{
			final String lWord = (String) lStopList.get(lIndex);
			final byte[] lWordBytes = lWord.getBytes("UTF-8");
			buffer.putShort((short) lWordBytes.length);
			buffer.put(lWordBytes);
		}
	}

	/**
	 * Nothing to do on flush.
	 */
	public void notifyFlushed() //NOSONAR : Do nothing
	{
		// ne rien faire
	}

	// ===================================================================
	// Mehods overriding Object
	// ===================================================================

	@Override
	public String toString()
	{
		List ss = null;
		String ls = "";
		try
		{
			ss = this.getStopList();
		}
		catch (final ConfigurationException e)
		{
			// Do nothing
		}
		if (null != ss)
		{
			for (int i = 0; i < ss.size(); i++)
			{
				ls += (i > 0 ? "," : "") + (String) ss.get(i);
			}
		}

		return new StringBuffer("#")
			.append("text-index").append(":\n")
			.append("suffix").append("=").append(this.getIndexDirectorySuffix()).append("\n")
			.append("language").append("=").append(this.getLanguage()).append("\n")
			.append(WORD_MAX_SIZE_ATTR).append("=").append(this.getWordMaxSize()).append("\n")
			.append(WORD_MIN_SIZE_ATTR).append("=").append(this.getWordMinSize()).append("\n")
			.append(WORD_PATTERN_KEY).append("=").append(this.getWordRegex()).append("\n")
			.append(DIACRITICS_SENSITIVE).append("=").append(this.getDiacriticsSensitiveness()).append("\n")
			.append(CASE_SENSITIVE).append("=").append(this.getCaseSensitiveness()).append("\n")
			.append(STEMMING).append("=").append(this.getStemming()).append("\n")
			.append(WORD_EXCLUSION_KEY).append("=").append(ls).append("\n")
			.toString();
	}

	// ===================================================================
	// Méthodes privées
	// ===================================================================

	private List<String> generateStopList(final List exclustionList) throws ConfigurationException
	{
		final List<String> lIndexerExclusionList = new ArrayList<String>();

		for (int ordre = 0; ordre < exclustionList.size(); ordre++)
		{
			final Element child = (Element) exclustionList.get(ordre);

			// Entries without attributes are literal stop words. Entries with attributes
			// contribute only when type is "file", compared case-insensitively, and any other
			// attribute set drops the entry.
			if (child.hasAttributes())
			{
				if (FILE_KEY.equalsIgnoreCase(child.getAttribute(TYPE_KEY)))
				{
					final String lFileName = child.getTextContent();
					try
					{
						// File entries expand to one stop word per line of the named file. A read
						// failure is rethrown as ConfigurationException naming the file.
						lIndexerExclusionList.addAll(loadFile(lFileName));
					}
					catch (final IOException ex)
					{
						throw new ConfigurationException("Error while accessing file " + lFileName, ex);
					}
				}
			}
			else
			{
				lIndexerExclusionList.add(((Element) exclustionList.get(ordre)).getTextContent());
			}
		}

		return lIndexerExclusionList;
	}

	private List<String> loadFile(final String fileNameArg) throws IOException
	{
		final List<String> lResult = new ArrayList<String>();

		FileReader lFileReader = null;
		LineNumberReader lLineNumberReader = null;

		try
		{
			lFileReader = new FileReader(new File(fileNameArg));
			lLineNumberReader = new LineNumberReader(lFileReader);
			String lLine = null;

			while ((lLine = lLineNumberReader.readLine()) != null)
			{
				// Lines are trimmed, and blank lines are kept as empty strings. FileReader decodes
				// with the platform default charset.
				lResult.add(lLine.trim());
			}
		}
		finally
		{
			if (lLineNumberReader != null)
			{
				// Closing the LineNumberReader also closes the wrapped FileReader, so the second
				// close has nothing left to release.
				lLineNumberReader.close();
			}
			if (lFileReader != null)
			{
				lFileReader.close();
			}
		}

		return lResult;
	}
}
