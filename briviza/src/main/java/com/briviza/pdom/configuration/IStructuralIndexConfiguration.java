package com.briviza.pdom.configuration;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.repository.IRepositoryPersistency;

import java.io.InputStream;

/**
 * Structural index configuration
 * 
 */
public interface IStructuralIndexConfiguration extends IRepositoryPersistency {
	/**
	 * apply case mode to passed expression
	 * 
	 * @param expression
	 *            identifier name or attribute value
	 * @param caseMode
	 *            lower/upper case name (ie LOWER, ignore case: true, UPPER,
	 *            otherwise)
	 * @return expression with case mode applied
	 */
	public String applyCase(String expression, String caseMode);

	/**
	 * Do we depend on identifier/id tag ?
	 * 
	 * @return true if yes
	 */
	public boolean getIsIdIndexed();

	/**
	 * set id tag support
	 * 
	 * @param isIdIndexed
	 *            we enable or not the index with id attributes (ie
	 *            setIdIndexed(true) => enable and setIdIndexed(false) => disable)
	 */
	public void setIsIdIndexed(boolean isIdIndexed);

	/**
	 * is total indexation ?
	 * 
	 * @return true if total indexation
	 */
	public boolean isTotalIndexation();

	/**
	 * 
	 * @param attribute
	 *            attribute name
	 * @param element
	 *            element name
	 * @return true if element attribute is indexed
	 */
	public boolean isAttributeIndexed(String attribute, String element)
			throws ConfigurationException;

	/**
	 * Declares PDOMException, whereas isAttributeIndexed declares ConfigurationException, so
	 * callers of both must handle each.
	 */
	public boolean isElementIndexed(String element) throws PDOMException;

	public int getMaxAttributeValueLength();

	public void setMaxAttributeValueLength(int maxAttributeValueLength);

	/**
	 * Exclusions are read from a stream. Since no IOException is declared, unreadable or malformed
	 * input is reported as PDOMException.
	 */
	public void setExclusions(InputStream streamExclusions)
			throws PDOMException;

	/**
	 * Same stream contract as setExclusions. The stream decides which attribute values keep their
	 * case, which feeds applyCase.
	 */
	public void setAttributeValueCaseSensitiveness(
			InputStream streamAttributeValueSensitiveness)
			throws PDOMException;
}
