/*
 * Maps a string key to an int value code for a dictionary index, ordered by key and then by code.
 * Its descriptor is a read-only interval over the key, built once and cached. The constructor
 * rejects keys longer than 32767 chars, the largest count the signed short length prefix used in
 * serialization can hold.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.ds.IndexStorage;
import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;
import com.briviza.pdom.index.impl.xxl.indexStructures.ReadOnlyQuickInterval1D;

/**
 * A dictionary entry associating a string key with a value code.
 *
 */
public final class IndexableDictionaryEntry implements Comparable<IndexableDictionaryEntry>
{

  public static final int MAX_VALUE_LENGTH = 32767;

  public final String mKey;

  /**
   * Size of the serialized length prefix, not of the key text.
   */
  public static final int KEY_SIZE =  2; //in Bytes

  public final int nmValueCode;
  
  /**
   * Size of the serialized int value code.
   */
  public static final int CODE_SIZE = 4; //in Bytes

  private QuickInterval1D<String> mDesc;

  public IndexableDictionaryEntry(String aEntry, int aValueCode)
  {
    // A null entry throws NullPointerException here, before the length check.
    if(aEntry.length() > MAX_VALUE_LENGTH)
    {
      throw new PDOMRuntimeException(new PDOMException(ExceptionSource.CAUSE.USAGE, "The length of " + aEntry + " is greater than the maximum length available (" + MAX_VALUE_LENGTH + ")"));
    }
    mKey = aEntry;
    nmValueCode = aValueCode;

  }

  public int compareTo(IndexableDictionaryEntry aOther)
  {
    int nmCompare = mKey.compareTo(aOther.mKey);
    if (nmCompare != 0)
    {
      return nmCompare;
    }
    else
    {
      return nmValueCode - aOther.nmValueCode;
    }
  }

  @Override
  public String toString()
  {
    return new StringBuffer("entry(").append(mKey).append(", ").append(nmValueCode).append(")").toString();
  }

  public QuickInterval1D<String> getDescriptor()
  {
    if(mDesc == null)
    {
      // Created on first request only, and later calls reuse it.
      mDesc = new ReadOnlyQuickInterval1D<String>(mKey,IndexStorage.DEFAULT_COMPARATOR_INSTANCE);
    }
    return mDesc;
  }

}
