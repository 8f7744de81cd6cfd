/*
 * Declares the lifecycle of an on-disk structure: checking existence, creating, opening, flushing,
 * closing and deleting it, where flush and close may also raise DOM load-and-save and XML factory
 * errors.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.ls.LSException;

public interface Persistent{
	boolean exists();

	void create() throws IOException, PDOMException;

	void open() throws IOException, PDOMException;

	void close() throws IOException, LSException, ClassCastException, FactoryConfigurationError, PDOMException;

	boolean delete() throws IOException, PDOMException;

	void flush() throws IOException, LSException, ClassCastException, FactoryConfigurationError, PDOMException;
}
