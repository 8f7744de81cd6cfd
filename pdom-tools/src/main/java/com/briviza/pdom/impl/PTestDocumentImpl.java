/*
 * Wraps an existing document so that it answers two extra feature names, an index test helper and
 * the document's storage, and hands every other feature name to the parent class. Names match
 * case-insensitively, with or without a leading "+". The helper is created on first request and
 * reused after that, and isSupported reports the same names as supported.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.index.util.IndexTestHelper;

public class PTestDocumentImpl extends PDocumentImpl
{
	private IndexTestHelper indexTestHelper;

	public PTestDocumentImpl(final PDocumentImpl sourceDocument)
	{
		// Reuses the source document's oid and context, so the helper and storage returned below
		// work on that document's data.
		super(sourceDocument.getOid(), sourceDocument.mContext);
	}

	@Override
	public Object getFeature(final String aFeatureName, final String aVersion) throws PDOMRuntimeException
	{
		if (("+" + PDOMImplementation.INDEXHELPER_FEATURE).equalsIgnoreCase(aFeatureName)
				|| PDOMImplementation.INDEXHELPER_FEATURE.equalsIgnoreCase(aFeatureName))
		{
			// The helper is built once and cached. Its constructor's checked PDOMException is
			// rewrapped because this method declares only PDOMRuntimeException.
			if (indexTestHelper == null)
			{
				try
				{
					indexTestHelper = new IndexTestHelper(mContext);
				}
				catch (final PDOMException e)
				{
					throw new PDOMRuntimeException(e);
				}
			}
			return indexTestHelper;
		}
		else if (PDOMImplementation.PDOM_STORAGE_FEATURE.equalsIgnoreCase(aFeatureName)
				|| ("+" + PDOMImplementation.PDOM_STORAGE_FEATURE).equalsIgnoreCase(aFeatureName))
		{
			return mContext.getStorage();
		}
		else
		{
			// Any name other than the four accepted forms falls through to the parent, which also
			// receives the version.
			return super.getFeature(aFeatureName, aVersion);
		}
	}

	@Override
	public boolean isSupported(final String featureName, final String version)
	{
		return (("+" + PDOMImplementation.INDEXHELPER_FEATURE).equalsIgnoreCase(featureName)
				|| PDOMImplementation.INDEXHELPER_FEATURE.equalsIgnoreCase(featureName)
				|| PDOMImplementation.PDOM_STORAGE_FEATURE.equalsIgnoreCase(featureName)
				|| ("+" + PDOMImplementation.PDOM_STORAGE_FEATURE).equalsIgnoreCase(featureName)) ? true
						: super.isSupported(featureName, version);
	}

}
