package com.briviza.pdom.configuration.indexconfiguration.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of an exclusion file (exclusion-schema.xsd): &lt;exclusions&gt; holding any number of
 * &lt;exclusion&gt;.
 */
@XmlRootElement(name = "exclusions")
@XmlAccessorType(XmlAccessType.FIELD)
public class Exclusions {

	@XmlElement(name = "exclusion")
	protected List<Exclusion> exclusion;

	/**
	 * @return the live list of exclusions, never null
	 */
	public List<Exclusion> getExclusion() {
		if ( exclusion == null ) {
			exclusion = new ArrayList<Exclusion>();
		}
		return exclusion;
	}
}
