/*
 * Wraps a data page so that node access goes straight to the inner page while its stored form
 * passes through a compressor. Every change made through the wrapper (set, add, remove,
 * setHasChanged) also resets the compressor's byte count, so the next getByteCount reflects the
 * new content. Byte counts, writing, reading and flush notices are handled by the compressor
 * rather than by the inner page.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.StorableData;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CompressingDataPage<T_StorableData extends StorableData> implements DataPage<T_StorableData> {

  /**
   * Holds the compressed form; the wrapped page is the one its getStorable returns.
   */
  private final StorableCompressor<DataPage<T_StorableData>> nodePageCompressor;
  /**
   * Taken from the compressor in the constructor, so calls made here and the compressor's own work
   * act on the same page.
   */
  final DataPage<T_StorableData> targetDataPage;

  public CompressingDataPage(StorableCompressor<DataPage<T_StorableData>> nodePageCompressor) {
    this.targetDataPage = nodePageCompressor.getStorable();
    this.nodePageCompressor = nodePageCompressor;
  }
    
  // --------------------------------------------------------------------------------------
  @Override
  public Context getContext() {
    return this.targetDataPage.getContext();
  }

  @Override
  public T_StorableData get(long oid) {
    return this.targetDataPage.get(oid);
  }

  @Override
  public void set(long index, T_StorableData data) throws PDOMException {
    this.targetDataPage.set(index, data);
    // Here the reset follows the change, while remove and add reset before it; either way it
    // happens before the caller can ask for the byte count again.
    this.nodePageCompressor.resetByteCount();
  }

  @Override
  public boolean contains(long oid) {
    return this.targetDataPage.contains(oid);
  }

  @Override
  public void remove(long oid) throws PDOMException {
    this.nodePageCompressor.resetByteCount();
    this.targetDataPage.remove(oid);
  }

  @Override
  public long buildLastOid() {
    return this.targetDataPage.buildLastOid();
  }

  @Override
  public long add(T_StorableData data) throws PDOMException {
    this.nodePageCompressor.resetByteCount();
    return this.targetDataPage.add(data);
  }
  // --------------------------------------------------------------------------------------
  @Override
  public boolean isFull() {
    return this.targetDataPage.isFull();
  }
  // --------------------------------------------------------------------------------------
  @Override
  public boolean getHasChanged() {
    return this.targetDataPage.getHasChanged();
  }
  // --------------------------------------------------------------------------------------
  @Override
  public void setHasChanged() throws PDOMException {
    this.targetDataPage.setHasChanged();
    this.nodePageCompressor.resetByteCount();
  }
  // --------------------------------------------------------------------------------------
  @Override
  public Type getType() {
    return this.targetDataPage.getType();
  }

  // --------------------------------------------------------------------------------------
  @Override
  public int getByteCount() throws PDOMException {
    // The size reported by the compressor, not the inner page's own count.
    return nodePageCompressor.getByteCount();
  }

  // --------------------------------------------------------------------------------------
  @Override
  public void write(ByteBuffer buffer) {
    // Writing and reading both go through the compressor, never straight to the inner page.
    nodePageCompressor.write(buffer);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public void notifyFlushed() throws PDOMException {
    this.nodePageCompressor.notifyFlushed();
  }

  // --------------------------------------------------------------------------------------
  @Override
  public int readByteCount(ByteBuffer buffer) throws IOException {
    return this.nodePageCompressor.readByteCount(buffer);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public void read(ByteBuffer buffer) throws IOException, PDOMException {
    nodePageCompressor.read(buffer);
  }

  // --------------------------------------------------------------------------------------
  @Override
  public int getIndex() {
    return this.targetDataPage.getIndex();
  }
  // --------------------------------------------------------------------------------------
  public DataPage<T_StorableData> getTargetDataPage() {
    return this.targetDataPage;
  }
}
