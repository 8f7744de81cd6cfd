/*
 * Declares a contract whose implementers accept one of two MODE values through a setter.
 */
package com.briviza.pdom.util;

public interface Synchronizable
{
	enum MODE {SYNCHRONIZED, UNSYNCHRONIZED};
	
	public void setSynchronizationMode (MODE inMode);
}
