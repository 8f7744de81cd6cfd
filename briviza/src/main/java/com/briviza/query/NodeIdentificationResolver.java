package com.briviza.query;

/**
 * Converts node identifications to and from their string form.
 */
public interface NodeIdentificationResolver {

	NodeIdentification toNodeIdentification(String nodeIdentification) throws XMLQueryException;

	String toString(NodeIdentification nodeIdentification);
}
