package com.briviza.pdom.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A least-recently-used cache bounded by a changeable size, whose entries can be locked against
 * eviction. Locks are counted per key and may be taken before the key is cached. Every value that
 * leaves the cache (eviction, replacement, clear) is given to the listener.
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class LruLockCache<K, V> {

	/**
	 * Told about each value leaving the cache.
	 * @param <V> the type of the values
	 */
	public interface CacheListener<V> {
		void removing(V value);
	}

	/** Access-ordered: the first entry is the least recently used */
	private final LinkedHashMap<K, V> mMap = new LinkedHashMap<K, V>(16, 0.75f, true);

	/** Lock counts per key, only for keys locked at least once */
	private final Map<K, Integer> mLocks = new HashMap<K, Integer>();

	private final CacheListener<V> mListener;

	private int mSize;

	public LruLockCache(int size, CacheListener<V> listener) {
		mSize = size;
		mListener = listener;
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized void put(K key, V value) {
		V old = mMap.put(key, value);
		if (old != null && old != value) {
			mListener.removing(old);
		}
		evict();
	}

	/**
	 * Changes the bound, evicting unlocked entries that no longer fit.
	 */
	public synchronized void setSize(int size) {
		mSize = size;
		evict();
	}

	public synchronized void lock(K key) {
		Integer count = mLocks.get(key);
		mLocks.put(key, count == null ? 1 : count + 1);
	}

	/**
	 * The last unlock makes the entry evictable again, and evicts if the cache is over its bound.
	 */
	public synchronized void unlock(K key) {
		Integer count = mLocks.get(key);
		if (count == null || count <= 1) {
			mLocks.remove(key);
			evict();
		} else {
			mLocks.put(key, count - 1);
		}
	}

	/**
	 * Empties the cache, locked entries included, telling the listener of every value.
	 */
	public synchronized void clear() {
		List<V> values = new ArrayList<V>(mMap.values());
		mMap.clear();
		for (V value : values) {
			mListener.removing(value);
		}
	}

	/**
	 * @return a snapshot of the entries, so the cache may change while it is iterated
	 */
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		return new LinkedHashMap<K, V>(mMap).entrySet();
	}

	/**
	 * Removes the least recently used unlocked entries while the cache is over its bound. The
	 * listener is called after the removal, since it may use the cache again.
	 */
	private void evict() {
		List<V> removed = new ArrayList<V>();
		Iterator<Map.Entry<K, V>> it = mMap.entrySet().iterator();
		while (mMap.size() > mSize && it.hasNext()) {
			Map.Entry<K, V> entry = it.next();
			if (!mLocks.containsKey(entry.getKey())) {
				removed.add(entry.getValue());
				it.remove();
			}
		}
		for (V value : removed) {
			mListener.removing(value);
		}
	}
}
