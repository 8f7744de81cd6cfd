package com.briviza.pdom.configuration;

import java.util.List;

/**
 * PersistentReadOnlyTextIndexConfiguration class is the persistent read only model for configuration using XML files.
 * This class is designed to wrap blackbox TextIndexConfiguration instances.
 */
public class PersistentReadOnlyTextIndexConfiguration extends PersistentTextIndexConfiguration
{

	/**
	 * Constructor
	 * 
	 * @param pTextIndexConfiguration
	 */
	public PersistentReadOnlyTextIndexConfiguration(TextIndexConfiguration pTextIndexConfiguration)
	{
		// Getters inherited from PersistentTextIndexConfiguration still read the wrapped
		// configuration. Every setter below throws UnsupportedOperationException.
		super(pTextIndexConfiguration);
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setCaseSensitiveness(boolean pValue) 
	{
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setDiacriticsSensitiveness(boolean pValue) 
	{
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setIndexDirectorySuffix(String pIndexDirectorySuffix) 
	{
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setLanguage(String pLanguage) 
	{
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setStemming(boolean pValue) 
	{
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setStopList(List pStopList) 
	{
		// Only replacing the stop list is blocked here. The getter is not overridden.
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setWordMaxSize(int pWordMaxSize) 
	{
		// Both word-size bounds are locked, so the range cannot be changed through this wrapper.
		throw new UnsupportedOperationException();		
	}


	/** This method call is forbidden on a READ ONLY configuration */
	public void setWordMinSize(int pWordMinSize) 
	{
		throw new UnsupportedOperationException();		
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setWordRegex(String pWordRegex) 
	{
		// The word regex is locked too, so the full set of analyzer inputs read by Configuration
		// is fixed through this wrapper.
		throw new UnsupportedOperationException();		
	}	
}
