package com.briviza.pdom.index.impl.btree.structuralIndex.attribute;

import com.briviza.pdom.util.Ordpath;

/**
 * For each indexed attribute, instances of this class are stored in the undeling index structure.
 * <p>
 * This key  is composed of :
 * <ul>
 * <li>the name code of the indexed attribute,</li>
 * <li>the value code of the indexed attribute,</li>
 * <li>the ordpath of each element containing the indexed attribute
 * (NB. several elements are holding the indexed attribute with the same value).</li>
 * </ul>
 */
public abstract class AttributeKey implements Comparable<AttributeKey> {

    /**
     * Each attribute name has an associated code in the operational database
     * (name spaces are encoded as well) and is here stored as a short.
     */
    protected final short mNSNameCode;

    /**
     * Minimum accepted attribute name code.
     */
    public static final short MIN_NAME_CODE = 0;

    /**
     * Maximum accepted attribute name code.
     */
    public static final short MAX_NAME_CODE = Short.MAX_VALUE;

    /**
     * Gets the code embedding the indexed attribute value.
     */
    protected final int mValueCode;

    /**
     * This is the minimum accepted attribute value code.
     */
    public static final int MIN_VALUE_CODE = 0;

    /**
     * This is the maximum accepted attribute value code.
     */
    public static final int MAX_VALUE_CODE = Integer.MAX_VALUE;

    /**
     * The Ordpath embedded in the key.
     */
    protected final Ordpath mOrdpath;

    /**
     * This is the minimum Ordpath value accepted value.
     */
    public static final Ordpath MIN_ORDPATH = Ordpath.getMIN_ORDPATH();

    /**
     * This is the maximum Ordpath accepted value.
     */
    public static final Ordpath MAX_ORDPATH = Ordpath.getMAX_ORDPATH();

    /**
     * Gets the name code of the indexed attribute.
     * 
     * @return A short value.
     */
    public short getAttrName() {
        // The name code is a short, so with MIN_NAME_CODE at 0 the accepted range is 0 to 32767.
        return mNSNameCode;
    }

    /**
     * Gets the code embedding the indexed attribute value.
     * 
     * @return An Integer value.
     */
    public int getAttrValue() {
        // Accepted value codes run from 0 to Integer.MAX_VALUE; the attribute values dictionary
        // hands out codes starting at 1.
        return mValueCode;
    }

    /**
     * Gets the Ordpath embedded in the key.
     * 
     * @return An Ordpath instance.
     */
    public Ordpath getOrdpath() {
        // Returns the held Ordpath itself, so the caller shares this instance with the key.
        return mOrdpath;
    }

    /**
     * Creates new Key instance.
     * 
     * @param nsNameCode
     *            Name space code the indexed attribute value.
     * @param valueCode
     *            Code embedding the indexed attribute value.
     * @param ordpath
     *            Ordpath embedded in the key.
     */
    public AttributeKey(short nsNameCode, int valueCode, Ordpath ordpath) {
        // Values are stored as given; the MIN_ and MAX_ bounds declared above are not checked
        // here.
        mNSNameCode = nsNameCode;
        mValueCode = valueCode;
        mOrdpath = ordpath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints "AttributeKey" for every subclass, because it uses AttributeKey.class rather than
        // getClass(), e.g. "AttributeKey(nsname-code=3 value-code=12 ordpath=...)".
        return AttributeKey.class.getName().substring(
                AttributeKey.class.getName().lastIndexOf(".") + 1)
                + "(nsname-code=" + mNSNameCode + " value-code=" + mValueCode + " ordpath="
                + mOrdpath + ")";
    }

}
