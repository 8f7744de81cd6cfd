package com.briviza.pdom.addons.revision;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;

import java.util.Hashtable;

/**
 * Define a revision definition with its revision key, start tag and
 * end tag. Handle also the state of the revision modifications for each element
 */
public final class RevisionDefinition {

    /**
     * Separator of the key;start;end form shared by toString and getRevisionDef; a part holding it
     * would not split back into exactly three parts.
     */
    private static final String REVISIONATTRS_SEPARATOR = ";"; //$NON-NLS-1$

    // Revision Key, Revision Start Tag and Revision End Tag
    private String revisionKey, revisionStart, revisionEnd;

    /**
     * number of open revisions for a specific element or branch, local
     * name to avoid multiple tables for the same local name (as we're not
     * taking into account the namespaces)
     * 
     * this determine if an element is inside the revision
     * 
     */
    private Hashtable<String, Integer> mOpenedRevisionTable;

    /**
     * The same statement as {@link #mOpenedRevisionTable} but this one is
     * dedicated to know if the revision it self has been modified
     */
    private Hashtable<String, Integer> mConsistencyTable;

    /**
     * Constructor of the revision with its key, its start tag and its end
     * tag.
     * 
     * @param pRevisionKey
     *            Revision Key
     * @param pRevisionStartTag
     *            Revision start tag
     * @param pRevisionEndTag
     *            Revision end tag
     * @throws PDOMException
     *             if an argument is null or empty, or if the start and end
     *             tags are equal
     */
    public RevisionDefinition(final String pRevisionKey,
            final String pRevisionStartTag, final String pRevisionEndTag) throws PDOMException {

        // Validation runs before any field is set, so a rejected definition never exists half
        // built.
        checkArguments(pRevisionKey, pRevisionStartTag, pRevisionEndTag);
        this.revisionKey = pRevisionKey;
        this.revisionStart = pRevisionStartTag;
        this.revisionEnd = pRevisionEndTag;
        // The counter tables are created here, so the counter methods never see null tables.
        initRevisionCounter();
    }

    /**
     * Check the arguments
     * 
     * @throws PDOMException
     *             if an argument is null or empty, or if the start and end
     *             tags are equal
     */
    private final static void checkArguments(final String pRevisionKey,
            final String pRevisionStartTag, final String pRevisionEndTag) throws PDOMException {
        // Start and end tags are compared ignoring case, as all tag matching below does, so no tag
        // can count as both start and end.
        if (pRevisionKey == null || pRevisionKey.equals("")) //$NON-NLS-1$
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Revision key cannot be null nor empty"); //$NON-NLS-1$
        else if (pRevisionStartTag == null || pRevisionStartTag.equals("")) //$NON-NLS-1$
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Revision start tag cannot be null nor empty"); //$NON-NLS-1$
        else if (pRevisionEndTag == null || pRevisionEndTag.equals("")) //$NON-NLS-1$
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Revision end tag cannot be null nor empty"); //$NON-NLS-1$
        else if (pRevisionStartTag.equalsIgnoreCase(pRevisionEndTag))
            throw new PDOMException(ExceptionSource.CAUSE.USAGE,
                    "Revision start tag and revision end tag must be different"); //$NON-NLS-1$
    }

    /**
     * Case-insensitive, and a null argument gives false rather than an exception.
     */
    public boolean equalsRevisionStart(final String pRevisionStartAttributeValue) {
        return revisionStart.equalsIgnoreCase(pRevisionStartAttributeValue);
    }

    public boolean equalsRevisionEnd(final String pRevisionEndAttributeValue) {
        return revisionEnd.equalsIgnoreCase(pRevisionEndAttributeValue);
    }

    public boolean equalsRevisionKey(final String pRevisionAttributeKey) {
        return revisionKey.equalsIgnoreCase(pRevisionAttributeKey);
    }

    /**
     * @param pTag
     * @return null if the tag is neither the start nor the end tag
     */
    public String getRevisionKey(final String pTag) {
        // The start tag and the end tag give the same key, so the result cannot tell them apart;
        // any other tag gives null.
        String lRevKey = null;
        if (equalsRevisionStart(pTag) || equalsRevisionEnd(pTag)) {
            lRevKey = revisionKey;
        }
        return lRevKey;
    }

    /**
     * @param pTag
     * @return null if the tag is not the end tag
     */
    public String getRevisionStart(final String pTag) {
        // Maps an end tag back to its start tag; the start tag itself gives null.
        String lRevKey = null;
        if (equalsRevisionEnd(pTag)) {
            lRevKey = revisionStart;
        }
        return lRevKey;
    }

    /**
     * Redefinition of the equals method to compare only the revision key
     */
    @Override
    public boolean equals(final Object pObject) {
        // Equality rests on the key alone, ignoring case: "REV" and "rev" are equal even when
        // their tags differ.
        boolean result = false;
        if (pObject instanceof RevisionDefinition)
            result = ((RevisionDefinition) pObject).revisionKey
                    .equalsIgnoreCase(this.revisionKey);
        return result;
    }

    /**
     * Hash code consistent with {@link #equals(Object)}: based on the revision
     * key only, ignoring case
     */
    @Override
    public int hashCode() {
        int lHash = 0;
        for (int i = 0; i < revisionKey.length(); i++) {
            lHash = 31 * lHash + Character.toLowerCase(Character.toUpperCase(revisionKey.charAt(i)));
        }
        return lHash;
    }

    /**
     * Returns the definition as <code>key;start;end</code>
     */
    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();
        lBuilder.append(revisionKey);
        lBuilder.append(REVISIONATTRS_SEPARATOR);
        lBuilder.append(revisionStart);
        lBuilder.append(REVISIONATTRS_SEPARATOR);
        lBuilder.append(revisionEnd);
        return lBuilder.toString();
    }

    /**
     * Decode a string <br>
     * <code>pRevDefString := pRevKey ; pStartTag ; pEndTag </code> into a
     * {@link RevisionDefinition}
     * 
     * @param pRevDefString
     *            the string with the revision definition.
     * @return {@link RevisionDefinition} the revision definition from the
     *         string
     * @throws PDOMException
     *             if the string does not hold exactly three parts
     */
    protected static RevisionDefinition getRevisionDef(final String pRevDefString) throws PDOMException {
        // split drops trailing empty parts, so "key;start;" gives two parts and is rejected here,
        // while "key;;end" gives three and is rejected by the constructor for its empty start tag.
        String[] lRevAttributes = pRevDefString
                .split(REVISIONATTRS_SEPARATOR);
        if (lRevAttributes.length == 3)
            return new RevisionDefinition(lRevAttributes[0],
                    lRevAttributes[1], lRevAttributes[2]);
        else
            throw new PDOMException(ExceptionSource.CAUSE.USAGE, 
                    "Revision definition is not valid"); //$NON-NLS-1$
    }

    /**
     * @return the revision key
     */
    public String getRevisionKey() {
        return revisionKey;
    }
    
    /*
     * Revision utility functions 
     */

    /**
     * Is the element inside (in the opened revision branches) the
     * revision
     * 
     * @param pNodeName
     *            the node name to test
     * @return true if the node are in a open revision branch otherwise
     *         false
     */
    protected boolean isInsideRevision(String pNodeName) {
        return isOpened(pNodeName);
    }

    /**
     * Returns the consistency counter of the given node (start revision
     * tags minus end revision tags)
     * 
     * @param pNodeName
     *            the node name to test
     * @return 0 if the start tags equal the end tags, otherwise their
     *         difference
     */
    protected int isConsistent(String pNodeName) {
        // Positive when more start tags than end tags were seen for this name, negative for the
        // reverse.
        return getConsistency(pNodeName);
    }

    /**
     * Increments or decrements the revision counters of the element
     * depending on whether the tag is the start or the end tag
     * 
     * @param pTagName
     * @param pRevisionElementName
     */
    protected void startOrEndRevision(String pTagName,
            String pRevisionElementName) {
        // A start tag raises both counters and an end tag lowers both; any other tag leaves them
        // unchanged. For start, start, end on one name both counters end at 1; for end, start the
        // open counter ends at 1 while the consistency counter ends at 0.
        if (equalsRevisionStart(pTagName)) {
            incrementConsistency(pRevisionElementName);
            incrementOpenRevision(pRevisionElementName);
        } else if (equalsRevisionEnd(pTagName)) {
            decrementConsistency(pRevisionElementName);
            decrementOpenRevision(pRevisionElementName);
        }
    }

    /**
     * @return the revisionEnd
     */
    public String getRevisionEnd() {
        return revisionEnd;
    }

    /**
     * @return the revisionStart
     */
    public String getRevisionStart() {
        return revisionStart;
    }

    /**
     * Init the basic opened revision counter
     */
    public void initRevisionCounter() {
        // Replaces both tables, so every element's counters restart at zero.
        mConsistencyTable = new Hashtable<String, Integer>();
        mOpenedRevisionTable = new Hashtable<String, Integer>();
    }

    /**
     * Is the branch test by the revision object is open
     * 
     * @return true if the branch is open otherwise false
     */
    private synchronized boolean isOpened(String pNodeName) {
        Integer revIncrement = mOpenedRevisionTable.get(pNodeName);
        // A name never seen counts as outside the revision.
        return revIncrement != null ? (revIncrement > 0) : false;
    }

    private synchronized int getConsistency(String pNodeName) {
        Integer revIncrement = mConsistencyTable.get(pNodeName);
        // A name never seen counts as balanced.
        return revIncrement != null ? revIncrement : 0;
    }

    /**
     * Increment by one the opened revision counter
     */
    private synchronized void incrementOpenRevision(String pNodeName) {
        Integer revIncrement = mOpenedRevisionTable.get(pNodeName);
        if (revIncrement != null) {
            mOpenedRevisionTable.put(pNodeName, revIncrement + 1);
        } else {
            mOpenedRevisionTable.put(pNodeName, 1);
        }
    }

    /**
     * Increment by one the consistency counter
     */
    private synchronized void incrementConsistency(String pNodeName) {
        Integer revIncrement = mConsistencyTable.get(pNodeName);
        if (revIncrement != null) {
            mConsistencyTable.put(pNodeName, revIncrement + 1);
        } else {
            mConsistencyTable.put(pNodeName, 1);
        }
    }

    /**
     * Decrement by one the opened revision counter
     */
    private synchronized void decrementOpenRevision(String pNodeName) {
        Integer revIncrement = mOpenedRevisionTable.get(pNodeName);
        // The open counter stops at zero, so an end tag without a matching start never makes it
        // negative; after start, end, end it is 0 and the next start opens the branch again.
        if (revIncrement != null && mOpenedRevisionTable.get(pNodeName) > 0) {
            mOpenedRevisionTable.put(pNodeName, revIncrement - 1);
        }
    }

    /**
     * Decrement by one the consistency counter
     */
    private synchronized void decrementConsistency(String pNodeName) {
        // Unlike the open counter, this one may go negative: an end tag before any start gives -1.
        Integer revIncrement = mConsistencyTable.get(pNodeName);
        if (revIncrement != null) {
            mConsistencyTable.put(pNodeName, revIncrement - 1);
        } else {
            mConsistencyTable.put(pNodeName, -1);
        }
    }
}
