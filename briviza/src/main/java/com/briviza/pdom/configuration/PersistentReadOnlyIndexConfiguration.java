package com.briviza.pdom.configuration;

/**
 * PersistentReadOnlyIndexConfiguration class is the protected persistent model for index configuration using XML files.
 * This class is designed to wrap a IndexConfiguration to avoid modification.
 */
public class PersistentReadOnlyIndexConfiguration extends PersistentIndexConfiguration
{
	
	/**
	 * Constructor
	 * 
	 * @param pIndexConfiguration
	 */
	public PersistentReadOnlyIndexConfiguration(IndexConfiguration pIndexConfiguration)
	{
		// Getters are inherited and still read through. Only the setters below are blocked.
		super(pIndexConfiguration);
	}
	
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsIdIndexed(boolean pIsEnabled) 
	{
			// UnsupportedOperationException is unchecked, so callers holding the base type get no
			// compile-time warning.
			throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsCompressed(boolean pIsCompressed) 
	{
			throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setAttributeExclusion(String pAttribute) 
	{
			// The override drops the parent's checked ConfigurationException. Narrowing a throws
			// clause is legal, and callers of the base type must still handle it.
			throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setAttributeInclusion(String pAttribute) 
	{
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setAttributeOfElementExclusion(String pElement, String pAttribute)
	{
			throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setAttributeOfElementInclusion(String pElement, String pAttribute)
	{
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setElementExclusion(String pElement)
	{
			throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setElementInclusion(String pElement) 
	{
			throw new UnsupportedOperationException();
	}

}
