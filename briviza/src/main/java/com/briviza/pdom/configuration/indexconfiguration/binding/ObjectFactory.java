package com.briviza.pdom.configuration.indexconfiguration.binding;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and
 * Java element interface generated in the
 * com.briviza.pdom.configuration.indexconfiguration.binding package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {
	/**
	 * Create a new Exclusions
	 * 
	 * @return new Exclusions
	 */
	public Exclusions createExclusions() {
		// Each create method returns a new, empty instance for JAXB to fill during unmarshalling;
		// keep one method per bound type so the registry stays complete.
		return new Exclusions();
	}

	/**
	 * Create s new Exclusion
	 * 
	 * @return new Exclusion
	 */
	public Exclusion createExclusion() {
		return new Exclusion();
	}

	/**
	 * Create a new AttributeValueCaseInsensitivity$Attribute
	 * 
	 * @return new
	 *         com.briviza.pdom.configuration.indexconfiguration.binding.AttributeValueCaseInsensitivity$
	 *         Attribute
	 */
	public AttributeValueCaseInsensitivity.Attribute createAttributeValueCaseInsensitivityAttribute() {
		// Attribute is a nested class of AttributeValueCaseInsensitivity, so the factory method
		// name joins both simple names.
		return new AttributeValueCaseInsensitivity.Attribute();
	}

	/**
	 * Create a new AttributeValueCaseInsensitivity
	 * 
	 * @return new AttributeValueCaseInsensitivity
	 */
	public AttributeValueCaseInsensitivity createAttributeValueCaseInsensitivity() {
		return new AttributeValueCaseInsensitivity();
	}
}
