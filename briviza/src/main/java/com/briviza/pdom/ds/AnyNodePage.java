/*
 * A storable node page of type ANY_NODE that accepts only CDATA, comment, document, doctype,
 * element and processing-instruction nodes.
 */
package com.briviza.pdom.ds;

import org.w3c.dom.Node;

public class AnyNodePage extends StorableNodePage
{

   public AnyNodePage(Context context, int index)
   {
      super(context, index, DataPage.Type.ANY_NODE);
   }

   public boolean isCompatibleNodeType(short shortType)
   {
      switch (shortType)
      {
         case Node.CDATA_SECTION_NODE:
         case Node.COMMENT_NODE:
         case Node.DOCUMENT_NODE:
         case Node.DOCUMENT_TYPE_NODE:
         case Node.ELEMENT_NODE:
         case Node.PROCESSING_INSTRUCTION_NODE:
            return true;
         // Text, attribute, entity and any other node type are rejected here.
         default:
            return false;
      }
   }

}
