/*
 * Keeps data pages in a bounded least-recently-used map keyed by each page's int index, on top of
 * HoldingCache's pagesOnHold table. When the map is full, inserting a new page evicts the oldest
 * one and hands it to HoldingCache.flush. Lookups, the dirty check and the full flush each consult
 * both the map and the held pages. The inner map adds int-keyed operations in which the index
 * itself serves as the hash and is the only thing compared, so no key objects are stored.
 */
package com.briviza.pdom.ds.cache;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.Storage;
import com.briviza.pdom.util.IntegerCache;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.collections.map.LRUMap;

public final class ApacheLRUMapCache <T_DataPage extends DataPage> extends HoldingCache<T_DataPage> {

	private static final boolean DEV_USE_LOCAL_INTEGER_CACHE = false ;
	/**
	 * Dev mode to use Integer keys instead of int keys with the underlying map 
	 */
	private static final boolean DEV_USE_KEY_OBJECTS = false;

	/**
	 * Optional cache of reused {@link Integer} objects, not used (always null)
	 */
	private final IntegerCache localIntegerCache ;

	/**
	 * Bounded to cacheSize entries, and flushes each page it evicts through this cache.
	 */
	private final FlushingIntLRUMap map;

	public ApacheLRUMapCache(int cacheSize, Storage storage) {
		super(storage);
		this.map = new FlushingIntLRUMap(cacheSize, this);
		this.localIntegerCache = null ;
	}

	public void flush() throws IOException, PDOMException{
		// Flushes every mapped page first, then requires pagesOnHold to be empty, so pages still
		// held when the mapped pages are done make this method throw.
		for (DataPage dp : (Collection<DataPage>) map.values()) {
			flush((T_DataPage) dp);
		}
		if(!pagesOnHold.isEmpty()){
			throw new PDOMException(ExceptionSource.CAUSE.PERSISTENCY, "There are pages on hold left : "+pagesOnHold.values());
		}
	}

	public void put(T_DataPage value) {
		// The value's static type is T_DataPage, so this calls the int-keyed put(int, T_DataPage)
		// overload.
		map.put(value.getIndex(), value);
	}

	public T_DataPage get(int key) {
		T_DataPage page = (T_DataPage) map.get(key);
		// A miss in the LRU map falls back to pages on hold. Null comes back only when the index
		// is in neither.
		if(page == null ){ 
			HoldingCounter onHoldCounter = pagesOnHold.get(key);
			if(onHoldCounter == null)
				return null;
			else
				return  onHoldCounter.target;
		}
		return page;
	}
	
	public String toString(){
		return super.toString() + " map-size="+map.size() +" max-size="+map.maxSize();
	}
		
	@Override
	public boolean isDirty() {
		// Held pages may have no map entry, so both collections are scanned. The first changed
		// page found returns true.
		for (DataPage dp : (Collection<DataPage>) map.values()) {
			if( dp.getHasChanged()) return true;
		}
		for(HoldingCounter dp : pagesOnHold.values()){
			if( dp.target.getHasChanged()) return true;
		}
		
		return false;
	}
	@SuppressWarnings("serial")
	public class FlushingIntLRUMap extends LRUMap {
		
		private final HoldingCache<T_DataPage> cache;
		public FlushingIntLRUMap(int size, HoldingCache<T_DataPage> cache) {
			super(size);
			this.cache = cache;
		}

		@Override
		protected boolean removeLRU(LinkEntry entry) {
			cache.flush((T_DataPage) entry.getValue());
			return true ;
		}
		
		/**
		 * Int-keyed put, the key is used as its own hash code.
		 */
		public T_DataPage put(int key, T_DataPage value) {
			// For example, key 42 has hash 42 and is searched for only in that bucket's chain.
			int hashCode = key ;
			int index = hashIndex(hashCode, data.length);
			HashEntry entry = data[index];
			while (entry != null) {
				// Entries match on stored hash alone, which for int keys is the same as matching
				// on the key.
				if (entryHashCode( entry ) == hashCode) {
					Object oldValue = entry.getValue();
					updateEntry(entry, value);
					return (T_DataPage) oldValue;
				}
				entry = entryNext(entry);
			}

	        // The key object is null, because the entry is found again only through its stored
	        // hash.
	        addMapping(index, hashCode, null, value);
	        return null;
		}

		/**
		 * Int-keyed get, the key is used as its own hash code.
		 */
		public Object get(int key) {
			// A hit is moved to the most-recently-used end, which delays its eviction. A miss
			// leaves the order unchanged.
			LinkEntry entry = getIntEntry(key);
			if (entry == null) {
				return null;
			}

			// Mark the entry as most recently used
			moveToMRU(entry);

			Object value = entry.getValue();
			return value;
		}

		protected LinkEntry getIntEntry(int key) {
			// find entry
			int hashCode = key;
			// Walks only the chain in the key's bucket.
			LinkEntry entry = (LinkEntry) data[hashIndex(hashCode, data.length)];
			while (entry != null) {
				if (entryHashCode(entry) == hashCode) {
					return entry;
				}
				entry = (LinkEntry) entryNext(entry);
			}
			return null;
		}

		/**
		 * Int-keyed put, the key is used as its own hash code.
		 */
		public Object put(int key, Object value) {
			// add new entry
			int hashCode = key;
			int index = hashIndex(hashCode, data.length);
			HashEntry entry = data[index];
			while (entry != null) {
				if (entryHashCode(entry) == hashCode) {
					Object oldValue = entry.getValue();
					updateEntry(entry, value);
					return oldValue;
				}
				entry = entryNext(entry);
			}

			addMapping(index, hashCode, null, value);
			return null;

		}

		/**
		 * Int-keyed remove, the key is used as its own hash code.
		 */
		public Object remove(int key) {
			int hashCode = key;
			int index = hashIndex(hashCode, data.length);
			HashEntry entry = data[index];
			// Tracks the preceding chain entry, which removeMapping needs in order to unlink the
			// match.
			HashEntry previous = null;
			while (entry != null) {
				if (entryHashCode( entry ) == hashCode) {
					Object oldValue = entry.getValue();
					removeMapping(entry, index, previous);
					return oldValue;
				}
				previous = entry;
				entry = entryNext(entry);
			}
			return null;
		}

		/**
		 * Int-keyed containsKey, the key is used as its own hash code.
		 */
		public boolean containsKey(int key) {
			int hashCode = key;
			int index = hashIndex(hashCode, data.length);
			HashEntry entry = data[index];
			while (entry != null) {
				if (entryHashCode(entry) == hashCode) {
					return true;
				}
				entry = entryNext(entry);
			}
			return false;
		}
		
		
	}

	@Override
	void removeFromCache(T_DataPage  key) {
		// Removal is by page index, through the int-keyed remove.
		map.remove(key.getIndex());
	}

	@Override
	void putIntoCache(T_DataPage value) {
		put(value);
	}
}
