package com.briviza.pdom.configuration;

/**
 * PersistentConfiguration class is the persistent model for configuration using XML files.
 * This class is designed to wrap blackboxe IndexConfiguration instances.
 */
public class PersistentIndexConfiguration
{
	/**
	 * The IndexConfiguration is wrapped, not copied. Every setter writes through to that shared
	 * instance, so the change is seen by the StorageConfiguration that owns it and by any other
	 * wrapper over it. Read-only subclasses rely on the fact that all writes pass through these
	 * setters.
	 */
	private IndexConfiguration mIndexConfiguration;

	/**
	 * Constructor
	 *
	 * @param pIndexConfiguration
	 */
	public PersistentIndexConfiguration(IndexConfiguration pIndexConfiguration)
	{
		// Only stores the reference. A null argument is accepted here and fails on the first
		// delegated call.
		super();
		mIndexConfiguration = pIndexConfiguration;
	}

	/**
	 * Gets the Index directory suffix.
	 */
	public String getIndexDirectorySuffix() {
		return mIndexConfiguration.getIndexDirectorySuffix();
	}

	/**
	 * This method is used to know if the IdIndexes are enabled or not.
	 */
	public boolean getIsIdIndexed() {
		return mIndexConfiguration.getIsIdIndexed();
	}

	/**
	 * Gets the index configuration (total or partial).
	 */
	public boolean getTotalIndexation(){
		return mIndexConfiguration.getTotalIndexation();
	}

	/**
	 * Sets IdIndexes enabled or not.
	 *
	 * @param pIsEnabled is a boolean to enable/disable IdIndexes.
	 */
	public void setIsIdIndexed(boolean pIsEnabled) {
		// The change is immediately visible to every holder of the wrapped configuration.
		mIndexConfiguration.setIsIdIndexed(pIsEnabled);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return mIndexConfiguration.toString();
	}

	/**
	 * Equals method : tests whether a PersistentIndexConfiguration is equal to this one.
	 *
	 * @return true if the wrapped index configurations are equal, and false otherwise.
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// instanceof is false for null, so equals(null) returns false. A read-only wrapper and a
		// writable wrapper over equal configurations compare equal.
		if(pObject instanceof PersistentIndexConfiguration)
		{
			// Reads the other wrapper's private field directly, which is allowed within the same
			// class. Equality is whatever IndexConfiguration.equals decides.
			return mIndexConfiguration.equals(((PersistentIndexConfiguration)pObject).mIndexConfiguration);
		}
		else return false;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return mIndexConfiguration.hashCode();
	}

	/**
	 * This method is used to know if the PDOM is strored in a compress format.
	 */
	public boolean getIsCompressed() {
		// Reads the compression flag held by the wrapped index configuration.
		return mIndexConfiguration.getIsCompressed();
	}

	/**
	 * Sets the PDOM compression enabled or not.
	 *
	 * @param pIsCompressed is a boolean to enable/disable compression.
	 */
	public void setIsCompressed(boolean pIsCompressed) {
		mIndexConfiguration.setIsCompressed(pIsCompressed);
	}

	/**
	 * Enables or disables all the attributes excepted the ones explicitly INCLUDED.
	 * If some attributes has been indexed previously, this previous indexation is
	 * not duplicated. If an attribute already exists in the XML INDEX model
	 * the new <I>xclusion is ignored</I>.
	 *
	 * @param pAttribute is the name of the attribute to include.
	 *
	 * @throws ConfigurationException if a problem occurs while depending the pAttribute name.
	 */
	public void setAttributeExclusion(String pAttribute)
	throws ConfigurationException {
		// Any ConfigurationException from the wrapped configuration propagates unchanged. Whether
		// duplicates are ignored is decided there.
		mIndexConfiguration.addAttributeExclusion(pAttribute);
	}

	/**
	 * Enables or disables all the attributes excepted the ones explicitly EXCLUDED.
	 * If some attributes has been indexed previously, this previous indexation is
	 * not duplicated. If an attribute already exists in the XML INDEX model
	 * the new <I>nclusion is ignored</I>.
	 *
	 * @param pAttribute is the name of the attribute to exclude.
	 *
	 * @throws ConfigurationException if a problem occurs while depending the pAttribute name.
	 */
	public void setAttributeInclusion(String pAttribute)
	throws ConfigurationException {
		// Same delegation and exception propagation as setAttributeExclusion.
		mIndexConfiguration.addAttributeInclusion(pAttribute);
	}

	/**
	 * Enables or disables all the attributes of the specified element name, excepted the ones explicitly INCLUDED.
	 * If some attributes has been indexed previously, this previous indexation is
	 * not duplicated. If an attribute already exists in the XML INDEX model
	 * the new <I>xclusion is ignored</I>.
	 *
	 * @param pElement is the name of the element to include attribute indexation. If the pElement is effectively indexed itself,
	 * this indexation is not duplicated. pElement can be "*" to include the attribute indexation for all the elements.
	 * @param pAttribute is the name of the attribute to include.
	 *
	 * @throws ConfigurationException if a problem occurs while depending the pAttribute name.
	 */
	public void setAttributeOfElementExclusion(String pElement, String pAttribute)
	throws ConfigurationException {
		// pElement may be "*" to apply the rule to every element, as the wrapped configuration
		// defines.
		mIndexConfiguration.addAttributeOfElementExclusion(pElement, pAttribute);
	}

	/**
	 * Enables or disables all the attributes of the specified element name, excepted the ones explicitly EXCLUDED.
	 * If some attributes has been indexed previously, this previous indexation is
	 * not duplicated. If an attribute already exists in the XML INDEX model
	 * the new <I>nclusion is ignored</I>.
	 *
	 * @param pElement is the name of the element to exclude attribute indexation. If the pElement is effectively indexed itself,
	 * this indexation is not duplicated. pElement can be "*" to include the attribute indexation for all the elements.
	 * @param pAttribute is the name of the attribute to exclude.
	 *
	 * @throws ConfigurationException if a problem occurs while depending the pAttribute name.
	 */
	public void setAttributeOfElementInclusion(String pElement, String pAttribute)
	throws ConfigurationException
	{
		// Same delegation as setAttributeOfElementExclusion, including the "*" wildcard for
		// pElement.
		mIndexConfiguration.addAttributeOfElementInclusion(pElement, pAttribute);
	}

	/**
	 * Enables or disables all the elements except the ones explicitly INCLUDED.
	 * If some elements has been indexed previously, this previous indexation is
	 * not duplicated. If an element already exists in the XML INDEX model
	 * the new <I>Exclusion is ignored</I>.
	 *
	 * @param pElement is the name of the element to include indexation.
	 * @throws ConfigurationException if a problem occurs while dealing with some properties.
	 */
	public void setElementExclusion(String pElement)
	throws ConfigurationException {
		// Element rules are delegated as they are. Errors surface as ConfigurationException from
		// the wrapped configuration.
		mIndexConfiguration.addElementExclusion(pElement);
	}

	/**
	 * Enables or disables all the elements except the ones explicitly EXCLUDED.
	 * If some elements has been indexed previously, this previous indexation is
	 * not duplicated. If an element already exists in the XML INDEX model
	 * the new <I>nclusion is ignored</I>.
	 *
	 * @param pElement is the name of the element to exclude indexation.
	 * @throws ConfigurationException if a problem occurs while dealing with some properties.
	 */
	public void setElementInclusion(String pElement)
	throws ConfigurationException {
		// Same delegation and exception propagation as setElementExclusion.
		mIndexConfiguration.addElementInclusion(pElement);
	}

}
