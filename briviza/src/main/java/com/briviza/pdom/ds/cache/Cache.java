/*
 * Declares a page cache keyed by int index, whose pages can be put, fetched, held, released,
 * dropped, flushed and checked for unsaved changes.
 */
package com.briviza.pdom.ds.cache;

import com.briviza.pdom.PDOMException;

import java.util.Collection;

public interface Cache<T_DataPage> {

    public void flush() throws PDOMException;

    public void put(T_DataPage page);

    public T_DataPage get(int index);

    public boolean isDirty();

    public void hold(T_DataPage page);

    public void release(T_DataPage page);

    /** Drops the page, held or not, without writing it. */
    public void remove(T_DataPage page);

    public Collection<T_DataPage> getHeld();
}
