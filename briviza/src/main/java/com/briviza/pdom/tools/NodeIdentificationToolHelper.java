package com.briviza.pdom.tools;

import com.briviza.pdom.index.OrdpathNodeIdentification;

import java.util.regex.Pattern;

/**
 * Reads the string form "code:oid:ordpath" of a document node identification, e.g. "2:15:1.3.5"
 * (the form OidOrdpathNodeIdentificationResolver prints). The split methods expect a form that
 * checkDocumentNodeIdentification accepts.
 */
public final class NodeIdentificationToolHelper {

	public static final Pattern separator = Pattern.compile(OrdpathNodeIdentification.PREFIX_SEPARATOR);

	/**
	 * Document code and oid are unsigned digits; the ordpath is dot-separated integers that may be
	 * negative.
	 */
	private static final Pattern DOCUMENT_NODE_IDENTIFICATION = Pattern.compile("\\d+:\\d+:(-?\\d+\\.)*-?\\d+");

	private NodeIdentificationToolHelper() {
	}

	/**
	 * @return the parts: [0] the document code, [1] the oid, [2] the ordpath
	 */
	public static String[] split(String nodeIdentification) {
		return separator.split(nodeIdentification);
	}

	/**
	 * @return true if the string has the form "code:oid:ordpath"
	 */
	public static boolean checkDocumentNodeIdentification(String nodeIdentification) {
		return DOCUMENT_NODE_IDENTIFICATION.matcher(nodeIdentification).matches();
	}

	public static int splitDocumentCode(String nodeIdentification) {
		return Integer.parseInt(split(nodeIdentification)[0]);
	}

	public static Long splitOid(String nodeIdentification) {
		return Long.valueOf(split(nodeIdentification)[1]);
	}

	public static String splitOrdpath(String nodeIdentification) {
		return split(nodeIdentification)[2];
	}
}
