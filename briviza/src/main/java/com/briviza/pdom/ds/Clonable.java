package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

/**
 * Objects giving a copy of themselves. Extends Cloneable so that implementors may use Object.clone().
 */
public interface Clonable extends Cloneable {

	/**
	 * @return a copy of this object
	 * @throws PDOMException when the copy cannot be made
	 */
	Object getClone() throws PDOMException;
}
