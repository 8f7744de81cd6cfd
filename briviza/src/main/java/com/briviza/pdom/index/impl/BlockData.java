package com.briviza.pdom.index.impl;

/**
 * Data class representing text/attribute values block information:
 * the offset of a block and its size.
 */
public final class BlockData {

	/**
	 * Immutable holder; offset is a boxed Long and may be null, which toString then prints as
	 * "null".
	 */
	private final Long offset;
	private final int size;

	public BlockData(Long offset, int size) {
		this.offset = offset;
		this.size = size;
	}
	
	public Long getOffset() {
		return offset;
	}
	
	public int getSize() {
		return size;
	}
	
	public String toString() {
		return new StringBuffer("offset= ").append(offset).append(" size= ").append(size).toString();
	}
}
