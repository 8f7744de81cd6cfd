package com.briviza.pdom.util;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * Handle the progress action for long tasks like the PDOM constructor. This class centralize the computation of the progress value based on
 * the number of characters already read. It also converts this value to a percent level (1-100) and allows the client to be only notified when
 * a minimum amount of data have been processed.
 *   
 */
public final class ProgressHandler
{

	/** Progress control callback for the document building. */
	private final ProcessActionListener mProgressController;

	/** Stream of the source document. */
	private InputStream mInputStream;

	/** Progress action total size. */
	private int mTotalSize;

	/** Progress action step. */
	private final int mStep;

	/** Progress action number of bytes already notified */
	private int mNbBytesAlreadyNotified;

	/**
	 * Set the progress controller and attach the progress handler to the given stream.
	 * @param pProgressController progress actions listener.
	 * @param pInputSource input source from which to process the progress
	 * @throws IOException if the available amount of bytes cannot be read from the given input source
	 */
	public ProgressHandler(final ProcessActionListener pProgressController, 
			final InputSource pInputSource) throws IOException
	{
		mProgressController = pProgressController;
		mInputStream = pInputSource.getByteStream();
		mNbBytesAlreadyNotified = 0;

		if (mInputStream != null)
		{
			// Does not support more than 2G of data
			mTotalSize = mInputStream.available();
			// About 1% of the input per step. The floor of 1 avoids dividing by zero for inputs of
			// under 100 bytes. Example: 250 bytes give a step of 2.
			mStep = Math.max(1, mTotalSize / 100);
		}
		else
		{
			// Error, this message is not localized.
			throw new IOException("impossible to locate source stream during progress action.");
		}
	}

	/** Update progress when constructing document. */
	public final void updateProgress()
	{
		try
		{
			// Does not support more than 2G of data
			final int progressDelta = mTotalSize - mInputStream.available() - mNbBytesAlreadyNotified;

			// Only whole steps are reported, and the remainder carries over to the next call.
			// Example: step 2 and delta 5 report 2 steps and leave 1 byte. The listener gets the
			// step count, not a total.
			if (progressDelta >= mStep)
			{ // notify only if minimal step is reached

				// notify the current count of processed characters
				final int stepCount = (progressDelta / mStep);
				mNbBytesAlreadyNotified += stepCount * mStep;

				mProgressController.progressStatusChanged(stepCount);
			}
		}
		catch (final IOException exc)
		{
			// don't handle end of file.
		}
	}
}
