/*
 * Declares the lookup interface for data pages by index: offset, byte count and type of each page,
 * page count, total size, the postamble offset and the creation of a new index of a given page
 * type.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

public interface PageIndex {

	final static int ENTRY_TYPE_SIZE = 1;
	final static int ENTRIES_COUNT_SIZE = 4;
	final static int ENTRY_OFFSET_SIZE = 8;
	final static int ENTRY_INDEX_SIZE = 4;
	/**
	 * Each entry takes 1 + 4 + 8 + 4 = 17 bytes.
	 */
	final static int ENTRY_SIZE = ENTRY_TYPE_SIZE + ENTRIES_COUNT_SIZE + ENTRY_OFFSET_SIZE + ENTRY_INDEX_SIZE;

	final static int INVALID_PAGE_INDEX =-1;

	long getOffset(int index);

	int getByteCount(int index);

	DataPage.Type getType(int index) throws PDOMException;

	void setByteCount(int index, int size) throws PDOMException;

	long getPostambleOffset();

	long getMinOffset();

	int getPagesCount();

	long getTotalPagesSize();

	int newPageIndex(DataPage.Type type);
}
