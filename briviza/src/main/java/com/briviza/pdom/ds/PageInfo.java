package com.briviza.pdom.ds;

/**
 * Entry of a {@link StorablePageIndex}: where a page starts, its size, its type, and the indexes of the previous and
 * next pages in file offset order (-1 when none).
 */
final class PageInfo {
	long startOffset;
	int byteCount;
	DataPage.Type type;
	int previous = -1;
	int next = -1;

	PageInfo(long offset, int byteCount, DataPage.Type type) {
		this.startOffset = offset;
		this.byteCount = byteCount;
		this.type = type;
	}

	@Override
	public String toString() {
		return "start-offset=" + startOffset + " byte-count=" + byteCount + " type=" + type + " previous=" + previous
				+ " next=" + next;
	}
}
