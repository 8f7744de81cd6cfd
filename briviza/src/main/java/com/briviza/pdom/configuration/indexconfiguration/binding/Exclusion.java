package com.briviza.pdom.configuration.indexconfiguration.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One &lt;exclusion element-name="..." attribute-name="..."/&gt;. Either attribute may be absent:
 * an element alone excludes the element, an attribute alone excludes it everywhere, both exclude
 * the attribute of that element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Exclusion {

	@XmlAttribute(name = "element-name")
	protected String elementName;

	@XmlAttribute(name = "attribute-name")
	protected String attributeName;

	/**
	 * @return the element name, or null
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @return the attribute name, or null
	 */
	public String getAttributeName() {
		return attributeName;
	}
}
