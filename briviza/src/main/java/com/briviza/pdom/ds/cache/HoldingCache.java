/*
 * Keeps pages on hold outside a subclass's eviction-controlled cache, counting nested holds per
 * page index. Holding a page takes it out through removeFromCache, and the last release puts it
 * back through putIntoCache, so a held page can't be evicted in the meantime. flush writes a
 * changed page to the storage at its indexed offset and then frees the data server's lock on that
 * page.
 */
package com.briviza.pdom.ds.cache;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract cache implementation supporting 'hold' operations (pages that can't be removed from the cache whatever happens. 
 * @param <T_DataPage> The page type handled by the cache
 */
@SuppressWarnings("unchecked")
public abstract class HoldingCache<T_DataPage extends DataPage<StorableData>> implements Cache<T_DataPage> {


	private final Storage storage;

	/**
	 * Maps a page index to its hold counter, with one entry per held page.
	 */
	protected final Map<Integer,HoldingCounter> pagesOnHold = new HashMap<Integer,HoldingCounter>();  
	
	public HoldingCache (Storage storage) {
		this.storage = storage;
	}	
	
	
	/**
	 * The byte count is recorded in the page index before the offset is read, and the lock is
	 * freed even for unchanged pages.
	 */
	protected final void flush(T_DataPage page) throws PDOMException {
		if (page.getHasChanged()) {
			storage.getPageIndex().setByteCount(page.getIndex(), page.getByteCount());
			storage.write(page, storage.getPageIndex().getOffset(page.getIndex()));
		}
		storage.getContext().getDataServer().releaseLockForPage(page.getIndex());
	}
	
	public void hold (T_DataPage page) {
		Integer index = page.getIndex();
		if (pagesOnHold.containsKey(index)) {
			pagesOnHold.get(index).increment();
		} else {
			pagesOnHold.put(index, this.new HoldingCounter(page));
			removeFromCache(page);
		}
	}

	/**
	 * The page must be on hold; after two holds, only the second release returns it to the cache.
	 */
	public void release (T_DataPage page) {
		Integer index = page.getIndex();
		if (pagesOnHold.get(index).decrement() == 0) {
			putIntoCache(page);
			pagesOnHold.remove(index);
		}
	}
	
	/**
	 * Clears the hold whatever its count.
	 */
	public void remove (T_DataPage page) {
		pagesOnHold.remove(page.getIndex());
		removeFromCache(page);
	}

	abstract void removeFromCache (T_DataPage page);

	abstract void putIntoCache (T_DataPage page);
	
	
	public Collection<T_DataPage>  getHeld () {
		List<T_DataPage> result = new ArrayList<T_DataPage>();
		for (HoldingCounter hc : pagesOnHold.values()) {
			result.add(hc.target);
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "hold-pages=" + pagesOnHold.size() ;		
	}

	/**
	 * Internal structure used for supporting 'hold' operations.
	 */
	protected final class HoldingCounter {
		private static final boolean DEV_TRACE_HOLD_COUNTERS = false;
		
		final T_DataPage target;
		int count = 1;

		public HoldingCounter (T_DataPage page) {
			this.target = page;
		}

		public void increment() {
			count++;
		}

		public int decrement() {
			count--;
			return count;
		}
		
		@SuppressWarnings("boxing")
		@Override
		public String toString() {
			return target.toString() + ":"+count;
		}
	}
}
