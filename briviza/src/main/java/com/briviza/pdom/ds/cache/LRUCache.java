/*
 * Caches pages in an access-ordered map capped at cacheSize, while held pages stay in the
 * inherited hold map. When a put pushes the size above cacheSize, the least recently used page is
 * flushed and dropped, and a storage failure surfaces as a PDOMRuntimeException from that put.
 * Lookups and dirtiness checks cover both the map and the held pages.
 */
package com.briviza.pdom.ds.cache;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.Storage;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<T_DataPage extends DataPage<StorableData>> extends HoldingCache<T_DataPage> {


	private final LinkedHashMap<Integer, T_DataPage> map ;
	protected final int cacheSize;
	
	public LRUCache (int cacheSize, Storage storage) {
		super(storage);
		this.cacheSize = cacheSize;
		
		// Entries are kept in access order, so each get or put of an index moves it to the end.
		// Eviction takes the least recently used one.
		map = new LinkedHashMap<Integer, T_DataPage>(cacheSize, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, T_DataPage> eldest) {
				// With cacheSize 2, a third put makes the size 3, so the eldest entry is flushed
				// and removed.
				boolean remove = size() > LRUCache.this.cacheSize;
				if (remove && eldest.getValue() != null) {
					try {
						flush(eldest.getValue());
					} catch (PDOMException e) {
						throw new PDOMRuntimeException (e);
					}
				}
				return remove;
			}

		};
	}

	
	@Override
	public void flush() throws PDOMException {
		// Cached pages stay in the map after being written; held pages are not written here, and
		// any left on hold make flush fail after the others are saved.
		for (T_DataPage p : map.values()) {
			super.flush(p);
		}
		if (!pagesOnHold.isEmpty()) {
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "There are pages on hold left : " + pagesOnHold.values());
		}
	}


	@Override
	void putIntoCache(T_DataPage page) {
		put (page);
	}

	@Override
	void removeFromCache(T_DataPage page) {
		map.remove(page.getIndex());
	}

	
	@Override
	public T_DataPage get(int index) {
		// A map hit counts as use and reorders the map; held pages are only searched after a miss.
		T_DataPage result = map.get(index);
		if (result == null) {
			// Not in the cache : is it in the 'hold' storage ?
			HoldingCounter hc =  pagesOnHold .get(index);
			if (hc == null) {
				return null;
			} else {
				return hc.target;
			}
		}
		return result;
	}

	@Override
	public boolean isDirty() {
		for (T_DataPage page : map.values()) {
			if (page.getHasChanged()) {
				return true;
			}
		}
		
		for (HoldingCounter page : pagesOnHold.values()) {
			if (page.target.getHasChanged()) {
				return true;
			}
		}
		
		return false;
	}


	@Override
	public void put(T_DataPage page) {
		map.put(page.getIndex(), page);
	}	


	@Override
	public String toString() {
		return super.toString() +" map-size=" + map.size() + " max-size=" + cacheSize ;		
	}

}
