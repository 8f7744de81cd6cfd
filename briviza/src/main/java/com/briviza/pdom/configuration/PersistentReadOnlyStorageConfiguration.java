package com.briviza.pdom.configuration;

import java.util.Properties;

/**
 * PersistentReadOnlyStorageConfiguration class is the persistent read only model for configuration using XML files.
 * This class is designed to wrap blackbox StorageConfiguration instances.
 */
public class PersistentReadOnlyStorageConfiguration extends PersistentStorageConfiguration
{	
	/**
	 * Constructor
	 * 
	 * @param pStorageConfiguration
	 */
	public PersistentReadOnlyStorageConfiguration(StorageConfiguration pStorageConfiguration)
	{
		// Read-only only through this wrapper. The same StorageConfiguration can still be changed
		// through Configuration or a writable wrapper.
		super(pStorageConfiguration);
	}

	/**
	 * Gets the FT index wrapped into a PersistentReadOnlyTextIndexConfiguration instance.
	 * 
	 * @return the indirect reference over the configuration, this time READ ONLY.
	 */
	 public PersistentTextIndexConfiguration getFTIndexConfiguration(){
		 // Overridden so the nested full-text settings also come back read-only. A new wrapper is
		 // returned on each call.
		 return new PersistentReadOnlyTextIndexConfiguration(getConfiguration().getFTIndexConfiguration());
	 }
	
	/**
	 * Gets the attribute value index wrapped into a PersistentReadOnlyIndexConfiguration instance.
	 * 
	 * @return the indirect reference over the configuration, this time READ ONLY.
	 */
	 public PersistentIndexConfiguration getIndexConfiguration(){
		 // Same for the attribute value index: nested setters throw as well.
		 return new PersistentReadOnlyIndexConfiguration(getConfiguration().getIndexConfiguration());
	 }
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setCacheSize(int pCacheSize){
		// Every setter of this class throws UnsupportedOperationException, whatever the argument.
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setCacheType(String pCacheType){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setCharset(String mEncoding){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setCompressionLevel(int pValue){
		// Both setCompressionLevel overloads are blocked, so neither the int form nor the String
		// form gets through.
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setCompressionLevel(String pValue){
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsCompressed(boolean pIsCompressed){
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsFTIndexed(boolean pIsFTIndexed){
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsIndexed(boolean pIsIndexed){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsLogEnabled(boolean pIsEnabled){
		throw new UnsupportedOperationException();	
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsReadWrite(boolean pIsReadWrite){
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsReadWrite(char pIsReadWrite){
		// The char overload of setIsReadWrite is blocked as well as the boolean one.
		throw new UnsupportedOperationException();	
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setLanguage(String pLanguage){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setLoggerType(String pLoggerType){
		throw new UnsupportedOperationException();
	}
	
	/** This method call is forbidden on a READ ONLY configuration */
	public void setLogLevel(int pLogLevel){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setNodesPerPage(int pNodesPerPage){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void setIsWithIdentifier(boolean pIsWithIdentifier){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void importConfiguration(PersistentStorageConfiguration pConfiguration){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void importProperties(Properties pProperties){
		throw new UnsupportedOperationException();
	}

	/** This method call is forbidden on a READ ONLY configuration */
	public void addRevisionDefinition(String pName, String pType, String pExpr){
		throw new UnsupportedOperationException();
	}

}
