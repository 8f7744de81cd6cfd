package com.briviza.pdom;

/**
 * Exception signalant le non respect des conditions d'accès aux documents.
 * 
 */
@SuppressWarnings("serial")
public class UnreservedDocumentException extends Exception {

  /**
   * Checked, unlike PDOMException, so callers must declare or handle it.
   */
  public UnreservedDocumentException(final String userMessage) {
    super(userMessage);
  }

}
