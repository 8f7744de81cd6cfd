package com.briviza.pdom.configuration.indexconfiguration.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a case-sensitiveness file (case-sensitiveness-schema.xsd):
 * &lt;attribute-value-case-insensitivity&gt; holding any number of &lt;attribute name="..."/&gt;,
 * the attributes whose values are indexed without regard to case.
 */
@XmlRootElement(name = "attribute-value-case-insensitivity")
@XmlAccessorType(XmlAccessType.FIELD)
public class AttributeValueCaseInsensitivity {

	@XmlElement(name = "attribute")
	protected List<AttributeValueCaseInsensitivity.Attribute> attribute;

	/**
	 * @return the live list of attributes, never null
	 */
	public List<AttributeValueCaseInsensitivity.Attribute> getAttribute() {
		if ( attribute == null ) {
			attribute = new ArrayList<AttributeValueCaseInsensitivity.Attribute>();
		}
		return attribute;
	}

	/**
	 * One &lt;attribute name="..."/&gt;.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Attribute {

		@XmlAttribute(name = "name", required = true)
		protected String name;

		/**
		 * @return the attribute name
		 */
		public String getName() {
			return name;
		}
	}
}
