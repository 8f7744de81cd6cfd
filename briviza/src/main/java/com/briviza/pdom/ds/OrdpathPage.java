/*
 * A data page of ordpath entries, with one slot per node on the page.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.OrdpathData;

import java.nio.ByteBuffer;

final public class OrdpathPage extends StorableDataPage<OrdpathData>
{

	public OrdpathPage(final Context context, final int indexPage)
	{
		// The slot array length comes from the context; for example, 64 nodes per page gives 64
		// slots.
		super(context,indexPage,DataPage.Type.ORDPATH,new OrdpathData[context.getNodesPerPage()]);
	}

	@Override
	protected OrdpathData createData(final ByteBuffer byteBuffer) throws PDOMException {
		// Builds the data from the page that the context's data server returns for this page's
		// index.
		return new OrdpathData(context.getDataServer().getPage(index));
	}
}
