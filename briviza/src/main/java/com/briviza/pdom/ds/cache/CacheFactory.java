/*
 * Hands out one lazily created factory instance, built under the class lock; getCache builds a new
 * LRUCache over the given storage on each call, so callers never share a cache through it.
 */
package com.briviza.pdom.ds.cache;

import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.ds.DataPage;
import com.briviza.pdom.ds.Storage;

@SuppressWarnings("unchecked")
public class CacheFactory <T_DataPage extends DataPage<StorableData>> {

	private static CacheFactory<DataPage<StorableData>> singleton = null;
	
	private CacheFactory () {}
	
	public static synchronized CacheFactory<DataPage<StorableData>> getInstance () {
		if (singleton == null) {
			singleton = new CacheFactory<DataPage<StorableData>>();
		}
		return (CacheFactory<DataPage<StorableData>>) singleton;
	}
	
	
	public Cache<T_DataPage> getCache (int cacheSize, Storage storage) {
		return new LRUCache<T_DataPage>(cacheSize, storage);
	}
}
