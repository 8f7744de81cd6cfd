package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.util.BitSetByteBufferHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.BitSet;

public abstract class StorableDataPage<T_Storable extends StorableData> implements DataPage<T_Storable>{

	/** To be used when byteCount is not initialized yet */
	protected static final int UNKNOWN_BYTE_COUNT = -1;

	protected final Type dataType;
	protected final int index;
	protected final long firstOid;
	protected final T_Storable[] data;
	protected final Context context;

	/**
	 * A set bit means an empty slot. All slots start empty.
	 */
	protected BitSet nullDataBitSet;
	
	protected boolean hasChanged;
	protected int byteCount;
	protected int dataCount;

	/**
	 * Constructs an empty page.
	 * @param context The context of the page.
	 * @param index The index of the page to read on the disk. This corresponds to the index in the structural list or text list that the page holds.
	 * @param dataType The type of the data held by the page.
	 * @param data The array that holds the data of the page.
	 */
	public StorableDataPage (Context context, int index, Type dataType, T_Storable[] data){
		this.context = context;
		this.data = data;
		this.dataCount = 0;
		this.index = index;
		// Slot i holds OID firstOid + i. With index 3 and 100 nodes per page, OIDs 300 to 399 map
		// to slots 0 to 99.
		this.firstOid = this.index*context.getNodesPerPage();
		this.hasChanged = false;
		this.dataType = dataType;
		byteCount = UNKNOWN_BYTE_COUNT;
		this.nullDataBitSet= new BitSet(this.data.length);
		for (int i=0; i<this.data.length; ++i){
			this.nullDataBitSet.set(i);
		}
	}


	public final Type getType(){
		return dataType;
	}
	
	@Override
	public final Context getContext() {
		return context;
	}
	
	@Override
	public final T_Storable get(final long oid) {
		// An OID outside [firstOid, firstOid + data.length) throws ArrayIndexOutOfBoundsException.
		return data[(int)(oid-firstOid)];
	}

	/** Sets the data (node, name, entry, etc.) at the given OID-deduced index, and marks the page as changed.
	 * 
	 * @param oid
	 * @param data
	 */
	@Override
	public final void set( final long oid, T_Storable data) throws PDOMException{
		// The bitset is kept in step with the array, because write() and read() rely on it to skip
		// empty slots.
		this.data[(int)(oid-firstOid)] = data;
		if (data == null)
			nullDataBitSet.set((int)(oid-firstOid),true);
		else nullDataBitSet.clear((int)(oid-firstOid));
		setHasChanged();
	}

	@Override
	public final void remove(final long oid) throws PDOMException{
		final T_Storable removedData = get(oid);
		// The slot must hold data. dataCount is unchanged, so the removed OID stays inside the
		// page's used range.
		removedData.remove();
		set(oid, null);
	}

	@Override
	public final long buildLastOid(){
		return firstOid + dataCount;
	}

	/**
	 * Stores the data at the next free OID of the page.
	 * @param data The data to set at this OID.
	 * @return The node OID where the data was registered.
	 * @throws PDOMException 
	 */
	@Override
	public final long add(T_Storable data ) throws PDOMException {
		long oid;
		// The next OID follows the last used slot. Callers should check isFull() first, since a
		// full page has no slot left.
		oid = buildLastOid();
		set(oid, data);
		// Counts one added identifier in the storage statistics kept by the preamble.
		dataCount++;
		// statistics:
		context.getStorage().setAddedIdentifiers(1);
		return oid;
	}

	@Override
	public final boolean isFull() {
		return (dataCount == data.length);
	}

	/** Writes the data of the page into the given buffer.
	 * @throws PDOMException 
	 */ 
	@Override
	public void write(ByteBuffer buffer) throws PDOMException {
		// Order is bitset, then non-empty slots in ascending order. read() expects exactly this
		// order.
		BitSetByteBufferHelper.write(buffer, nullDataBitSet, data.length);

		for (int i=0; i<dataCount; i++){
			int bytesCount = 0;
			int previousPosition2 = 0;
			if (data[i] != null){
				data[i].write(buffer);
			}
		}
	}

	protected abstract T_Storable createData(ByteBuffer buffer) throws IOException, PDOMException;


	static final boolean DEV_CHECK_REMOVED_NODE_EXISTS = false;
	protected static final boolean DEV_CHECK_NODES_SIZE = false;
	private static final boolean DEV_CHECK_NULL_DATA = false;
	private static final boolean DEV_CHECK_OVERWRITE = false;


	/**
	 * To be notified when the data of this page have just been flushed.
	 */
	@Override
	public final void notifyFlushed()  throws PDOMException{
		context.getDataServer().setClean(this);
		hasChanged = false;
	}

	/**
	 * To get the status, indicating if the contents of this page have changed
	 * (compared to the disk contents).
	 * @return True if the contents have changed (can require disk-flush).
	 */
	@Override
	public final boolean getHasChanged(){
		return hasChanged;
	}

	@Override
	public final void setHasChanged() throws PDOMException{
		// The page is reported dirty to the data server before the local flag is set. The byte
		// count is recomputed on the next request.
		context.getDataServer().setDirty(this);
		hasChanged = true;
		byteCount= UNKNOWN_BYTE_COUNT;
	}

	@Override
	public int getByteCount() throws PDOMException {
		// Cached until the next change: bitset bytes plus each stored item's size.
		if (byteCount == UNKNOWN_BYTE_COUNT) {
			byteCount= BitSetByteBufferHelper.getByteCount(data.length);
			for (int i =0; i<dataCount; ++i){
				if (data[i] != null){
					byteCount+=data[i].getByteCount();
				}
			}
		}
		return byteCount;
	}

	@Override
	public final int readByteCount(ByteBuffer buffer) {
		// The size is not in the buffer. It comes from the page index entry for this page.
		return context.getStorage().getPageIndex().getByteCount(index);
	}

	@Override
	public final String toString(){
		try {
		final StringBuffer buf= new StringBuffer();
		buf.append("index=").append(index).append(" is-dirty=").append(hasChanged)
			.append(" data-count=").append(dataCount).append(" byte-count=").append(byteCount).append(" data-capacity=").append(data.length) 
			.append(" null-data=").append(nullDataBitSet)
			.append('\n');
		int totalNumberOfBytes = 0;
		int previousNumberOfBytes = 0;
		for( int i=0; i<data.length; ++i ) {
			buf.append('#').append(i).append('\t');
			if( data[i]==null )
				buf.append("-null");
			else {
				previousNumberOfBytes = data[i].getByteCount();
				totalNumberOfBytes += previousNumberOfBytes;
				buf.append(data[i].toString()).append(" total-bytes-count=").append(totalNumberOfBytes);
			}
			buf.append('\n');
		}
		return buf.toString();
		} catch (PDOMException e) {
			// toString cannot throw a checked exception, so the failure is wrapped.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final int getIndex() {
		return index;
	}
	
	/**
	 * Reads the null BitSet at the current position of the buffer.
	 * @param buffer
	 */
	protected final void readBitSet( ByteBuffer buffer) {
			// Set:
			nullDataBitSet = BitSetByteBufferHelper.read(buffer,data.length);
	}

	/** Reads the data from the buffer.
	 * @throws IOException 
	 * @throws PDOMException 
	 * @throws CharacterCodingException 
	 */
	@Override
	public void read(ByteBuffer buffer) throws CharacterCodingException, IOException, PDOMException {
		dataCount = 0;
		readBitSet(buffer);
		// The buffer limit must end exactly at the page's data. Each iteration is one slot, and
		// empty slots consume no bytes. Trailing empty slots after the last stored item are not
		// counted in dataCount.
		while( buffer.hasRemaining() ){
			if (!nullDataBitSet.get(dataCount)){
				final StorableData data = createData(buffer);
				data.read(buffer);
				this.data[dataCount] = (T_Storable) data;
			}
			else{
				this.data[dataCount] = null;						
			}
			dataCount++;
		}
	}

	@Override
	public final boolean contains(final long oid) {
		// Only slots up to dataCount count as contained, including empty ones in between.
		return (oid>=firstOid) && (oid<firstOid+dataCount);
	}
}
