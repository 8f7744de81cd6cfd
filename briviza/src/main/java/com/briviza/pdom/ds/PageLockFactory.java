package com.briviza.pdom.ds;

import com.briviza.pdom.util.IntHashMap;

/** A factory for page locks. */
public final class PageLockFactory {

	private final IntHashMap<PageLock> pageLocks;


	/** Constructs the factory.
	 * @param initialCapacity The initial capacity of the internal map. May grow if needed.
	 */
	public PageLockFactory(int initialCapacity) {
		pageLocks = new IntHashMap<PageLock>(initialCapacity, .75D);
	}

	/**
	 * Returns the page lock associated with the given page index, or create it if
	 * it does not exist.
	 * @param index The page index for which the lock is needed.
	 * @return The page lock associated to the index.
	 */
	public PageLock getPageLock(int index){
		// One lock is kept per index until remove or close. Later calls for that index return the
		// same instance.
		PageLock lock = pageLocks.get(index);
		if( lock==null ){
			lock = new PageLock(index);
			pageLocks.put(index, lock);
		}
		return lock;
	}


	/**
	 * Drops every lock. The next request for an index builds a new one.
	 */
	public void close(){
		pageLocks.clear();
	}

	public void remove(int index){
		pageLocks.remove(index);
	}
}
