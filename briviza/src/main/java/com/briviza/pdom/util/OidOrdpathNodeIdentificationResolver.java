/*
 * Turns node identification strings into identification objects and back. A string with three
 * parts ("code:oid:ordpath") becomes a DocumentNodeIdentification that carries the owner document
 * code. A string with two parts ("oid:ordpath") becomes an OrdpathNodeIdentification. Input is
 * validated by checkNodeIdentification before any parsing, and toString rebuilds the same
 * colon-joined form.
 */
package com.briviza.pdom.util;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.index.DocumentNodeIdentification;
import com.briviza.pdom.index.OrdpathNodeIdentification;
import com.briviza.pdom.tools.NodeIdentificationToolHelper;
import com.briviza.query.NodeIdentification;
import com.briviza.query.NodeIdentificationResolver;
import com.briviza.query.XMLQueryException;

import java.util.regex.Pattern;

public final class OidOrdpathNodeIdentificationResolver implements NodeIdentificationResolver {

	@Override
	public NodeIdentification toNodeIdentification(String nodeIdentification) throws XMLQueryException {
		// Validating first means malformed input ends as an XMLQueryException instead of a
		// NumberFormatException from the parsing below.
		if (!checkNodeIdentification(nodeIdentification)) {
			throw new XMLQueryException(new PDOMException(ExceptionSource.CAUSE.USAGE,"the given NodeIdentification '"+nodeIdentification+"' does not match the expected format 'code:oid:ordpath' or 'oid:ordpath'"));
		}

		String[] nodeIdentificationArray = NodeIdentificationToolHelper.separator.split(nodeIdentification);

		// In the three-part form the first field is parsed as the int owner document code.
		if (nodeIdentificationArray.length == 3) {
			return new DocumentNodeIdentification(
					NodeIdentificationToolHelper.splitOid(nodeIdentification),
					toOrdpathArray(NodeIdentificationToolHelper.splitOrdpath(nodeIdentification)),
					Integer.parseInt(NodeIdentificationToolHelper.split(nodeIdentification)[0]));
		}
		else {
			// Example: "42:1.-2.3" yields oid 42 and ordpath values [1, -2, 3].
			return new OrdpathNodeIdentification(
					Long.parseLong(nodeIdentificationArray[0]),
					toOrdpathArray(nodeIdentificationArray[1]));
		}
	}

	public static final String toString(OrdpathNodeIdentification nodeIdentification) { 
		String ret = "";

		String oidAndOrdpath = nodeIdentification.getIdentifier() + ":" + nodeIdentification.getOrdpath().toString();

		// A document code is prefixed only for DocumentNodeIdentification, so the output matches
		// the part count the parser expects.
		if (nodeIdentification instanceof DocumentNodeIdentification) {
			ret = DocumentNodeIdentification.class.cast(nodeIdentification).getOwnerDocumentCode() + ":" + oidAndOrdpath;
		}
		else {
			ret = oidAndOrdpath;
		}
		return ret;
	}

	@Override
	public String toString(NodeIdentification nodeIdentification) {
		// Any NodeIdentification that is not an OrdpathNodeIdentification fails this cast with a
		// ClassCastException.
		return OidOrdpathNodeIdentificationResolver.toString((OrdpathNodeIdentification) nodeIdentification);
	}

	private static final long[] toOrdpathArray(String ordpathString) {
		Pattern p = Pattern.compile("\\.");
		String[] ordpath = p.split(ordpathString);

		long[] result = new long[ordpath.length];
		for (int i = 0; i < ordpath.length; i++) {
			result[i] = Long.parseLong(ordpath[i]);
		}
		return result;
	}

	public static final boolean checkNodeIdentification(String nodeIdentification) {
		String[] nodeIdentificationArray = NodeIdentificationToolHelper.separator.split(nodeIdentification);

		if (nodeIdentificationArray.length == 3) {
			return NodeIdentificationToolHelper.checkDocumentNodeIdentification(nodeIdentification);
		}
		else if (nodeIdentificationArray.length == 2) {
			// The oid must be digits only, and the ordpath must be dot-separated integers, each
			// optionally negative: "1.-2.3" passes, "1..3" and "-" fail.
			return Pattern.compile("\\d+?").matcher(nodeIdentificationArray[0]).matches() && 
					Pattern.compile("(\\-??\\d+?\\.)*?\\-??\\d+?").matcher(nodeIdentificationArray[1]).matches();
		}
		else {
			// Any other part count is rejected.
			return false;
		}
	}
}
