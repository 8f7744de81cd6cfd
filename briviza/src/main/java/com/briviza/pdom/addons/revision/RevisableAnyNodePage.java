package com.briviza.pdom.addons.revision;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.AnyNodePage;
import com.briviza.pdom.ds.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;

/**
 * An AnyNodePage that can manage revisions (revision add-on).
 * 
 */
public class RevisableAnyNodePage extends AnyNodePage implements Revisable
{

	/* Handler for revision */
	protected final RevisionHandler revisionHandler;

	/**
	 * Create an empty page with given context.
	 * 
	 * @param mPageIndex
	 *            int Index of the page
	 */
	public RevisableAnyNodePage(Context context, int mPageIndex)
	{
		super(context, mPageIndex);
		// The superclass constructor must already have allocated data, because the revision bits
		// are sized from data.length.
		revisionHandler = new RevisionHandler(context, data.length);
	}

	/** {@inheritDoc} */
	public void processElementForRevision(String revisionKey, long oid, String element)
	{
		revisionHandler.beginOrEndRevision(revisionKey, element);
		// The slot index is the OID relative to the page's first OID: firstOid 100 and oid 103
		// give slot 3. The OID must belong to this page.
		revisionHandler.setIsRevised((int) (oid - firstOid), element);
	}

	@Override
	public void write(ByteBuffer b) throws PDOMException
	{
		// Revision info is written before the page data, and read consumes it in the same order,
		// so both methods must change together.
		revisionHandler.writeRevisionInfo(b);
		super.write(b);
	}

	@Override
	public int getByteCount() throws PDOMException
	{
		// Buffers are sized from this, so it must count exactly the bytes write produces.
		return super.getByteCount() + revisionHandler.getByteCount();
	}

	@Override
	public void read(ByteBuffer b) throws CharacterCodingException, IOException, PDOMException
	{
		// order of read and write must be respected
		revisionHandler.readRevisionInfo(b);
		super.read(b);
	}

	/* (non-Javadoc)
	 * @see com.briviza.pdom.addons.revision.Revisable#getIsRevised(java.lang.String, long)
	 */
	public boolean getIsRevised(String revisionKey, long oid)
	{
		return revisionHandler.getIsRevised(revisionKey, (int) (oid - firstOid));
	}

	/* (non-Javadoc)
	 * @see com.briviza.pdom.addons.revision.Revisable#setIsRevised(java.lang.String, long, boolean)
	 */
	public void setIsRevised(String revisionKey, long oid, boolean isRevised)
	{
		revisionHandler.setIsRevised(revisionKey, (int) (oid - firstOid), isRevised);
		// Marks the page as changed so the new bit gets persisted.
		hasChanged = true;
	}

}
