package com.briviza.pdom.util;

/**
 * Caches Integer instances in order to reduce the creation of new objects.
 */
public final class IntegerCache {

    private static final int INITIAL_CAPACITY = 1000;

    private final IntHashMap<Integer> mIntHashMap;

    /**
     * @param initialCapacity the number of integers (starting from 0) cached up front.
     */
    public IntegerCache(int initialCapacity) {
        // Pre-fills keys 0 to initialCapacity-1, so with the default capacity the values 0 to 999
        // are boxed up front.
        mIntHashMap = new IntHashMap<Integer>(initialCapacity);
        for (int i = 0; i < initialCapacity; i++) {
            mIntHashMap.put(i, i);
        }
    }

    public IntegerCache() {
        this(INITIAL_CAPACITY);
    }

    /**
     * @param index the index which will be represented by an integer (possibly from {@link #mIntHashMap}.  
     * @return the Integer representing the index.
     */
    public Integer valueOf(final int index) {
        // Values outside the pre-filled range, including negatives, are boxed on first request and
        // then kept, so the map grows by one entry per new value.
        Integer integer = mIntHashMap.get(index);
        if (integer == null) {
            integer = index;
            synchronized (mIntHashMap) {
                mIntHashMap.put(index, integer);
            }
        }
        return integer;
    }

}
