package com.briviza.pdom.configuration;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.index.impl.Path;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Index configuration kept in a DOM element and mirrored by compiled rules in mRules and
 * mRulesType. The import methods give "+ae", "-ae", "ua", "la", "uae" and "lae" two patterns each,
 * element pattern first, and give "+e", "-e", "+a" and "-a" one. The two lists therefore differ in
 * length, and any reader must walk mRules with its own cursor.
 */
public final class IndexConfiguration extends
		DomBasedConfiguration implements PropertiesImporter
{
	/** Metadata key. */
	public static final String METADATA_NAME = "metadata";
	/** Root element for the index configuration section */
	public static final String STRUCTURAL_INDEX_NAME = "structural-index";
	/** Root element for the index configuration section. */
	public static final String FULLTEXT_INDEX_NAME = "fulltext-index";
	/** Fulltext dictionary key. */
	public static final String FULLTEXT_DICTIONARY_NAME = "ft-dictionary";
	/** Decorator dictionary key. */
	public static final String DECORATROR_VALUE_DICTIONARY_NAME = "decorator-dictionary";
	/** Namespace names dictionary key. */
	public static final String NS_NAMES_DICTIONARY_NAME = "ns-names-dictionary";
	/** Attribute value dictionary key. */
	public static final String ATTRIBUTE_VALUES_DICTIONARY_NAME = "attribute-values-dictionary";
	/** Paths key. */
	public static final String PATHS_TREE_NAME = "paths-tree";
	/** ID key. */
	public static final String ID_INDEX_NAME = "id";

	/** Importable index configuration properties */
	private static final String[] IMPORTABLE_PROPERTIES = {};
	/** Key of the attribute giving the element to which an attribute rule applies. */
	public static final String ELEMENT_KEY = "element";
	/** Total index key. */
	public static final String TOTAL_INDEX_KEY = "total-index";
	/** Attribute names key. */
	public static final String ATTRIBUTE_NAMES_KEY = "attribute-names";
	/** Element names key. */
	public static final String ELEMENT_NAMES_KEY = "element-names";
	/** Exclusion key. */
	public static final String EXCLUSION_KEY = "exclusion";
	/** Inclusion key. */
	public static final String INCLUSION_KEY = "inclusion";
	/** Name key. */
	public static final String NAME_KEY = "name";
	/** Type key. */
	public static final String TYPE_KEY = "type";
	/** IndexConfiguration compression key. */
	public static final String INDEX_COMPRESSION_KEY = "compression";
	
	/**
	 * Values of the type attribute of an attributes-case block, selecting "ua"/"uae" or "la"/"lae"
	 * rules.
	 */
	public static final String UPPERCASE_VALUES_KEY = "uppercase-values";
	public static final String LOWERCASE_VALUES_KEY = "lowercase-values";
	private static final String ATTRIBUTES_CASE_KEY = "attributes-case";
	
	/** ID indexation key. */
	public static final String ID_INDEX_KEY = "id-index";

	/** List of index pattern rules. The order of applied rules is important since it may influence for example
	 * an exclusion of a tag removed by an expression after a same rule in an inclusion expression. */
	private final List<Pattern> mRules = new ArrayList<Pattern>();

	/** List of rule types. */
	private final List<String> mRulesType = new ArrayList<String>();

	/**
	 * Text of the last export or read. write serializes whatever its own getByteCount call has
	 * just stored here.
	 */
	private String mSerializedString = null;

	/** Just to make things go faster, solved elements are stored in this map */
	private final Map<String, Boolean> mSolvedElementsCache = new HashMap<String, Boolean>();

	/** Just to make things go faster, solved attributes are stored in this map */
	private final Map<String, Boolean> mSolvedAttributesCache = new HashMap<String, Boolean>();

	/** Total indexation. */
	private boolean totalIndexation;

	/** Are totally indexed elements see as case sensitive or not. */
	private boolean totalCaseSensitive = true;


	/** Element name regular expression when an attribute rule is applied to all elements. */
	private static final String ANY_ELEMENT_NAME_REGEXP = ".*";


	/** Separator between keys and values in the string representation. */
	private static final char EQUALS_CHAR = '=';

	/** Character used to separate element names and attribute names  */
	public static final String ELEMENT_ATTRIBUTE_SEPARATOR = "/";


	/** Inclusion rule type : element names. */
	private static final String ELEMENT_INCLUDED = "+e";
	/** Exclusion rule type : element names. */
	private static final String ELEMENT_EXCLUDED = "-e";

	/** Attribute is indexed. */
	private static final String ATTRIBUTE_INCLUDED = "+a";
	/** Attribute is not indexed. */
	private static final String ATTRIBUTE_EXCLUDED = "-a";

	/** Inclusion rule type : Attributes of the included elements (ELEMENT/ATTR_NAME)). */
	private static final String ATTRIBUTE_OF_ELEMENT_INCLUDED = "+ae";
	/** Exclusion rule type : Attributes of the excluded elements (ELEMENT/ATTR_NAME)). */
	private static final String ATTRIBUTE_OF_ELEMENT_EXCLUDED = "-ae";

	/** Attribute rule case type Upper case. */
	private static final String UPCASED_ATTRIBUTE = "ua";
	/** Attribute rule case type Lower case. */
	private static final String LOWCASED_ATTRIBUTE = "la";

	/** Attribute rule case type Upper case. of attribute of element */
	private static final String UPCASED_ATTRIBUTE_OF_ELEMENT = "uae";
	/** Attribute rule case type Lower case. of attribute of element */
	private static final String LOWCASED_ATTRIBUTE_OF_ELEMENT = "lae";




	/** Basic constructor from a given DOM element. */
	IndexConfiguration( final Element indexingRoot){
		super(indexingRoot);
		// Runs after super and after the field initializers, so the rule lists already exist when
		// the defaults are applied.
		DefaultConfigurationFactory.setDefaultValues( this );
	}

	/**
	 * For each rule read from the configuration file, this method compiles a
	 * pattern for the rule and adds it to a list of patterns and a list of
	 * rule types.
	 *
	 * @param rules The list of exclusion/inclusion rules
	 * @param type Rule type : "-e" or "+e"
	 * @param filteredRules Map of exclusion or inclusion already read
	 */
	@SuppressWarnings("unchecked")
	private void importElementRule(List rules, String type, Map filteredRules)
	{
		for (short i=0; i<rules.size(); i++)
		{
			// The whole text of the name element is the regular expression, and rules are tested
			// with matches(), so "para" does not select "para2". A malformed pattern throws
			// PatternSyntaxException out of the import.
			Pattern temp = Pattern.compile(((Element)rules.get(i)).getTextContent());
			
			// filteredRules was built before this call and is not updated here. Two equal names in
			// the same list are therefore both added.
			if (!isRulePresent(temp.pattern(), type, filteredRules))
			{
				 mRulesType.add(type);
				 mRules.add(temp);
			}
		}
	}


	/**
	 * This methos tests if the give rule is already in the list of rules.
	 *
	 * @param rule The new rule
	 * @param ruleType The rule type list on which the new rule is compared
	 * @param filteredRules Map of exclusion or inclusion already read
	 *
	 * @return True if rule is a duplicate, false otherwise
	 */
	private boolean isRulePresent(String rule, String ruleType, Map filteredRules)
	{
		// The map must hold a list for ruleType, which getRulesPatterns provides for all ten
		// types. Rules are compared by their pattern source text.
		List ruleList = (List) filteredRules.get(ruleType);
		return ruleList.contains(rule);
	}





	/**
	 * For each rule read from the configuration file, this method compiles the
	 * element and attribute patterns of the rule and adds them to a list of patterns
	 * and a list of rule types.
	 *
	 * @param ruleNodes The list of attributes case rules
	 * @param type Rule type : "ua" or "la"
	 * @param filteredRules Map of rules already read
	 */
	@SuppressWarnings("unchecked")
	private void importAttributeCaseSensitiveness(List ruleNodes, String type, Map filteredRules)
	{
		String ruleAttr = null;
		String elementName = null;

		for (int i = 0; i< ruleNodes.size(); i++)
		{
			// XML is awfully fastidious when it comes to nodes
			if (((Node) ruleNodes.get(i)).getNodeType() == Node.ELEMENT_NODE)
			{
				ruleAttr = ((Node) ruleNodes.get(i)).getTextContent();

				// if there is an element attribute
				if (isAttributePresent((Element) ruleNodes.get(i), ELEMENT_KEY))
				{
					elementName = ((Element) ruleNodes.get(i)).getAttribute(ELEMENT_KEY);

					if (UPCASED_ATTRIBUTE.equals(type))
					{
						if (!isRulePresent(elementName+ELEMENT_ATTRIBUTE_SEPARATOR+ruleAttr, type, filteredRules))
						{
							 // With an element attribute the stored type becomes "uae" or "lae",
							 // with the element pattern before the attribute pattern.
							 mRulesType.add(UPCASED_ATTRIBUTE_OF_ELEMENT);
							 mRules.add(Pattern.compile(elementName));
							 mRules.add(Pattern.compile(ruleAttr));
						}
					}
					else
					{
						if (!isRulePresent(elementName+ELEMENT_ATTRIBUTE_SEPARATOR+ruleAttr, type, filteredRules))
						{
							 mRulesType.add(LOWCASED_ATTRIBUTE_OF_ELEMENT);
							 mRules.add(Pattern.compile(elementName));
							 mRules.add(Pattern.compile(ruleAttr));
						}
					}
				}
				// no element attribute
				else
				{
					if (!isRulePresent(elementName+ELEMENT_ATTRIBUTE_SEPARATOR+ruleAttr, type, filteredRules))
					{
						 mRulesType.add(type);
						 // Without one, the type stays "ua" or "la" with ".*" as element pattern.
						 // It still owns two patterns and applies to every element.
						 mRules.add(Pattern.compile(ANY_ELEMENT_NAME_REGEXP));
						 mRules.add(Pattern.compile(ruleAttr));
					}
				}
			}
		}

	}



	/**
	 * Process the rules for attributes exclusions. Rules for attribute of elements
	 * are validated and added to the rules patterns. Corresponding rule types are also
	 * added.
	 *
	 * @param ruleNodes List of rules, each rule being a node of the configuration file
	 * @param filteredRules Map of exclusion or inclusion already read
	 */
	@SuppressWarnings("unchecked")
	private void importAttributeExclusions(List ruleNodes, Map filteredRules)
	{
		String ruleAttr = null;


		for (int i = 0; i< ruleNodes.size(); i++)
		{
			// XML is awfully fastidious when it comes to nodes
			if (((Node) ruleNodes.get(i)).getNodeType() == Node.ELEMENT_NODE)
			{

				ruleAttr = ((Element) ruleNodes.get(i)).getTextContent();

				// if there is an element attribute
				if (isAttributePresent((Element) ruleNodes.get(i), ELEMENT_KEY))
				{
					String elementName = ((Element) ruleNodes.get(i)).getAttribute(ELEMENT_KEY);

					if (!isRulePresent(elementName+ELEMENT_ATTRIBUTE_SEPARATOR+ruleAttr, ATTRIBUTE_OF_ELEMENT_EXCLUDED, filteredRules))
					{
						 // A "-ae" rule owns two patterns, element then attribute.
						 mRulesType.add(ATTRIBUTE_OF_ELEMENT_EXCLUDED);
						 mRules.add(Pattern.compile(elementName));
						 mRules.add(Pattern.compile(ruleAttr));
					}

				}
				// no element attribute
				else
				{
					if (!isRulePresent(ruleAttr, ATTRIBUTE_EXCLUDED, filteredRules))
					{
						 // A "-a" rule owns a single attribute pattern.
						 mRulesType.add(ATTRIBUTE_EXCLUDED);
						 mRules.add(Pattern.compile(ruleAttr));
					}
				}
			}
		}
	}



	/**
	 * For each rule read from the configuration file, this method compiles a
	 * pattern for the rule and adds it to a list of patterns and a list of
	 * rule types.
	 *
	 * @param ruleNodes The list of attribute inclusion rules
	 * @param filteredRules Map of exclusion or inclusion already read
	 */
	@SuppressWarnings("unchecked")
	private void importAttributeInclusion(List ruleNodes, Map filteredRules)
	{
		String ruleAttr = null;



		for (int i = 0; i< ruleNodes.size(); i++)
		{

			ruleAttr = ((Element) ruleNodes.get(i)).getTextContent();

			// if there is an element attribute
			if (isAttributePresent((Element) ruleNodes.get(i), ELEMENT_KEY))
			{
				String elementName = ((Element) ruleNodes.get(i)).getAttribute(ELEMENT_KEY);

				if (!isRulePresent(elementName+ELEMENT_ATTRIBUTE_SEPARATOR+ruleAttr, ATTRIBUTE_OF_ELEMENT_INCLUDED, filteredRules))
				{
					 mRulesType.add(ATTRIBUTE_OF_ELEMENT_INCLUDED);
					 mRules.add(Pattern.compile(elementName));
					 mRules.add(Pattern.compile(ruleAttr));
				}
			}
			// no element attribute
			else
			{
				if (!isRulePresent(ruleAttr, ATTRIBUTE_INCLUDED, filteredRules))
				{
					 mRulesType.add(ATTRIBUTE_INCLUDED);
					 mRules.add(Pattern.compile(ruleAttr));
				}
			}

		}
	}

	/**
	 * Sets the suffix of the index directory.
	 *
	 * @param suffix The index directory suffix.
	 */
	public void setIndexDirectorySuffix(final String suffix)
	{
		mRootElement.setAttribute("suffix", suffix);
	}

	/** Returns the suffix of the index directory, ".index" when none is set. */
	public String getIndexDirectorySuffix()
	{
		// DOM getAttribute returns an empty string for a missing attribute. An empty suffix
		// therefore cannot be stored and reads back as ".index".
		if (mRootElement.getAttribute("suffix").length() == 0)
			return ".index";
		else
			return mRootElement.getAttribute("suffix");
	}

	/**
	 * Tells if a the index configuration is "whole document indexation".
	 *
	 * @return true for whole document indexation, else false.
	 */
	public boolean getTotalIndexation(){ return totalIndexation; }
	/**
	 * Set the "whole document indexation" configuration .
	 *
	 * @param mode true for whole document indexation, else false.
	 */
	void setTotalIndexation(boolean mode){
		// Kept both in the field, which the indexing tests read, and in the DOM element.
		totalIndexation = mode;
		mRootElement.setAttribute(TOTAL_INDEX_KEY,Boolean.toString(mode));
	}
	/** Set the case sensitiveness configuration for totally indexed elements. */
	void setTotalCaseSensitive(boolean caseSensitive){ totalCaseSensitive = caseSensitive; }

	/**
	 * Tells if the configuration is set to perform indexation oh XML ids.
	 *
	 * @return true if xml ids are to be indexed, else false.
	 */
	public boolean getIsIdIndexed(){
		// A missing attribute reads as "" and so as false.
		return Boolean.parseBoolean(mRootElement.getAttribute(ID_INDEX_KEY));
	}

	/**
	 * Set the id indexation configuration.
	 *
	 * @param bool true if xml ids are to be indexed, else false.
	 */
	public void setIsIdIndexed(final boolean bool) {
		mRootElement.setAttribute(ID_INDEX_KEY, Boolean.toString(bool) );
	}





	/**
	 * Tells if a given element is indexed or not thank's to the index configuration.
	 *
	 * @param name : The name of the element to test.
	 * @return true if the element is to be indexed by PDOM.
	 */

	public boolean isElementIndexed(String name){

		if (totalIndexation)
			return true;


		// Tags and attributes are filtered by inclusion/exclusion rules and these rules may be multiple too.
		// The last of these rules matching a tag decides whether it is indexed.


		Object cachedValue = mSolvedElementsCache.get(name);


		// the element has already been solved : return the cached value
		if (null !=  cachedValue)
			return Boolean.TRUE == cachedValue;


		// Only Boolean.TRUE or Boolean.FALSE are ever cached, which is why the identity test above
		// is enough. With no matching rule an element is indexed, so an inclusion rule alone never
		// excludes other elements. The last matching "+e" or "-e" rule wins.
		boolean indexed = true;

		Pattern elementMatcher = null;
		// i is the cursor into mRules and advances apart from k. The extra increment in the "+ae"
		// and "-ae" branches steps over their element pattern, so the common step at the end of
		// the loop lands on the next rule's pattern.
		short i = 0;
		String rule = null;

		int max = mRulesType.size();
		for (short k=0; k< max; k++)
		{
			rule = mRulesType.get(k);
			if (ELEMENT_INCLUDED.equals(rule))
			{
				elementMatcher = mRules.get(i);

				// stream must be indexed
				if (elementMatcher.matcher(name).matches())
					indexed = true;

			}
			else if (ELEMENT_EXCLUDED.equals(rule))
			{
				elementMatcher = mRules.get(i);

				// stream must not be indexed
				if (elementMatcher.matcher(name).matches())
					indexed = false;
			}
			else if (ATTRIBUTE_OF_ELEMENT_INCLUDED.equals(rule))
			{
				// skip the element pattern of the rule
				i++;
			}
			else if (ATTRIBUTE_OF_ELEMENT_EXCLUDED.equals(rule))
			{
				// skip the element pattern of the rule
				i++;
			}
			else if (ATTRIBUTE_INCLUDED.equals(rule))
			{

			}
			else if (ATTRIBUTE_EXCLUDED.equals(rule))
			{

			}
			else if (UPCASED_ATTRIBUTE.equals(rule)
					|| LOWCASED_ATTRIBUTE.equals(rule)
					|| LOWCASED_ATTRIBUTE_OF_ELEMENT.equals(rule)
					|| UPCASED_ATTRIBUTE_OF_ELEMENT.equals(rule))
			{
				// skip the element pattern of the rule
				i++;

			}
			else
				// Unidentified index configuration rule
				throw new PDOMException(
						ExceptionSource.CAUSE.PERSISTENCY,
						"Unknown rule type (" + rule + ")");
			i = (short) (i + 1);
		}


		// put the result into the cache
		if (indexed)
			mSolvedElementsCache.put(name, Boolean.TRUE);
		else
			mSolvedElementsCache.put(name, Boolean.FALSE);
		

		return indexed;
	}

	/** Makes the value case translation according to attribute name and the element to which it belongs.*/
	public String applyCase(String attrName, String value, String element)
	{
		return setCase(value, getAttributeCase(attrName, element));
	}

	/** Makes the value case translation given a case type. */
	private String setCase(String value, String _case)
	{
		if (null == _case)
			return value;
		else
		{
			// Any non-null case other than "ua" lowercases.
			if (_case.equals(UPCASED_ATTRIBUTE))
				return value.toUpperCase();
			else
				return value.toLowerCase();
		}
	}

	/** Tells if an attribute is case sensitive or not according to its name and the element to which belong. */
	public boolean isCaseSensitiveAttribute(String attrName, String element)
	{
		// An attribute is case sensitive exactly when no case rule matches it.
		return null == this.getAttributeCase(attrName, element);
	}



	/** Returns the matching case of an attribute according to its name and the element to which belong.  */
	public String getAttributeCase(String attrName, String element)
	{
		// this variable stores the type of filter applied to an attribute
		// default : nor uppercase nor lowercase
		String partialResult = null;

		Pattern elementMatcher = null;
		Pattern attributeMatcher = null;
		short i = 0;
		String rule = null;

		int max = mRulesType.size();
		for (short k=0; k< max; k++)
		{
			rule = mRulesType.get(k);
			if (UPCASED_ATTRIBUTE.equals(rule))
			{
				// Each case rule reads the element pattern, then the attribute pattern. The
				// post-increment leaves i on the attribute pattern for the common step below.
				elementMatcher = mRules.get(i++);
				attributeMatcher = mRules.get(i);
				if (elementMatcher.matcher(element).matches() &&
						attributeMatcher.matcher(attrName).matches())
					partialResult = UPCASED_ATTRIBUTE;
			}
			else if (LOWCASED_ATTRIBUTE.equals(rule))
			{
				elementMatcher = mRules.get(i++);
				attributeMatcher = mRules.get(i);
				if (elementMatcher.matcher(element).matches() &&
						attributeMatcher.matcher(attrName).matches())
					partialResult = LOWCASED_ATTRIBUTE;
			}
			else if (ATTRIBUTE_OF_ELEMENT_INCLUDED.equals(rule)
					|| ATTRIBUTE_OF_ELEMENT_EXCLUDED.equals(rule))
			{
				// skip the element pattern of the rule
				i++;
			}
			else if (UPCASED_ATTRIBUTE_OF_ELEMENT.equals(rule))
			{
				// The element-specific types fold into "ua" and "la", so setCase only ever
				// receives "ua", "la" or null.
				elementMatcher = mRules.get(i++);
				attributeMatcher = mRules.get(i);
				if (elementMatcher.matcher(element).matches() &&
						attributeMatcher.matcher(attrName).matches())
					partialResult = UPCASED_ATTRIBUTE;
			}
			else if (LOWCASED_ATTRIBUTE_OF_ELEMENT.equals(rule))
			{
				elementMatcher = mRules.get(i++);
				attributeMatcher = mRules.get(i);
				if (elementMatcher.matcher(element).matches() &&
						attributeMatcher.matcher(attrName).matches())
					partialResult = LOWCASED_ATTRIBUTE;
			}

			i = (short) (i + 1);
		}
		// The last matching case rule wins. null means values keep their case.
		return partialResult;
	}



	/**
	 * Tells if a given attribute is indexed or not thank's to the index configuration.
	 *
	 * @param name : The name of the attribute to test.
	 * @param element : The element to which the attribute belongs.
	 * @return true if the attribute is to be indexed by PDOM.
	 */

	public boolean isAttributeIndexed(String name, String element) throws ConfigurationException
	{

		if (totalIndexation)
			return true;


		// Tags and attributes are filtered by inclusion/exclusion rules and these rules may be multiple too.
		// The last of these rules matching an attribute or its element decides whether it is indexed.



		StringBuffer buf = new StringBuffer(element);
		// The cache key joins element and attribute, so element "para" with attribute "id" gives
		// "para/id".
		buf.append(ELEMENT_ATTRIBUTE_SEPARATOR).append(name);

		Object cachedValue = mSolvedAttributesCache.get(buf.toString());


		// the attribute has already been solved : return the cached value
		if (null !=  cachedValue)
			return Boolean.TRUE == cachedValue;


		// Element rules apply here too. An attribute of an element excluded by "-e" stays
		// unindexed unless a later attribute rule includes it, since rules are applied in mRules
		// order and the last match wins. With no match the attribute is indexed.
		boolean indexed = true;

		Pattern elementMatcher = null;
		Pattern attributeMatcher = null;
		short i = 0;

		String rule = null;
		int max = mRulesType.size();
		for (short k=0; k< max; k++)
		{
			rule = mRulesType.get(k);
			if (ATTRIBUTE_OF_ELEMENT_INCLUDED.equals(rule))
			{
				// The element pattern comes first, then the attribute pattern. Both must match the
				// whole name.
				elementMatcher = mRules.get(i++);
				attributeMatcher = mRules.get(i);
				// stream must be indexed
				if (elementMatcher.matcher(element).matches())
					 if (attributeMatcher.matcher(name).matches())
						indexed = true;
			}
			else if (ATTRIBUTE_OF_ELEMENT_EXCLUDED.equals(rule))
			{
				elementMatcher = mRules.get(i++);
				attributeMatcher = mRules.get(i);
				// stream must not be indexed
				if (elementMatcher.matcher(element).matches())
					 if (attributeMatcher.matcher(name).matches())
						indexed = false;
			}
			else if (ATTRIBUTE_INCLUDED.equals(rule))
			{
				// stream must be indexed
				if (mRules.get(i).matcher(name).matches())
					indexed = true;
			}
			else if (ATTRIBUTE_EXCLUDED.equals(rule))
			{
				// stream must not be indexed
				if (mRules.get(i).matcher(name).matches())
					indexed = false;
			}
			else if (ELEMENT_INCLUDED.equals(rule))
			{
				// stream must be indexed
				if (mRules.get(i).matcher(element).matches())
					indexed = true;
			}
			else if (ELEMENT_EXCLUDED.equals(rule))
			{
				// stream must not be indexed
				if (mRules.get(i).matcher(element).matches())
					indexed = false;
			}
			else if (  ATTRIBUTE_INCLUDED.equals(rule)
					|| ATTRIBUTE_EXCLUDED.equals(rule)
					|| UPCASED_ATTRIBUTE.equals(rule)
					|| LOWCASED_ATTRIBUTE.equals(rule)
					|| UPCASED_ATTRIBUTE_OF_ELEMENT.equals(rule)
					|| LOWCASED_ATTRIBUTE_OF_ELEMENT.equals(rule)
					|| ATTRIBUTE_OF_ELEMENT_INCLUDED.equals(rule)
					|| ATTRIBUTE_OF_ELEMENT_EXCLUDED.equals(rule))
			{
				// Case rules own two patterns: skip the element pattern of the rule
				i++;
			}
			else
				// Unidentified index configuration rule
				throw new ConfigurationException("Unknown rule type (" + rule + ")");

			i = (short) (i + 1);
		}


		// put the result into the cache
		if (indexed)
			mSolvedAttributesCache.put(buf.toString(), Boolean.TRUE);
		else
			mSolvedAttributesCache.put(buf.toString(), Boolean.FALSE);

		return indexed;
	}


	/** @see BytePersistable */
	public int getByteCount()
	{
		try {
			// Layout: byte count, total flag, string length, string chars, suffix length, suffix,
			// id flag. A 100-char string with suffix ".index" gives 4 + 1 + 4 + 200 + 2 + 6 + 1 =
			// 218 bytes.
			mSerializedString = exportToString();
			// byte count, total indexation flag, string length, string chars,
			// suffix length, suffix, id indexation flag
			return
					4
				+	1
				+	4
				+	2 * mSerializedString.length()
				+	2
				+   1 * getIndexDirectorySuffix().length()
				+  1;
		} catch (SAXException e) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Could not serialize the index configuration "+this.toString(), e);
		}

	}
	/** @see BytePersistable*/
	public void read(ByteBuffer buf) throws IOException
	{
		// Skips the size int. The fields then follow in the order write puts them.
		readByteCount(buf);

		// Any byte other than 1 reads as false. The flag is set before the import, which turns it
		// off again if the stored text holds an exclusion block.
		setTotalIndexation(1 == buf.get() ? true : false);

		// Rules and caches are emptied because importConfiguration only appends rules, and cached
		// answers belong to the old rule set.
		mRules.clear();
		mRulesType.clear();
		mSolvedAttributesCache.clear();
		mSolvedElementsCache.clear();


		int length = buf.getInt();
		// slice starts at the current position and does not move buf. The limit is therefore
		// relative to the string, and the position is advanced by hand afterwards.
		ByteBuffer b = buf.slice();
		b.limit(length);
		// Two bytes per char, so a length of 200 yields 100 characters.
		mSerializedString = b.asCharBuffer().toString();
		buf.position(buf.position() + length);


		try {
			DocumentBuilder builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
			importConfiguration(builder.parse(new InputSource(new StringReader(mSerializedString))).getDocumentElement());
		} catch (ParserConfigurationException e) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
					"Could not parse the serialized configuration string : "+mSerializedString, e);
		} catch (SAXException e) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY,
					"Could not parse the serialized configuration string : "+mSerializedString, e);
		} catch (ConfigurationException e) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "Error in the stored configuration : "+mSerializedString,e);
		}


		// The suffix and id flag are read after the import, so these binary fields override the
		// suffix and id-index attributes carried in the string.
		byte[] data;
		// The length is a signed short, as write puts it.
		data = new byte[buf.getShort()];
		buf.get(data);
		setIndexDirectorySuffix(new String(data,"UTF-8"));


		setIsIdIndexed( buf.get() == 1 ? true : false );
	}
	/** @see BytePersistable*/
	public int readByteCount(ByteBuffer buf)
	{
		return buf.getInt();
	}
	/** @see BytePersistable*/
	public void write(ByteBuffer buf) throws UnsupportedEncodingException
	{
		// This must come first. getByteCount re-exports the configuration into mSerializedString,
		// which the lines below copy. The leading int is the size of the whole record, itself
		// included.
		buf.putInt(this.getByteCount());
		if(totalIndexation)
			buf.put((byte) 1 );
		else
			buf.put((byte) 0 );

		// Characters go in as two bytes each through a char view. The view keeps its own position,
		// so buf2 stays at position 0 and put(buf2) copies all 2 * length bytes.
		ByteBuffer buf2 = ByteBuffer.allocate(2*mSerializedString.length());
		buf2.asCharBuffer().put(mSerializedString);
		// The length field counts bytes, not chars, and read slices exactly this many.
		buf.putInt(buf2.capacity());
		buf.put(buf2);

		// The suffix length is written as a short counting UTF-8 bytes, then the suffix as UTF-8
		// bytes. read takes the short as a byte count.
		byte[] suffixBytes = getIndexDirectorySuffix().getBytes("UTF-8");
		buf.putShort((short)suffixBytes.length);
		buf.put(suffixBytes);

		if( getIsIdIndexed() )
			buf.put((byte) 1 );
		else
			buf.put((byte) 0 );
	}
	/** @see BytePersistable */
	public void notifyFlushed(){
		//nothing to do here
	}
	/** @see DocumentConfiguration*/
	@Override
	public boolean equals(final Object otherConfiguration)
	{
		boolean result = true;
		IndexConfiguration other = null;

		if (!(otherConfiguration instanceof IndexConfiguration))
			return false;
		other = (IndexConfiguration) otherConfiguration;


		// Compares the total flag, the rule types in order, the suffix and the pattern sources.
		// The id flag and compression are not compared.
		result = result && other.getTotalIndexation() == this.totalIndexation
				&& other.mRulesType.equals(this.mRulesType)
				&& other.getIndexDirectorySuffix().equals(this.getIndexDirectorySuffix())	;
		// Patterns are compared by source text, since Pattern does not override equals. Equal type
		// lists imply equal pattern counts under the import methods, so it2 keeps pace with it1.
		Iterator<Pattern> it1 = mRules.iterator();
		Iterator<Pattern> it2 = other.mRules.iterator();
		while (it1.hasNext() && result)
			result = result && it1.next().pattern().equals(it2.next().pattern());

		return result;
	}


	/**
	 * Returns a readable description of the configuration and its rules.
	 *
	 * @return A string representing the configuration
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("#").append("index").append(":\n");
		
		buf.append(INDEX_COMPRESSION_KEY).append(EQUALS_CHAR).append(this.getIsCompressed()).append("\n");
		buf.append("suffix").append(EQUALS_CHAR).append(this.getIndexDirectorySuffix()).append("\n");

		buf.append(TOTAL_INDEX_KEY).append(EQUALS_CHAR).append(this.totalIndexation).append("\n");

		buf.append(ID_INDEX_KEY).append(EQUALS_CHAR).append(this.getIsIdIndexed());



		short rulesCount = (short) mRulesType.size();
		buf.append("\nrules-count=").append(rulesCount);

		if (rulesCount > 0)
			buf.append("\n");
		// Rules are listed grouped by type in TreeMap key order, not in application order. This
		// text does not show which rule wins.
		Map listedPatterns = this.getRulesPatterns();
		Iterator<String> tit = listedPatterns.keySet().iterator();
		String type = null;
		while (tit.hasNext())
		{
			type = tit.next();
			Iterator<String> pit = ((List)listedPatterns.get(type)).iterator();
			while(pit.hasNext())
			{
				buf.append("rule:").append(type).append(EQUALS_CHAR).append(pit.next()).append("\n");
			}
		}
		return buf.toString();

	}


	/** @see com.briviza.pdom.configuration.PropertiesImporter */
	/**@return an array containing all the keys corresponding to properties accepted
	 * by the importProperties method */
	@Override
	public final String[] getImportableProperties(){ return IMPORTABLE_PROPERTIES; }

	/** @see com.briviza.pdom.configuration.DomBasedConfiguration#importConfiguration(Element)*/
	@Override
	protected void importConfiguration(final Element configBlock) throws ConfigurationException {
		if(isAttributePresent(configBlock, "suffix"))
			setIndexDirectorySuffix(configBlock
					.getAttribute("suffix"));
		if (isAttributePresent(configBlock, ID_INDEX_KEY))
		{
			setIsIdIndexed(Boolean.parseBoolean(configBlock.getAttribute(ID_INDEX_KEY)));
		}
		// Compression must read exactly "true" or "false". Any other text, "TRUE" included, is
		// refused.
		if(isAttributePresent(configBlock, INDEX_COMPRESSION_KEY)){
			String compression_str = configBlock.getAttribute(INDEX_COMPRESSION_KEY);
			if( !Boolean.TRUE.toString().equals(compression_str)
				&& !Boolean.FALSE.toString().equals(compression_str))
			{
				String[] params = new String[]{compression_str};
				String error_string = PDOMException.getLocaleFormatter().format("The_supported_compression_configuration_parameter", params);
				throw new ConfigurationException(error_string);
			}
			else setIsCompressed(Boolean.parseBoolean(compression_str));
		}

		List nodes = getElementChildrenNodes(configBlock);

		for (int i = 0; i< nodes.size(); i++)
		{
			// Rebuilt for each block, so its duplicate check sees the rules of earlier blocks.
			Map tempMap = getRulesPatterns();
			Element temp = (Element) nodes.get(i);


			String nodeName = temp.getNodeName();
			String type = "";

			if (INCLUSION_KEY.equals(nodeName))
			{
				type = temp.getAttribute(TYPE_KEY);

				// Stored in same attribute as inclusions exclusions
				if (ELEMENT_NAMES_KEY.equals(type))
				{
					this.setFilteredElement(temp, nodeName, TYPE_KEY, ELEMENT_NAMES_KEY);
					importElementRule(this.getElementChildrenNodes(temp, NAME_KEY), ELEMENT_INCLUDED, tempMap);

				}
				else if (ATTRIBUTE_NAMES_KEY.equals(type))
				{
					this.setFilteredElement(temp, nodeName, TYPE_KEY, ATTRIBUTE_NAMES_KEY);
					importAttributeInclusion(this.getElementChildrenNodes(temp, NAME_KEY), tempMap);
				}

				else
					throw new ConfigurationException("Unknown inclusion rule type : "+type);

			}

			else if (EXCLUSION_KEY.equals(nodeName))
			{
				// Only an exclusion block turns total indexation off here. An inclusion block
				// leaves it as it was.
				this.setTotalIndexation(false);
				type = temp.getAttribute(TYPE_KEY);


				// Stored in same attribute as inclusions exclusions
				if (ELEMENT_NAMES_KEY.equals(type))
				{
					this.setFilteredElement(temp, nodeName, TYPE_KEY, ELEMENT_NAMES_KEY);
					importElementRule(this.getElementChildrenNodes(temp, NAME_KEY), ELEMENT_EXCLUDED, tempMap);
				}
				else if (ATTRIBUTE_NAMES_KEY.equals(type))
				{
					this.setFilteredElement(temp, nodeName, TYPE_KEY, ATTRIBUTE_NAMES_KEY);
					importAttributeExclusions(this.getElementChildrenNodes(temp, NAME_KEY), tempMap);
				}
				else
					throw new ConfigurationException("Unknown exclusion rule type : "+type);

			}
		}

		// we shall go another loop since attribute rules must be applied at the end in order to
		// match the element inclusion/exlusion rules.
		// think : "include only element ABCD" and "include attribute glou"
		for (int i = 0; i< nodes.size(); i++)
		{
			Map tempMap = getRulesPatterns();
			Element temp = (Element) nodes.get(i);


			String nodeName = temp.getNodeName();
			String type = "";


			if (ATTRIBUTES_CASE_KEY.equals(nodeName))
			{
				type = temp.getAttribute(TYPE_KEY);

				if (UPPERCASE_VALUES_KEY.equals(type))
				{
					this.setFilteredElement(temp, nodeName, TYPE_KEY, UPPERCASE_VALUES_KEY);
					importAttributeCaseSensitiveness(this.getElementChildrenNodes(temp, NAME_KEY), UPCASED_ATTRIBUTE, tempMap);
				}
				else if (LOWERCASE_VALUES_KEY.equals(type))
				{
					this.setFilteredElement(temp, nodeName, TYPE_KEY, LOWERCASE_VALUES_KEY);
					importAttributeCaseSensitiveness(this.getElementChildrenNodes(temp, NAME_KEY), LOWCASED_ATTRIBUTE, tempMap);
				}

				else
					throw new ConfigurationException("Unknown attributes-case rule type : "+type);

			}
		}
	}




	/**
	 * Method which ensure that the configuration contains at most, 1 exclusion or inclusion of the given type.
	 *
	 * @param configBlock the "exclusion" or "inclusion" element to set
	 * @param nodeName "exclusion" or "inclusion" String
	 * @param attributeName The type attribute name
	 * @param attributeValue The type attribute value
	 */
	private final void setFilteredElement(Element configBlock, String nodeName, String attributeName, String attributeValue)
	{
		List nodes = this.getElementChildrenNodes(mRootElement, nodeName, attributeName, attributeValue);

		if (nodes.size() == 0)
		{
			// A deep importNode is needed because configBlock belongs to another document.
			// Appending a foreign node directly fails with a DOM wrong-document error.
			mRootElement.appendChild(mRootElement.getOwnerDocument().importNode(configBlock, true));
		}
		else
		{
			// More than one matching block breaks the one-block-per-type rule and is reported as
			// an ArrayIndexOutOfBoundsException.
			if (nodes.size() > 1)
				throw new ArrayIndexOutOfBoundsException("There should be at most one element with name "+nodeName+", with attribute "+attributeName+" having value "+attributeValue);
			else
			{
				// The new block replaces the stored one whole.
				mRootElement.replaceChild(
						mRootElement.getOwnerDocument().importNode(configBlock, true),
						(Element)nodes.get(0));
			}
		}
	}


	/**
	 * Extract the patterns to a listed :  each type of rule contains a list of patterns (uncompiled rule patterns !)
	 *
	 * */
	@SuppressWarnings("unchecked")
	protected Map getRulesPatterns()
	{
		// All ten types are seeded, so lookups for these types never return null.
		Map res = new TreeMap();
		res.put(ATTRIBUTE_OF_ELEMENT_EXCLUDED, new ArrayList());
		res.put(ATTRIBUTE_OF_ELEMENT_INCLUDED, new ArrayList());
		res.put(ELEMENT_INCLUDED, new ArrayList());
		res.put(ELEMENT_EXCLUDED, new ArrayList());
		res.put(ATTRIBUTE_INCLUDED, new ArrayList());
		res.put(ATTRIBUTE_EXCLUDED, new ArrayList());
		res.put(UPCASED_ATTRIBUTE, new ArrayList());
		res.put(LOWCASED_ATTRIBUTE, new ArrayList());
		res.put(UPCASED_ATTRIBUTE_OF_ELEMENT, new ArrayList());
		res.put(LOWCASED_ATTRIBUTE_OF_ELEMENT, new ArrayList());

		short rulesCount = (short) mRulesType.size();
		String type = null;
		short j = 0;
		String tempPattern = null;
		String tempAttrPattern = null;

		for (short i=0; i<rulesCount; i++)
		{
			type = mRulesType.get(i);
			List forType = (List) res.get(type);



			// Two-pattern types are joined as element/attribute: element pattern "para" and
			// attribute pattern "id" give "para/id". This is the same form the import methods
			// check for duplicates.
			if (ATTRIBUTE_OF_ELEMENT_EXCLUDED.equals(type) || ATTRIBUTE_OF_ELEMENT_INCLUDED.equals(type) ||
					LOWCASED_ATTRIBUTE_OF_ELEMENT.equals(type) || UPCASED_ATTRIBUTE_OF_ELEMENT.equals(type) ||
					LOWCASED_ATTRIBUTE.equals(type) || UPCASED_ATTRIBUTE.equals(type))
			{
				tempPattern = mRules.get(j).pattern();
				j = (short) (j+1);
				tempAttrPattern = mRules.get(j).pattern();

				forType.add(tempPattern+ELEMENT_ATTRIBUTE_SEPARATOR+tempAttrPattern);


			}
			else
			{
				forType.add(mRules.get(j).pattern());
			}

			j = (short) (j+1);
		}

		return res;
	}



	/** Tells if the case of attributes or the elements to which they belong is totally sensitive regarding
	 * matchings. Namely : "div" is totally indexed and does not match with "DIV".
	 */
	public boolean isTotalCaseSensitive(){
		// Held only in the field and never written to the DOM element. Defaults to true.
		return totalCaseSensitive;
	}

	/** Getter for the compression configuration.
	 *
	 * @return true if the indexation process should compress the data it stores, else false (default value).
	 */
	public boolean getIsCompressed(){
		// parseBoolean accepts "true" in any case; anything else is false.
		if ( mRootElement.getAttribute(INDEX_COMPRESSION_KEY).length() == 0 )
			return false;
		else
			return Boolean.parseBoolean(mRootElement.getAttribute(INDEX_COMPRESSION_KEY));
	}

	/** Setter for the compression configuration.
	 *
	 * @param bool true if the indexation process should compress the data it stores, else false.
	 */
	public void setIsCompressed( final boolean bool ){
		mRootElement.setAttribute(INDEX_COMPRESSION_KEY, Boolean.toString(bool));
	}


	// "-a" : exclude (by name) attr from all elt
	/**
	 * Adds an exclusion rule on an attribute by name to the index configuration. An exclusion rule on an attribute by name excludes the given attribute (whatever the element to which it belongs).
	 *
	 * @param attributeName The name of the XML attribute excluded from the index.
	 */

	public void addAttributeExclusion(String attributeName) throws ConfigurationException
	{
		this.addAttributeNSExclusion(ANY_ELEMENT_NAME_REGEXP, attributeName);
	}

	private void addAttributeNSExclusion(final String elementNamespace, final String elementName) throws ConfigurationException
	{

				// construct the namespace + attrname pattern
		String patternName = Path.makeNSNamePattern(elementNamespace, elementName);

		// Every added rule switches total indexation off. Otherwise isElementIndexed and
		// isAttributeIndexed would return true without looking at any rule.
		this.setTotalIndexation(false);

		DocumentBuilder builder = null;
		try {
			builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Parser Configuration Exception  : \n", e);
		}
		// A throwaway document holds the one-rule block. setFilteredElement imports a copy into
		// the root's document.
		Document doc = builder.newDocument();

		Element exclusion = doc.createElement(EXCLUSION_KEY);
		exclusion.setAttribute(TYPE_KEY, ATTRIBUTE_NAMES_KEY);

		Element name = doc.createElement(NAME_KEY);
		name.setTextContent(patternName);

		exclusion.appendChild(name);
		doc.appendChild(exclusion);


		this.setFilteredElement(exclusion, EXCLUSION_KEY, TYPE_KEY, ATTRIBUTE_NAMES_KEY);
		// A fresh rule-pattern map gives the duplicate check every rule added so far.
		importAttributeExclusions(this.getElementChildrenNodes(exclusion, NAME_KEY), this.getRulesPatterns());

	}


	private void addAttributeNSOfElementNSExclusion(final String attributeElementNamespace, final String attributeElementName, final String elementNamespace, final String elementName) throws ConfigurationException
	{

	 // construct the namespace + attrname pattern
		String attributePatternName = Path.makeNSNamePattern(attributeElementNamespace, attributeElementName);
		String elementPatternName = Path.makeNSNamePattern(elementNamespace, elementName);

		this.setTotalIndexation(false);
		DocumentBuilder builder = null;
		try {
			builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Parser Configuration Exception  : \n", e);
		}
		Document doc = builder.newDocument();

		Element exclusion = doc.createElement(EXCLUSION_KEY);
		exclusion.setAttribute(TYPE_KEY, ATTRIBUTE_NAMES_KEY);

		Element name = doc.createElement(NAME_KEY);
		// The element pattern goes in the element attribute, so the import stores a "-ae" rule
		// with the element pattern before the attribute pattern.
		name.setAttribute(ELEMENT_KEY, elementPatternName);
		name.setTextContent(attributePatternName);

		exclusion.appendChild(name);
		doc.appendChild(exclusion);



		this.setFilteredElement(exclusion, EXCLUSION_KEY, TYPE_KEY, ATTRIBUTE_NAMES_KEY);
		importAttributeExclusions(this.getElementChildrenNodes(exclusion, NAME_KEY), this.getRulesPatterns());

	}

	// "-ae" : exclude (by name) attr of elt
	/**
	 * Adds an exclusion rule on attributes of elements to the index configuration. Such a rule excludes the given attribute
	 * when it belongs to the given element only.
	 *
	 * @param attributeName The name of the XML attribute excluded from the index.
	 * @param elementName The name of the XML element to which the attribute belongs (the attribute is not exclude from the index if it belongs to another element).
	 */
	public void addAttributeOfElementExclusion(String attributeName, String elementName) throws ConfigurationException
	{
		// Attribute namespace and name come first, then element namespace and name. ".*" is given
		// for both namespaces.
		this.addAttributeNSOfElementNSExclusion(ANY_ELEMENT_NAME_REGEXP, attributeName, ANY_ELEMENT_NAME_REGEXP, elementName);
	}

	// "-e" : exclude (by name) elt
	/**
	 * Adds an exclusion rule on XML elements to the index configuration. An exclusion rule on an element also excludes any of its attributes.
	 *
	 * @param elementName The name of the XML element excluded from the index.
	 */
	public void addElementExclusion(String elementName) throws ConfigurationException
	{
		this.addElementNSExclusion(ANY_ELEMENT_NAME_REGEXP, elementName);
	}

	private void addElementNSExclusion(final String elementNamespace, final String elementName) throws ConfigurationException
	{

		String patternName = Path.makeNSNamePattern(elementNamespace, elementName);

		this.setTotalIndexation(false);
		DocumentBuilder builder = null;
		try {
			builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Parser Configuration Exception  : \n", e);
		}
		Document doc = builder.newDocument();

		Element exclusion = doc.createElement(EXCLUSION_KEY);
		exclusion.setAttribute(TYPE_KEY, ELEMENT_NAMES_KEY);

		Element name = doc.createElement(NAME_KEY);
		name.setTextContent(patternName);

		exclusion.appendChild(name);
		doc.appendChild(exclusion);


		this.setFilteredElement(exclusion, EXCLUSION_KEY, TYPE_KEY, ELEMENT_NAMES_KEY);

		importElementRule(this.getElementChildrenNodes(exclusion, NAME_KEY), ELEMENT_EXCLUDED, this.getRulesPatterns());
		mSolvedElementsCache.clear();
		mSolvedAttributesCache.clear();
	}


	private void addAttributeNSInclusion(final String attributeNamespace, final String attributeName) throws ConfigurationException
	{

		// construct the namespace + attrname pattern
		String patternName = Path.makeNSNamePattern(attributeNamespace, attributeName);

		// Inclusions switch total indexation off too, unlike inclusion blocks read by
		// importConfiguration.
		this.setTotalIndexation(false);
		DocumentBuilder builder = null;
		try {
			builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Could not create a volatile DocumentBuilder", e);
		}
		Document doc = builder.newDocument();

		Element inclusion = doc.createElement(INCLUSION_KEY);
		inclusion.setAttribute(TYPE_KEY, ATTRIBUTE_NAMES_KEY);

		Element name = doc.createElement(NAME_KEY);
		name.setTextContent(patternName);

		inclusion.appendChild(name);
		doc.appendChild(inclusion);


		this.setFilteredElement(inclusion, INCLUSION_KEY, TYPE_KEY, ATTRIBUTE_NAMES_KEY);

		importAttributeInclusion(this.getElementChildrenNodes(inclusion, NAME_KEY), this.getRulesPatterns());
	}

	// "+a" : include (by name) attr from all elt
	/**
	 * Adds an inclusion rule on attributes to the index configuration. An inclusion rule on an attribute by name includes the given attributes (whatever the element to which it belongs).
	 *
	 * @param attributeName The name of the XML attribute included in the index.
	 */
	public void addAttributeInclusion(String attributeName) throws ConfigurationException
	{
		this.addAttributeNSInclusion(ANY_ELEMENT_NAME_REGEXP, attributeName);
	}



		private void addAttributeNSOfElementNSInclusion(final String attributeElementNamespace, final String attributeElementName, final String elementNamespace, final String elementName) throws ConfigurationException
		{

			// construct the namespace + attrname pattern
			String attributePatternName = Path.makeNSNamePattern(attributeElementNamespace, attributeElementName);
			String elementPatternName = Path.makeNSNamePattern(elementNamespace, elementName);


			this.setTotalIndexation(false);

			DocumentBuilder builder = null;
			try {
				builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new ConfigurationException("Parser Configuration Exception  : \n", e);
			}
			Document doc = builder.newDocument();

			Element inclusion = doc.createElement(INCLUSION_KEY);
			inclusion.setAttribute(TYPE_KEY, ATTRIBUTE_NAMES_KEY);

			Element name = doc.createElement(NAME_KEY);
			name.setAttribute(ELEMENT_KEY, elementPatternName);
			name.setTextContent(attributePatternName);

			inclusion.appendChild(name);
			doc.appendChild(inclusion);


			this.setFilteredElement(inclusion, INCLUSION_KEY, TYPE_KEY, ATTRIBUTE_NAMES_KEY);

			importAttributeInclusion(this.getElementChildrenNodes(inclusion, NAME_KEY), this.getRulesPatterns());
		}
	// "+ae" : include (by name) attr if elt
	/**
	 * Adds an inclusion rule on attributes of elements to the index configuration. Such a rule includes the given attribute
	 * when it belongs to the given element.
	 *
	 * @param attributeName The name of the XML attribute included in the index.
	 * @param elementName The name of the XML element to which the attribute belongs (the attribute is not included in the index if it belongs to another element).
	 */
	public void addAttributeOfElementInclusion(String attributeName, String elementName) throws ConfigurationException
	{
		this.addAttributeNSOfElementNSInclusion(ANY_ELEMENT_NAME_REGEXP, attributeName, ANY_ELEMENT_NAME_REGEXP, elementName);
	}

	// "+e" : include (by name) elt
	/**
	 * Adds an inclusion rule on XML elements to the index configuration. An inclusion rule on an element also includes any of its attributes (whatever the element to which it belongs).
	 *
	 * @param elementName The name of the XML element included in the index.
	 */
	public void addElementInclusion(String elementName) throws ConfigurationException
	{
		this.addElementNSInclusion(ANY_ELEMENT_NAME_REGEXP, elementName);
	}

	private void addElementNSInclusion(final String elementNamespace, final String elementName) throws ConfigurationException
	{
		String patternName = Path.makeNSNamePattern(elementNamespace, elementName);

		this.setTotalIndexation(false);
		DocumentBuilder builder = null;
		try {
			builder = DOM_CONFIGURATION_BUILDER_FACTORY.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException("Parser Configuration Exception  : \n", e);
		}
		Document doc = builder.newDocument();

		Element inclusion = doc.createElement(INCLUSION_KEY);
		inclusion.setAttribute(TYPE_KEY, ELEMENT_NAMES_KEY);

		Element name = doc.createElement(NAME_KEY);
		name.setTextContent(patternName);

		inclusion.appendChild(name);
		doc.appendChild(inclusion);




		this.setFilteredElement(inclusion, INCLUSION_KEY, TYPE_KEY, ELEMENT_NAMES_KEY);

		importElementRule(this.getElementChildrenNodes(inclusion, NAME_KEY), ELEMENT_INCLUDED, this.getRulesPatterns());
	}



}
