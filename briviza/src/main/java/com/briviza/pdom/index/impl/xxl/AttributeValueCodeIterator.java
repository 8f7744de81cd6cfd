package com.briviza.pdom.index.impl.xxl;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Iterates through all attribute value codes of the xxl index structure, optionally filtered by a regular
 * expression.
 * 
 */
public final class AttributeValueCodeIterator implements Iterator<Integer> {

    /**
     * This is the BTree iterator.
     */
    private final Iterator<IndexableDictionaryEntry> mIndexableDictionaryEntryIterator;

    /**
     * Regular expression pattern generated from regExp string.
     */
    private final Pattern pattern;

    /**
     * Holds key's value matching search value.
     */
    private Integer mLastFoundInteger;

    /**
     * When set, the entries are filtered by the regular expression; otherwise every entry is returned.
     */
    private final boolean bmUseRegExpMatcher;

    /**
     * Creates new Iterator.
     * 
     * @param indexableDictionaryEntryIterator
     *            Final index structure iterator to use.
     * @param regExp
     *            In case of pattern matching, this is the search regular expression string.
     * @param bmUseRegExpMatcher
     *            When is set, the regular expression matching is used, otherwise every entry is returned.
     */
    public AttributeValueCodeIterator(Iterator<IndexableDictionaryEntry> indexableDictionaryEntryIterator, 
            String regExp, boolean bmUseRegExpMatcher) {
        mIndexableDictionaryEntryIterator = indexableDictionaryEntryIterator;
        this.bmUseRegExpMatcher = bmUseRegExpMatcher;
        if (this.bmUseRegExpMatcher) {
            // Compiled only when filtering, otherwise regExp is ignored; an invalid expression
            // fails here with PatternSyntaxException.
            pattern = Pattern.compile(regExp);
        } else {
            pattern = null;
        }
        // Look-ahead: the first matching entry is fetched now, so the underlying iterator is
        // already past it before hasNext is called.
        calculateNextValue();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {
        // Answers from the prefetched value only; the underlying iterator is not consulted.
        return mLastFoundInteger != null;
    }

    /**
     * {@inheritDoc}
     */
    public Integer next() {
        // Kept aside before advancing, because calculateNextValue overwrites mLastFoundInteger.
        Integer lastFoundInteger = mLastFoundInteger;
        if (lastFoundInteger == null) {
            throw new NoSuchElementException();
        }
        calculateNextValue();
        return lastFoundInteger;
    }

    /**
     * {@inheritDoc}
     */
    public void remove() {
        // Not supported: because of the look-ahead, the underlying iterator is already past the
        // returned entry.
        throw new UnsupportedOperationException();
    }

    /**
     * Advances the iterator up to the next matching value and stores its code. If no matching value is found,
     * mLastFoundInteger is set to null.
     */
    private void calculateNextValue() {
        // Cleared first so that running out of entries leaves null, which hasNext reports as the
        // end.
        mLastFoundInteger = null;

        if (mIndexableDictionaryEntryIterator.hasNext()) {
            if (bmUseRegExpMatcher) {
                while (true) {
                    final IndexableDictionaryEntry indexableDictionary = mIndexableDictionaryEntryIterator
                            .next();
                    // matches() needs the whole key to match, not just a substring of it.
                    if (pattern.matcher(indexableDictionary.mKey).matches()) {
                        mLastFoundInteger = indexableDictionary.nmValueCode;
                        return;
                    }
                    if (!mIndexableDictionaryEntryIterator.hasNext()) {
                        return;
                    }
                }
            } else {
                // Unfiltered: each entry is returned in the order of the underlying iterator.
                mLastFoundInteger = mIndexableDictionaryEntryIterator.next().nmValueCode;
            }
        }
    }
}
