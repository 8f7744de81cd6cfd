package com.briviza.pdom;

import java.net.URI;

import org.w3c.dom.DOMException;

/**
 * All exceptions thrown by PDOM implementation which must inherit org.w3c.dom.DOMException (DOM interfaces compliance) inherit this class.
 * 
 */
public class PDOMRuntimeException extends DOMException implements ExceptionSource, FunctionalCause
{

	private static final long serialVersionUID = -5186301630236798953L;
	private final PDOMException mException;
	/**
	 * PDOM is not able to modify persistent-based entities : INodePersistency, INodePersistencyBuilder, I...PersistencyBuilder...
	 */
	static public final short PERSISTENCY_ERR = 50; // mimic a W3C error
	/**
	 * PDOM is not able to alter api functions : invalid function call...
	 */
	static public final short USAGE_ERR = 51; // mimic a W3C error
	/**
	 * PDOM is not able to respect DOM specifications
	 */
	static public final short LIMITATION_ERR = 52; // mimic a W3C error
	/**
	 * JAXP failures while creating PNodePersistency from file.
	 */
	static public final short JAXP_ERR = 53; // mimic a W3C error

	/**
	 * Maps the PDOM cause to the custom codes. JAXP_ERR is never produced here, and any other
	 * cause, or null, yields 0.
	 */
	private final short getCodeFromPDOMCause(PDOMException pdomException)
	{
		if (pdomException.getPdomCause() == CAUSE.PERSISTENCY)
			return PERSISTENCY_ERR;
		else
			if (pdomException.getPdomCause() == CAUSE.USAGE)
				return USAGE_ERR;
			else
				if (pdomException.getPdomCause() == CAUSE.LIMITATION)
					return LIMITATION_ERR;
				else
					return 0;

	}

	/**
	 * Assumes mPdomException cannot be null. <br>
	 */
	public PDOMRuntimeException(PDOMException pdomException)
	{
		// DOMException takes its code only through its constructor, so 0 is passed here and the
		// real code is stored in the public code field afterwards. pdomException must not be null.
		super((short) 0, pdomException.getMessage()); // explicitly call DOMException constructor, declaring code is 0
		this.code = getCodeFromPDOMCause(pdomException);
		mException = pdomException;
		// This works because the DOMException constructor leaves the cause unset. getCause then
		// returns the wrapped exception.
		initCause(mException); // allows cause getter
	}

	/**
	 * {@inheritDoc}
	 */
	public final ExceptionSource.CAUSE getPdomCause()
	{
		return mException.getPdomCause();
	}

	/**
	 * {@inheritDoc}
	 */
	public final URI getPdomUri()
	{
		return mException.getPdomUri();
	}

	@Override
	public final String toString()
	{
		// Delegating keeps this wrapper's text identical to that of the wrapped checked exception.
		return mException.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.FunctionalCause#getFunctionalCause()
	 */
	public FUNCTIONAL_CAUSE getFunctionalCause()
	{
		return mException.getFunctionalCause();
	}

}
