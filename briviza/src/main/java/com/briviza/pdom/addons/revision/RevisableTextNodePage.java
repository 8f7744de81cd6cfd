/*
 * A text-node page that keeps per-node revision bits next to its data, storing them through a
 * RevisionHandler sized from the page's data array. Node OIDs become page-local slots by
 * subtracting firstOid. Serialization writes the revision info before the inherited page bytes,
 * and getByteCount adds both sizes so buffers fit.
 */
package com.briviza.pdom.addons.revision;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.Context;
import com.briviza.pdom.ds.TextNodePage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

public class RevisableTextNodePage extends TextNodePage implements Revisable
{

	/* Handle revision bits */
	protected final RevisionHandler revisionHandler;

	/* Basic constructor */
	public RevisableTextNodePage(Context context, int mPageIndex)
	{
		super(context, mPageIndex);
		// The handler is sized from the data array that the parent constructor leaves, so it must
		// come after super.
		revisionHandler = new RevisionHandler(context, data.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.addons.revision.Revisable#getIsRevised(java.lang.String, long)
	 */
	@Override
	public boolean getIsRevised(String revisionKey, long oid)
	{
		// Example: with firstOid 100, oid 103 maps to slot 3.
		return revisionHandler.getIsRevised(revisionKey, (int) (oid - firstOid));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.addons.revision.Revisable#setIsRevised(java.lang.String, long, boolean)
	 */
	@Override
	public void setIsRevised(String revisionKey, long oid, boolean isRevised)
	{
		revisionHandler.setIsRevised(revisionKey, (int) (oid - firstOid), isRevised);
		// Flags the page as changed, as the Revisable contract requires.
		hasChanged = true;
	}

	/** {@inheritDoc} */
	public void processElementForRevision(String revisionKey, long oid, String element)
	{
		revisionHandler.setIsRevised((int) (oid - firstOid), element);
	}

	@Override
	public void write(ByteBuffer b) throws PDOMException
	{
		revisionHandler.writeRevisionInfo(b);
		// Revision info comes first, and read consumes it in that same order, or the page data
		// would be parsed from the wrong offset.
		super.write(b);
	}

	@Override
	public int getByteCount() throws PDOMException
	{
		// Must equal the bytes write emits, so both parts are counted.
		return super.getByteCount() + revisionHandler.getByteCount();
	}

	@Override
	public void read(ByteBuffer b) throws CharacterCodingException, IOException, PDOMException
	{
		// order of read and write must be respected
		revisionHandler.readRevisionInfo(b);
		super.read(b);
	}

}
