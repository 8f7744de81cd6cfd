/*
 * Declares what a data server and its pages ask of an open store: storage and index storage,
 * configuration, dictionaries, string encoders, compression buffers, logging, and lifecycle calls
 * such as flush, close, copy and delete. Being a StatusHandler, a context also takes the dirty and
 * clean notices a data server sends.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.IRuntimeConfigurationViewer;
import com.briviza.pdom.configuration.StorageConfiguration;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.impl.PNameListImpl;
import com.briviza.pdom.log.LocaleFormatter;
import com.briviza.pdom.log.LocalizedLogger;
import com.briviza.pdom.util.Dictionary;
import com.briviza.pdom.util.DictionaryFile;
import com.briviza.pdom.util.StringDecoder;
import com.briviza.pdom.util.StringEncoder;
import com.briviza.query.XMLQueryHelper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Gathers serializers/de-serializers and statements of immutability (identical for every objects)
 */
public interface Context extends StatusHandler {

  /**
   * Give the buffers a compressed page is read from and written to, built over the caller's byte
   * array and length.
   */
  ByteBuffer getDecompressedReadBuffer(byte [] buffer, int length);
  ByteBuffer getCompressedWriteBuffer(byte [] buffer, int length);
  
  boolean exists(File file);

  void flush() throws IOException, PDOMException;
  void close() throws IOException, PDOMException;
  LocalizedLogger getLogger();
  DataServer getDataServer() throws PDOMException;
  Storage getStorage();
  boolean isThreadSafe();
  URI getUri();
  File getFile();
  IndexStorage getIndexStorage() throws PDOMException;
  XMLQueryHelper getXmlQueryHelper(Document document);
  XMLQueryHelper getXmlQueryHelper();
  StorageConfiguration getStorageConfiguration();
  IRuntimeConfigurationViewer getRuntimeConfiguration();
  LocaleFormatter getLocaleFormatter();
  /**
   * When false, a data server reports no node as deleted and loads no page to check.
   */
  boolean isReadWrite();
  boolean isStructuralIndexed();
  boolean isFTIndexed();
  boolean isIdIndexed();
  /**
   * Fixed number of node slots per page; a data server divides an oid by it to find the page
   * number.
   */
  int getNodesPerPage();
  /**
   * Decides whether new elements carry a child path and an id.
   */
  boolean isWithNodeIdentification();
  String getCharset();
  /**
   * When true, data servers wrap each new page in a compressing page.
   */
  boolean isCompressed();
  ECompressionLevel getCompressionLevel();
  StringDecoder getUtfDecoder();
  StringEncoder getUtfEncoder();
  boolean isFlushInProgress();
  Dictionary getTagNamesDictionary() throws PDOMException;
  Dictionary getNSNamesDictionary() throws PDOMException;

  boolean isOpen();
  DTDFragmentStorage getDtdFragmentStorage();
  boolean rename(String name);

  boolean delete() throws IOException, PDOMException;
  boolean copy(File newFile) throws IOException;
  PNameListImpl getPrefixUriMappings() throws PDOMException;
  DictionaryFile getFullTextTokensDictionary() throws PDOMException;
  DictionaryFile getAttributeValuesDictionary() throws PDOMException;

  int getDocumentCode(long oid) throws PDOMException;
  void removeDocument(int documentCode) throws DOMException, PDOMException;
  long getTimestamp();
  void cancel() throws PDOMException;
  void unlockContainer() throws PDOMException;
  void lockContainer() throws PDOMException;
  int getPhysicalDefragmentionRate();
  
  public void revisionEndDocument(String name);
  public void revisionStartDocument();
}
