package com.briviza.pdom.addons.decorator;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.index.impl.Path;

/**
 * Defines objects owned by PPEntity objects which contain data provided by user
 * 
 * Only provides accessors to private fields, no encapsulation nor immutability takes place. Relies on {@link Path} for XML definition of names.
 */
public final class DecoratorAttribute
{

	private String mNSName;
	private String mAttributeValue;

	/**
	 * Used as "attribute name" for decorator attributes.
	 */
	public static final String DECORATOR_KEY = "decorator";

	/**
	 * Build decorator attribute and check parameters. Relies on Path for NS name formatting
	 * 
	 * @param mNSName
	 *            NS uri of the NS attribute
	 * @param mNSName2
	 *            Local name of the NS attribute
	 * @param mValue
	 *            Value of the attribute. Null is tolerated, and means there is no attribute.
	 * @throws PDOMException
	 *             if arguments don't match expected format and semantics. See checkArguments.
	 * @see Path#makeNSName
	 * @see #checkArguments(String, String, String)
	 */
	public DecoratorAttribute(String mNSName, String mNSName2, String mValue) throws PDOMException
	{
		// Only the local name is checked. The namespace URI and the value are passed on unchecked.
		checkArguments(mNSName, mNSName2, mValue);
		this.mNSName = Path.makeNSName(mNSName, mNSName2);
		mAttributeValue = mValue;
	}

	/**
	 * Build decorator attribute and check parameters. Relies on Path for NS name formatting
	 * 
	 * @param mNSName
	 *            NS name of the NS attribute
	 * @param mValue
	 *            Value of the attribute. Null is tolerated, and means there is no attribute.
	 * @throws PDOMException
	 *             if arguments don't match expected format and semantics. See checkArguments.
	 * @see Path#makeNSName
	 * @see #checkArguments(String, String)
	 */
	public DecoratorAttribute(String mNSName, String mValue) throws PDOMException
	{
		checkArguments(mNSName, mValue);
		// The "{uri}local" form is split and rebuilt through Path, so both constructors store
		// names in the same form.
		this.mNSName = Path.makeNSName(Path.extractNSUri(mNSName), Path.extractLocalName(mNSName));
		mAttributeValue = mValue;
	}

	/*
	 * Check that arguments are correct and do not conflict with intended usage. Namely, the local name should not be null/empty
	 */
	private static final void checkArguments(String mNSName, String mNSName2, String mValue) throws PDOMException
	{
		// Null and "" are rejected, but a blank name such as " " is accepted.
		if (mNSName2 == null || mNSName2.equals(""))
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Local name must not be null nor empty");
	}

	/*
	 * Check that arguments are correct and do not conflict with intended usage. Namely, nsname should not be null/empty and should have a valid format
	 */
	private static final void checkArguments(String mNSName, String mValue) throws PDOMException
	{
		if (mNSName == null || mNSName.equals(""))
			throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Namespace must not be null nor empty");
		else
			if (!mNSName.startsWith("{") || !mNSName.contains("}") || mNSName.indexOf("}") == mNSName.length() - 1)
				throw new PDOMException(ExceptionSource.CAUSE.USAGE, "Namespace value does not match expected format");
	}

	/**
	 * @return the mNSName
	 */
	public final String getNSName()
	{
		return mNSName;
	}

	/**
	 * @return the value of the attribute (null indicates that there is no attribute)
	 */
	public final String getAttributeValue()
	{
		return mAttributeValue;
	}

	/**
	 * Set the NS value of the attribute. Null is allowed, it means there is no attribute.
	 * 
	 * @param mAttributeValue
	 *            the mAttributeValue to set
	 */
	public final void setAttributeValue(String mAttributeValue)
	{
		this.mAttributeValue = mAttributeValue;
	}

	@Override
	public final String toString()
	{
		// A null value prints as name = "null", so this text does not tell null apart from the
		// string "null".
		return mNSName + " = \"" + mAttributeValue + "\"";
	}

}
