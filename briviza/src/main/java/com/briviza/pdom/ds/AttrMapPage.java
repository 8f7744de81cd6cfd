package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.PAttrMapData;
import com.briviza.pdom.data.PIndexedAttrMapData;

import java.nio.ByteBuffer;

public final class AttrMapPage extends StorableDataPage<PAttrMapData>
{
   public AttrMapPage(Context context, int index)
   {
      // One slot for each node the storage allows per page.
      super(context, index, DataPage.Type.ATTR_MAP, new PAttrMapData[context.getNodesPerPage()]);
   }
   
   protected PAttrMapData createData(ByteBuffer data) throws PDOMException
   {
      // A structurally indexed context gets the indexed map variant. The data buffer is not used
      // here, and -1 leaves the oids unassigned.
      if (context.isStructuralIndexed())
      {
         return new PIndexedAttrMapData(context.getDataServer().getPage(this.index), -1, -1);
      }
      else
      {
         return new PAttrMapData(context.getDataServer().getPage(this.index), -1, -1);
      }
   }
}
