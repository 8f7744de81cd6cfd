/*
 * Joins structural, text and attribute-declaration callbacks into one type, adding no methods.
 */
package com.briviza.pdom.sax;

public interface IndexHandler extends StructuralIndexHandler, TextIndexHandler,
		AttributeDeclarationIndexHandler {

}
