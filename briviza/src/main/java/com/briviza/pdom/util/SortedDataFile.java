package com.briviza.pdom.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Fixed size items stored in key order in a file, looked up by binary search.
 */
public class SortedDataFile {

	/**
	 * Reads items in index order from a starting index, using its own read-only file handle. The
	 * handle is opened only if at least one item remains. It is closed after the last item is
	 * read, when a read fails, or by close.
	 */
	public class Iterator {
		
		private byte[] mReadBuffer;

		private RandomAccessFile mFD = null;
		
		/**
		 * 
		 * @throws IOException
		 */
		protected Iterator(int index) throws IOException {
			
			mReadBuffer = new byte[mItemFactory.size()];
			mIndex = index;
			
			// A start index at or past mCount leaves mFD null, so hasNext is false from the start
			// and no file is opened.
			if (mIndex < mCount) {
				mFD = new RandomAccessFile(mFile, "r");
			}
			
		}
		/**
		 * 
		 * @return boolean
		 */
		public boolean hasNext() {
			
			return mIndex < mCount;
			
		}
		/**
		 * 
		 * @return the next SortedDataItem
		 * @exception java.io.IOException if the item cannot be read.
		 * @exception java.util.NoSuchElementException if there is no more item.
		 */
		public SortedDataItem next() throws IOException {
			
			if (mIndex >= mCount) {

				assert mFD == null;
				throw new NoSuchElementException();
				
			}

			try {
				
				SortedDataItem item = deserialize(mFD, getOffset(mIndex), mReadBuffer);
				mIndex++;
				
				// Once the last item is read, the handle and buffer are released at once, so a
				// fully consumed iterator holds no open file.
				if (mIndex == mCount) {
					
					mFD.close();
					mFD = null;
					mReadBuffer = null;
					
				}
				
				return item;
				
			}
			catch (IOException e) {					

				// The handle is closed before the exception is rethrown, so a failed read does not
				// keep the file open.
				try { mFD.close(); } catch (Exception ignored) {}
				mFD = null;
				
				throw e;
				
			}			
			
		}
		
		/**
		 * Closes the file for a caller that stops before the last item; hasNext is then false.
		 * @exception java.io.IOException if the file cannot be closed.
		 */
		public void close() throws IOException {
			
			mIndex = mCount;
			mReadBuffer = null;
			
			if (mFD != null) {
				
				mFD.close();
				mFD = null;
				
			}
			
		}
		/**
		 * Releases the read buffer and closes the file if still open.
		 * @exception java.lang.Throwable
		 */
		protected void finalize() throws java.lang.Throwable {
			
			try {
				
				mReadBuffer = null;
	
				if (mFD != null) {
					
					try { mFD.close(); } catch (Exception ignored) {}
					mFD = null;
					
				}
				
			}
			finally {

				super.finalize();

			}
			
		}
		
		private int mIndex;

	}

	public SortedDataFile(File file, long baseOffset, int count, SortedDataItem.Factory itemFactory) {

		mFile = file;
		mBaseOffset = baseOffset;					

		mCount = count;
		mItemFactory = itemFactory;		
		
	}
	
	/**
	 * 
	 * @return int
	 */
	public int length() {
		
		return mCount;
		
	}
	/**
	 * 
	 * @return the item with the given key, or null if none
	 * @param key java.lang.String
	 * @exception java.io.IOException if the file cannot be read.
	 */
	public SortedDataItem find(String key) throws IOException {
		
		// This list receives the matched item from the private find, which can only return an
		// index.
		List existingInstance = new ArrayList(1);

		int existingInstanceOrigin = find(key, existingInstance);
		
		if (existingInstanceOrigin >= 0) {
			
			return (SortedDataItem)existingInstance.get(0);
			
		}
		
		return null;
		
	}

	/**
	 * Binary search of the key.
	 * @return the index of the key, or -(insertion point + 1) if not found
	 * @param key java.lang.String
	 * @param existingInstances receives the found item, may be null
	 */
	private int find(String key, List existingInstances)
		throws IOException {

		RandomAccessFile fd = null;
		
		try {
			
			fd = new RandomAccessFile(mFile, "r");
			
			byte[] readBuffer = new byte[mItemFactory.size()];
			
			int low = 0;
			int high = mCount - 1;
			
			while (low <= high) {
		
				// The unsigned shift keeps the midpoint non-negative even when low + high goes
				// past Integer.MAX_VALUE.
				int mid = (low + high) >>> 1;
	
				long offset = getOffset(mid);			
	
				SortedDataItem item = deserialize(fd, offset, readBuffer);
				
				// The search is only valid if items are stored in ascending order of their keys as
				// ordered by compareTo.
				int cmp = ((Comparable)item.getKey()).compareTo(key); 
		
				if (cmp < 0) {
					
					low = mid + 1;
					
				}
		    
				else if (cmp > 0) {
					
					high = mid - 1;
					
				}		    
		    
				else {					
					
					if (existingInstances != null) {
						
						existingInstances.add(item);
						
					}						
					
					return mid; // key found
					
				}
				
			}
			
			// For example, a key that falls between items 2 and 3 ends with low = 3 and returns
			// -4. A key below every item returns -1, so a miss is always negative.
			return -(low + 1);  // key not found.
			
		}
		finally {
			
			if (fd != null) {
				
				try { fd.close(); } catch (Exception ignored) {}
				fd = null;
				
			}

		}
		
	}

	/**
	 * Reads the item stored at the given offset.
	 * @throws IOException 
	 */
	protected SortedDataItem deserialize(RandomAccessFile fd, long offset, byte[] readBuffer) throws IOException {

		fd.seek(offset);			
		
		fd.readFully(readBuffer);
		
		return mItemFactory.deserialize(ByteBuffer.wrap(readBuffer));
		
	}
	
	protected long getOffset(int index) {

		// For example, with a base offset of 100 and an item size of 16, index 3 starts at byte
		// 148.
		return mBaseOffset + ((long) index * mItemFactory.size());
		
	}

	/**
	 * Iterates over all items.
	 */
	public Iterator iterator() throws IOException {
		
		return iterator(0);
		
	}
	/**
	 * 
	 * @return an iterator starting at the first item whose key is not less than the given one
	 * @param baseString java.lang.String
	 * @exception java.io.IOException if the file cannot be read.
	 */
	public Iterator iterator(String baseString) throws IOException {

		int base = find(baseString, null);
		
		if (base < 0) {
			
			// This undoes the -(insertion point + 1) encoding, so -4 becomes 3: the first item
			// whose key is greater than the given one.
			base = -base - 1;
			
		}
		
		return iterator(base);
		
	}
	/**
	 * 
	 * @return an iterator starting at the given index
	 * @param base int
	 */
	private Iterator iterator(int base) throws IOException {
		
		return new Iterator(base);
		
	}
	
	protected final int 			mCount;
	private final long 			mBaseOffset;
	protected final File			mFile;
	protected final SortedDataItem.Factory	mItemFactory;
	
}
