package com.briviza.pdom.addons.revision;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.impl.PElementImpl;
import com.briviza.pdom.impl.PNodeImpl;
import com.briviza.pdom.repository.IRepositoryPersistency;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds everything PDOM System must know about revision elements defined for decoration.
 * 
 */
public final class RevisionConfiguration implements IRepositoryPersistency
{

	/**********************************************************************************
	 * Persistence
	 **********************************************************************************/

	private static final String REVISIONDEFS = "REVISIONDEFS";
	/**
	 * Definitions are joined with this separator on write and split on it on read, so a
	 * definition's text must not contain it. No XML name holds a comma, while many hold a '-'.
	 */
	private static final String REVISIONDEFS_SEPARATOR = ",";

	/**********************************************************************************
	 * Managing additional revision definitions
	 **********************************************************************************/

	private List<RevisionDefinition> revisions = new ArrayList<RevisionDefinition>();

	/**
	 * Adds a revision definition if it is not already registered.
	 * 
	 * @param newRev
	 *            [RevisionDefinition] The revision definition to add
	 */
	public void addRevisionDefinition(RevisionDefinition newRev)
	{
		// Duplicates are judged by RevisionDefinition.equals. Insertion order is kept and decides
		// which definition the lookups below find first.
		if (!revisions.contains(newRev))
			revisions.add(newRev);
	}

	/**
	 * Adds a new REVISION definition for later use.
	 * 
	 * @param revisionKey
	 *            [String] Key for indicating the revision in PDOM
	 * @param start
	 *            [String] Opening element that indicates the starting point of revision
	 * @param end
	 *            [String] Closing element that indicates the ending point of revision.
	 * @throws PDOMException
	 *             If the revision definition cannot be built from the parameters.
	 */
	public void addRevisionDefinition(String revisionKey, String start, String end) throws PDOMException
	{
		addRevisionDefinition(new RevisionDefinition(revisionKey, start, end));
	}

	/**
	 * Tells whether an additional revision matches the key
	 * 
	 * @param key
	 *            [String] The key for the revision in PDOM
	 * @return [boolean] True if the revision exists
	 */
	public boolean isRevisionKey(String key)
	{
		boolean found = false;

		RevisionDefinition revision = null;
		// Stops at the first definition matching the key. An empty list gives false.
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); !found && iterator.hasNext();)
		{
			revision = iterator.next();
			found = revision.equalsRevisionKey(key);
		}
		return found;
	}

	/**
	 * Finds the key according to the element given
	 * 
	 * @param start
	 *            [String] String concerned
	 * @return [String] Returns the key corresponding to the element, null if not found
	 */
	public String getRevisionKey(String start)
	{
		String output = null;

		RevisionDefinition revision = null;
		// Returns the key of the first definition, in insertion order, that yields one for this
		// element, or null.
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); output == null && iterator.hasNext();)
		{
			revision = iterator.next();
			output = revision.getRevisionKey(start);
		}
		return output;
	}

	/**
	 * Allows getting an additional revision matching the key
	 * 
	 * @param key
	 *            [String] The key for the revision in PDOM
	 * @return [RevisionDefinition] The matching revision, null if not found
	 */
	public RevisionDefinition getRevisionDefinitionByKey(String key)
	{
		RevisionDefinition output = null;

		RevisionDefinition revision = null;
		// The first matching definition wins.
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); output == null && iterator.hasNext();)
		{
			revision = iterator.next();
			if (revision.equalsRevisionKey(key))
				output = revision;
		}
		return output;
	}

	/**
	 * Allows getting an additional revision matching the tag
	 * 
	 * @param tag
	 *            [String] A start or an end tag
	 * @return [RevisionDefinition] The matching revision, null if not found
	 */
	public RevisionDefinition getRevisionDefinitionByTag(String tag)
	{
		RevisionDefinition output = null;

		RevisionDefinition revision = null;
		// A tag matches a definition whether it is its start tag or its end tag. The first match
		// wins.
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); output == null && iterator.hasNext();)
		{
			revision = iterator.next();
			if (revision.equalsRevisionStart(tag) || revision.equalsRevisionEnd(tag))
				output = revision;
		}
		return output;
	}

	/**
	 * Compares a [String] with a Revision End tag of an additional revision
	 * 
	 * @param end
	 *            [String] The [String] being compared
	 * @return [boolean] True if same else false
	 */
	public boolean equalsRevisionEnd(String end)
	{
		boolean output = false;

		RevisionDefinition revision = null;
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); !output && iterator.hasNext();)
		{
			revision = iterator.next();
			output = revision.equalsRevisionEnd(end);
		}
		return output;
	}

	/**
	 * Returns the revision start tag for that revision key
	 * 
	 * @param key
	 *            [String] The key matching a revision
	 * @return [String] The Start tag name that corresponds to given key
	 */
	public String getRevisionStartTag(String key)
	{
		String output = null;

		RevisionDefinition revision = null;
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); output == null && iterator.hasNext();)
		{
			revision = iterator.next();
			output = revision.getRevisionStart(key);
		}
		return output;
	}

	/**
	 * Returns all the additional revision definitions registered
	 * 
	 * @return [List] The list of additional revision definitions
	 */
	public List<RevisionDefinition> getRevisions()
	{
		// This is the live list, so changes made by the caller alter this configuration.
		return revisions;
	}

	/**
	 * Tests if the Revision start given is an additional revision start
	 * 
	 * @param start
	 *            [String] The start tag to be tested
	 * @return [boolean] True if the start tag corresponds to an additional revision
	 */
	public boolean equalsRevisionStart(String start)
	{
		boolean output = false;

		RevisionDefinition revision = null;
		for (Iterator<RevisionDefinition> iterator = revisions.iterator(); !output && iterator.hasNext();)
		{
			revision = iterator.next();
			output = revision.equalsRevisionStart(start);
		}
		return output;
	}

	/**********************************************************************************
	 * Managing special revisions generation
	 **********************************************************************************/

	private static RevisionDefinition SPECIAL_REVISION;

	static
	{
		try
		{
			SPECIAL_REVISION = new RevisionDefinition("REV", "REVST", "REVEND");
		}
		catch (PDOMException e)
		{
			// do nothing
		}
	}

	/** Tags that correspond to generic effectivity elements. */
	private static final String[] EFFECTIVITY_TAGS = new String[] { "EFFECT" };

	private byte mFlags;
	/**
	 * Bit 0 of mFlags. Setting or clearing it leaves the other bits as they are.
	 */
	private static final byte SPECIAL_REVISION_MASK = (byte) (1 << 0);

	/**
	 * Build an empty revision configuration
	 */
	public RevisionConfiguration()
	{
		// 14 sets bits 1 to 3 and leaves bit 0 clear, so special revisions start disabled.
		mFlags |= 14;
	}

	/**
	 * Enables or disables the generation of special revisions
	 * 
	 * @param value
	 *            if true, specific revisions will be generated
	 */
	public final void setSpecificRevisionsEnabled(boolean value)
	{
		if (value)
			mFlags |= SPECIAL_REVISION_MASK;
		else
			mFlags &= (~SPECIAL_REVISION_MASK);
	}

	/**
	 * Checks if special revisions are generated
	 * 
	 * @return true if special revisions are enabled
	 */
	public final boolean isSpecificRevisionsEnabled()
	{
		return (mFlags & SPECIAL_REVISION_MASK) == SPECIAL_REVISION_MASK;
	}

	/**
	 * Tests whether the given key corresponds to the special revision one
	 * 
	 * @param key
	 *            [String] The key to be compared
	 * @return [boolean] True if the key corresponds to the special revision key
	 */
	private final boolean isSpecialRevisionKey(String key)
	{
		// key must not be null. It is compared, ignoring case, with the key of the built-in REV
		// definition.
		return key.equalsIgnoreCase(SPECIAL_REVISION.getRevisionKey(SPECIAL_REVISION.getRevisionStart()));
	}

	/**
	 * Testing if the given node is an Effectivity node
	 * 
	 * @param node
	 *            [Node] node being tested
	 * @return [boolean] True if the node is an Effectivity element
	 */
	private static final boolean isEffectivityNode(Node node)
	{
		// The element name is compared with EFFECTIVITY_TAGS, ignoring case.
		return isSpecialRevisionTag(node.getNodeName());
	}

	/**
	 * Testing if the given node is owned by an Effectivity node
	 * 
	 * @param node
	 *            [Node] node being tested
	 * @return [boolean] True if the node is inside an Effectivity element
	 */
	private static final boolean isSubEffectivityNode(Node node)
	{
		Node parent = null;
		boolean result = false;

		// Testing the parent node
		parent = node.getParentNode();
		// Only the direct parent is checked. Deeper descendants of an effectivity element do not
		// count as inside it.
		if (null != parent)
		{
			if (isSpecialRevisionTag(parent.getNodeName()))
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Tells whether the given effectivity node is revised, from the revision couples preceding its last child
	 * 
	 * @param effectivityNode
	 *            [Node] the effectivity node to parse
	 */
	private static final boolean isEffectivityRevised(Node effectivityNode, RevisionDefinition revision)
	{
		boolean isRevised = false;
		NodeList children = null;
		Node lastChild = null;
		int nbRev = 0;

		children = effectivityNode.getChildNodes();
		// With no children this asks for item(-1), which a DOM NodeList answers with null. Nothing
		// is then counted, and the element is not revised.
		lastChild = children.item(children.getLength() - 1);

		// checkSelf is true so that the last child itself can be the end tag of the first couple.
		nbRev = countRevisionCouplesPrecedingNode(lastChild, revision, true);
		// An odd count means revised. One couple before the node means revised; two mean not
		// revised.
		if (nbRev % 2 == 1)
			isRevised = true;
		return isRevised;
	}

	/**
	 * Tells whether the given node is revised, from the revision couples preceding it
	 * 
	 * @param node
	 *            [Node] node to parse
	 */
	private static final boolean isSubEffectivityRevised(Node node, RevisionDefinition revision)
	{
		boolean isRevised = false;

		int nbRev = 0;
		nbRev = countRevisionCouplesPrecedingNode(node, revision, false);
		if (nbRev % 2 == 1)
			isRevised = true;
		return isRevised;
	}

	/**
	 * Counts the number of couples encountered in element included and preceding the given node
	 * 
	 * @param node
	 *            [Node] The node whose preceding elements are being tested
	 * @param revision
	 *            [RevisionDefinition] The revision definition
	 * @param checkSelf
	 *            [boolean] True if the node itself has priority (then no need to try finding preceding node)
	 * @return [int] The number of revision couples contained in element preceding and included in node
	 */
	private static final int countRevisionCouplesPrecedingNode(Node node, RevisionDefinition revision, boolean checkSelf)
	{
		// Walks backwards two elements at a time and counts adjacent couples, a start tag directly
		// before an end tag. It stops at the first pair that is not a couple, or when fewer than
		// two elements remain. With elements S E S E before the node and checkSelf false, the
		// result is 2.
		short result = 0;
		Node currentNode = null;

		boolean skip = checkSelf;
		currentNode = node;

		while (null != currentNode)
		{
			Node last = null;
			// On the first step only, the node itself can serve as the end tag. Otherwise the pair
			// begins with the element before it.
			if ((skip) && (currentNode instanceof PElementImpl))
			{
				last = currentNode;
			}
			else
			{
				// Every node reached must be a PNodeImpl, or the cast fails.
				last = PNodeImpl.class.cast(currentNode).getPreviousElement();
			}

			Node secondToLastNode = null;
			if (null != last)
			{
				secondToLastNode = PNodeImpl.class.cast(last).getPreviousElement();
			}
			// If only one element remains, secondToLastNode is null and the loop ends after this
			// pass.
			if (null != last && null != secondToLastNode)
			{
				if ((revision.equalsRevisionEnd(last.getNodeName())) && (revision.equalsRevisionStart(secondToLastNode.getNodeName())))
				{
					result++;
				}
				else
				{
					break;
				}
			}
			// The next pass continues from the start tag just examined.
			currentNode = secondToLastNode;
			skip = false;
		}
		return result;
	}

	/**
	 * Tests the effectivity of a node with regard to revisions
	 * 
	 * @param key
	 *            [String] Name of the tested key
	 * @param node
	 *            [PNodeImpl] Node to test
	 * @return [boolean] True if the node is concerned by revision, false if not
	 */
	public final boolean checkSpecialRevision(String key, PNodeImpl node)
	{
		boolean isEffectivityNode = false;
		boolean isSubEffectivityNode = false;
		boolean result = false;

		// The result is true only if special revisions are enabled, the key is the special key,
		// and the node is an effectivity element or a direct child of one.
		if (isSpecificRevisionsEnabled())
		{
			// Testing the key
			if (isSpecialRevisionKey(key))
			{
				// Testing the node
				isEffectivityNode = isEffectivityNode(node);
				if (!isEffectivityNode)
				{
					isSubEffectivityNode = isSubEffectivityNode(node);
				}
				if (isEffectivityNode)
				{
					// Counting uses the definition registered under key in this configuration, so
					// it must have been added here.
					result = isEffectivityRevised(node, getRevisionDefinitionByKey(key));
				}
				else if (isSubEffectivityNode)
				{
					result = isSubEffectivityRevised(node, getRevisionDefinitionByKey(key));
				}
			}
		}
		return result;
	}

	/**
	 * Tells whether the name given is among the effectivity tags (case insensitive).
	 * 
	 * @param name
	 *            the element name
	 * @return true if the name is among the effectivity tags
	 */
	private static boolean isSpecialRevisionTag(String name)
	{
		for (String tag : EFFECTIVITY_TAGS)
		{
			if (name.equalsIgnoreCase(tag))
				return true;
		}
		return false;
	}

	/**********************************************************************************
	 * Clonable
	 **********************************************************************************/

	public RevisionConfiguration getClone() throws PDOMException
	{
		RevisionConfiguration configuration = null;

		try
		{
			configuration = RevisionConfiguration.class.cast(super.clone());
			configuration.revisions = List.class.cast(ArrayList.class.cast(revisions).clone());
			return configuration;
		}
		catch (CloneNotSupportedException e)
		{
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Cannot clone revision configuration", e);
		}
	}

	/**********************************************************************************
	 * Persistent
	 **********************************************************************************/

	public final void writeToOutput(DataOutput mOutputStream) throws IOException
	{

		// Used to know how to interpret next entries
		mOutputStream.writeInt(REVISIONDEFS.getBytes("UTF-8").length);
		// The marker is length-prefixed, so "REVISIONDEFS" is written as the int 12 followed by 12
		// bytes. readFromInput checks it before reading anything else.
		mOutputStream.write(REVISIONDEFS.getBytes("UTF-8"));

		// All eight flag bits are written as a single byte and restored as they are.
		mOutputStream.write(mFlags);

		// Used to know how to interpret next entries
		StringBuilder revisionDefs = new StringBuilder();
		boolean first = true;
		for (RevisionDefinition rev : revisions)
		{
			if (!first)
			{
				revisionDefs.append(REVISIONDEFS_SEPARATOR);
			}
			revisionDefs.append(rev.toString());
			first = false;
		}

		// The length counts UTF-8 bytes, not characters. An empty list writes length 0, and
		// reading it back adds nothing.
		mOutputStream.writeInt(revisionDefs.toString().getBytes("UTF-8").length);
		mOutputStream.write(revisionDefs.toString().getBytes("UTF-8"));
	}

	public final void readFromInput(DataInput mInputStream) throws IOException
	{
		// Used to know how to interpret next entries
		byte[] v = new byte[mInputStream.readInt()];
		mInputStream.readFully(v);

		// Security check
		if (!Arrays.equals(REVISIONDEFS.getBytes(), v))
			throw new AssertionError("Revision configuration could not be read properly.");

		// Restores every flag bit, including the special-revision bit, overriding the constructor
		// default.
		mFlags = mInputStream.readByte();

		// Used to know how to interpret next entries
		byte[] w = new byte[mInputStream.readInt()];
		mInputStream.readFully(w);

		// Add all the different revision definitions
		String revisionDefs = new String(w, "UTF-8");
		// Without this check, splitting "" would yield one empty definition.
		if (!revisionDefs.equals(""))
		{
			for (String currentDef : revisionDefs.split(REVISIONDEFS_SEPARATOR))
			{
				try
				{
					// Definitions go through addRevisionDefinition, so any already in the list, or
					// repeated in the stream, are skipped.
					addRevisionDefinition(RevisionDefinition.getRevisionDef(currentDef));
				}
				catch (PDOMException e)
				{
					// A definition that cannot be parsed aborts reading with an AssertionError,
					// not an IOException.
					throw new AssertionError("Revision configuration could not be read properly.");
				}
			}
		}
	}

	public void startDocument()
	{
		// Each document starts outside any revision, whatever the previous one left open.
		for (RevisionDefinition rev : revisions)
			rev.initRevisionCounter();
	}

	public void endDocument(String path) throws RevisionException
	{
		// Collecting anomalies on revisions
		List<String> revisionsInError = new ArrayList<String>();
		// Every definition is checked before throwing, so one exception lists all unbalanced
		// revisions.
		for (RevisionDefinition rev : revisions)
		{
			int diff = rev.isConsistent(path);

			// Checking for revision balance
			if (diff > 0)
			{
				// exemple 2 revisionstart and 1 revisionend
				revisionsInError.add("There were more start tags than end tags for the '" + rev.getRevisionKey() + "' revision");
			}
			else if (diff < 0)
			{
				// exemple 1 revisionstart and 2 revisionend
				revisionsInError.add("There were more end tags than start tags for the '" + rev.getRevisionKey() + "' revision");
			}
		}
		if (revisionsInError.size() > 0)
		{
			throw new RevisionException(revisionsInError);
		}
	}
}
