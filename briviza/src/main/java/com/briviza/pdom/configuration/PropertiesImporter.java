package com.briviza.pdom.configuration;

import java.util.Properties;

/**
 * Base interface for instances whose properties can be imported from configuration properties.
 */
public interface PropertiesImporter {
	
	/**
	 * Gets the keys of the properties that can be imported.
	 * @return The keys of the properties that can be imported.
	 */
	public String[] getImportableProperties();

	/**
	 * Update properties from a set of configuration properties.
	 * @param properties The configuration properties to use.
	 * @throws ConfigurationException If any error occurs while importing the properties from the configuration. 
	 */
	public void importProperties(Properties properties) throws ConfigurationException;
}
