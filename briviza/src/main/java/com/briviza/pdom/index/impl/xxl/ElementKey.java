package com.briviza.pdom.index.impl.xxl;

/**
 * The ElementKey is an occurrence of an element's name in the document. Its identifier is a node identifier. It can be used to locate the element
 * name by its encoded form.
 * 
 */
public class ElementKey implements Comparable {

	/**
	 * The element code. 
	 */
	protected final short smKey;
	
	/**
	 * The minimal valid key
	 */
	public static final short MIN_KEY = 0;

	/**
	 * The maximal valid key
	 */
	public static final short MAX_KEY = Short.MAX_VALUE;

	/**
	 * The encoding identifier.
	 */
	protected final int nmIdentifier;

	/**
	 * The smallest possible identifier. 
	 */
	public static final int MIN_ID = Integer.MIN_VALUE;

	/**
	 * The biggest possible identifier
	 */
	public static final int MAX_ID = Integer.MAX_VALUE;

	/**
	 * @return the key
	 */
	public short getKey() {
		return(smKey);
	}
	
	/**
	 * @return the identifier
	 */
	public int getIdentifier() {
		return(nmIdentifier);
	}
	
	/**
	 * Constructor from encoding identifier
	 * 
	 * @param key the element code
	 * @param identifier the encoding identifier
	 */
	public ElementKey(final short key, final int identifier) {
		smKey = key;
		nmIdentifier = identifier;
	}

	/**
	 * Compare two ElementKey. It sorts fist on encoded key, and then on encoding identifier.
	 * 
	 * @param other is the other key
	 * @return 0 if same, &lt; 0 if this one is smaller, &gt; 0 if this one is bigger.
	 */
	public int compareTo(final Object other) {
		// Same-instance shortcut; a non-ElementKey argument raises ClassCastException.
		if (other == this)
			return 0;
	    
		// Two shorts differ by at most 65535, so this int subtraction cannot overflow. Identifiers
		// use Integer.compare, since ints near MIN_ID and MAX_ID could overflow.
		final int diff = smKey - ((ElementKey)other).smKey; 
		if (diff != 0)
			return diff; 
		return Integer.compare(nmIdentifier, ((ElementKey)other).nmIdentifier);
	}

	/**
	 * @return A literal form of the ElementKey
	 */
	public String toString() {
		// Uses the simple class name, e.g. "ElementKey(key 3, id 42)".
		return (ElementKey.class.getName().substring(ElementKey.class.getName().lastIndexOf(".")+1)) + "(" + "key " + smKey + ", id " + nmIdentifier + ")";
	}   
}
