/*
 * Serializes dictionary entries and their string borders for the index tree. An entry is a 2-byte
 * length, the key as 2-byte chars, then a 4-byte value code. A border uses the same layout without
 * the code. getObjectSize and getKeySize compute these byte counts, so a layout change must update
 * the converters and sizes together.
 */
package com.briviza.pdom.index.impl.xxl;

import com.briviza.pdom.index.impl.xxl.indexStructures.QuickInterval1D;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import xxl.core.functions.Function;
import xxl.core.io.converters.Converter;

/**
 * Describes how to store indexabledictionary entry
 * within an index entry
 *
 */
public final class IndexableDictionaryEntryDescriptor extends IndexableDescriptor<String, IndexableDictionaryEntry>
{

  /**
   * Creates an embedded converter for the given object.
   */
  public Converter<IndexableDictionaryEntry> getObjectConverter()
  {
    return new Converter<IndexableDictionaryEntry>()
    {
      public void write(DataOutput lOut, IndexableDictionaryEntry aObject1) throws IOException
      {
        // The length counts chars rather than bytes, because writeChars emits two bytes per char
        // and the reader loops once per char.
        lOut.writeShort(aObject1.mKey.length());
        lOut.writeChars(aObject1.mKey);
        lOut.writeInt(aObject1.nmValueCode);
      }

      public IndexableDictionaryEntry read(DataInput lIn, IndexableDictionaryEntry aObject) throws IOException
      {
        short lNameLength = lIn.readShort();
        // The length is read as a signed short; entries built through the constructor never exceed
        // 32767 chars, so it stays non-negative for them.
        StringBuffer lKey = new StringBuffer(lNameLength);
        for (int i = 0; i < lNameLength; i++)
        {
          lKey.append(lIn.readChar());
        }
        int lValueCode = lIn.readInt();
        // Rebuilding through the constructor reruns its length check on decoded data.
        return new IndexableDictionaryEntry(lKey.toString(), lValueCode);
      }
    };
  }

  /**
   * Returns the size of the given object.
   */
  public int getObjectSize(IndexableDictionaryEntry aObject)
  {
    // For example, key "abc" gives 2 + 3*2 + 4 = 12 bytes.
    return IndexableDictionaryEntry.KEY_SIZE + aObject.mKey.length() * 2 + IndexableDictionaryEntry.CODE_SIZE;
  }

  /**
   * Creates an embedded converter for the border of the given object.
   */
  public Converter<String> getBorderConverter()
  {
    return new Converter<String>()
    {
      public void write(DataOutput lOut, String aObject) throws IOException
      {
        lOut.writeShort(aObject.length());
        lOut.writeChars(aObject);
      }

      public String read(DataInput lIn, String aObject) throws IOException
      {
        // Mirrors the border writer: the char count comes first, then that many two-byte chars.
        short lNameLength = lIn.readShort();
        StringBuffer lKey = new StringBuffer(lNameLength);
        for (int i = 0; i < lNameLength; i++)
        {
          lKey.append(lIn.readChar());
        }
        return lKey.toString();
      }

    };
  }

  /**
   * Returns the size of the given key.
   */
  public int getKeySize(String aObject)
  {
    // The same as the object size without the 4-byte code, so "abc" gives 2 + 6 = 8 bytes.
    return IndexableDictionaryEntry.KEY_SIZE + aObject.length() * 2;
  }

  public Function<IndexableDictionaryEntry, QuickInterval1D<String>> getGetDescriptor()
  {
    return new Function<IndexableDictionaryEntry, QuickInterval1D<String>>()
    {
      public QuickInterval1D<String> invoke(IndexableDictionaryEntry aEntry)
      {
        return aEntry.getDescriptor();
      }

    };
  }

}
