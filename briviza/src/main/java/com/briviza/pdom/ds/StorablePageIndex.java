/*
 * Tracks where each data page of a persisted container sits in the file. For every page number it
 * keeps a start offset, a byte count and a type, and chains the entries in storage order through
 * previous/next indexes that end at lastPageIndex. newPageIndex appends a page at the postamble
 * offset, and setByteCount later places or moves it; a grown page that no longer fits before its
 * successor is moved to the tail. Each size change also updates the postamble offset and the
 * running total of page sizes. write and read serialize the chain from tail to head behind a
 * length and count header, and the Context is told when the index turns dirty or is flushed.
 */
package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.StorableData;

import java.nio.ByteBuffer;

/**
 * Keep index of PageInfo of a {@link PersistedDomain}.
 * 
 */
public final class StorablePageIndex<T_DataPage extends DataPage<StorableData>>
        implements PageIndex, Writable, Readable {

    /**
     * Indexed by page number, not by storage order; the array can be longer than pagesCount, and
     * slots past pagesCount are unused.
     */
    private PageInfo[] pages;

    private int        pagesCount      = 0;

    private final static int    SIZE_INCREMENT        = 5;
    private Context mContext;

    private final static int    SIZE_INCREMENT_FACTOR = 2;

    private final static boolean DEV_TRACE_UPDATES       = false;
    private static final boolean DEV_CHECK_UPDATE_ARGUMENTS = false;
    private final static boolean DEV_CHECK_READ_WRITE       = false;
    private final static boolean DEV_CHECK_UPDATES          = false;

    /**
     * Also serves as the "no page" value for the previous/next links and for lastPageIndex.
     */
    private final static int INVALID_OFFSET     = -1;
    private final static int INVALID_BYTE_COUNT = -1;

    /**
     * Lowest offset any page may start at; the first page in the chain is placed here when it
     * shrinks or moves down.
     */
    private final long minPageOffset;

    /**
     * First byte after the tail page, where a new or relocated page is placed; equals
     * minPageOffset while no page has a size.
     */
    private long postambleOffset;

    /**
     * Tail of the storage-order chain, i.e. the page with the highest start offset.
     */
    private int lastPageIndex;
    /**
     * Sum of all page byte counts; a page not yet sized (INVALID_BYTE_COUNT) adds nothing.
     */
    private long totalPageSize;

    public StorablePageIndex(Context aContext, long minOffset) {
        mContext = aContext;

        minPageOffset = minOffset;
        pages = new PageInfo[0];
        pagesCount = 0;
        postambleOffset = minPageOffset;
        lastPageIndex = INVALID_OFFSET;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getOffset(int)
	 */
    @Override
    public long getOffset(int pageNum) {
        return pages[pageNum].startOffset;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getByteCount(int)
	 */
    @Override
    public int getByteCount(int pageNum) {
        return pages[pageNum].byteCount;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getByteCount()
	 */
    @Override
    public int getByteCount() {
        // size of length + size of pageCount + ( size of a page info * number of used pages )
        return 4 + 4 + pagesCount * 17;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#write(java.nio.ByteBuffer)
	 */
    @Override
    public void write(ByteBuffer buffer) {
        // The stored length excludes this int itself, so readByteCount adds the 4 back.
        buffer.putInt(getByteCount() - 4);
        buffer.putInt(pagesCount);
        int currentIdx;
        PageInfo pageInfo;
        if (pagesCount > 0) {
            // Entries are written from the tail backwards, each as index (4) + offset (8) + byte
            // count (4) + type ordinal (1) = 17 bytes, matching getByteCount; for 3 pages the
            // block is 4 + 4 + 51 = 59 bytes.
            pageInfo = pages[ lastPageIndex ];
            buffer.putInt(lastPageIndex);
            buffer.putLong(pageInfo.startOffset);
            buffer.putInt(pageInfo.byteCount);
            buffer.put((byte) pageInfo.type.ordinal());
            currentIdx = lastPageIndex;
            // Follows previous links until the head, so only pages still linked into the chain are
            // written.
            while (pageInfo.previous != INVALID_OFFSET) {
                buffer.putInt(pageInfo.previous);
                buffer.putLong(pages[ pageInfo.previous ].startOffset);
                buffer.putInt(pages[ pageInfo.previous ].byteCount);
                buffer.put((byte) pages[ pageInfo.previous ].type.ordinal());
                currentIdx = pageInfo.previous;
                pageInfo = pages[ currentIdx ];
            }
        }
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#notifyFlushed()
	 */
    @Override
    public void notifyFlushed() throws PDOMException {
        mContext.setClean(this);
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#setHasChanged()
	 */
    @Override
    public void setHasChanged() throws PDOMException {
        mContext.setDirty(this);
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getPostambleOffset()
	 */
    @Override
    public long getPostambleOffset() {
        return postambleOffset;
    }

    private void ensureCapacity(int size) {
        // Grows to the larger of length + 5 and length * 2, e.g. 0 to 5, 5 to 10, 10 to 20,
        // keeping appends amortized.
        if (size >= pages.length) {
            PageInfo[] previousPages = pages;
            int previousLength = pages.length;

            pages = new PageInfo[ Math.max(pages.length + SIZE_INCREMENT,
                                           pages.length * SIZE_INCREMENT_FACTOR) ];
            System.arraycopy(previousPages, 0, pages, 0, previousLength);
        }
    }

    private void updatePostambleOffset() {
        // Only valid while lastPageIndex names an existing page; callers invoke it only when at
        // least one page exists.
        postambleOffset = pages[lastPageIndex].startOffset + pages[lastPageIndex].byteCount;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#setByteCount(int, int)
	 */
    @Override
    public void setByteCount(int pageNum, int byteCount) throws PDOMException {
        PageInfo pi = pages[pageNum];

        // Runs when the size differs or the page was never placed; the same size on a placed page
        // changes nothing and does not mark the index dirty.
        if (byteCount != pi.byteCount || pi.startOffset == INVALID_OFFSET) {
            setHasChanged();

            // Page size has changed
            if (byteCount > pi.byteCount) {
                // The tail page can grow in place because nothing follows it; it only needs a
                // start offset if it has none yet.
                if (pageNum == lastPageIndex) {
                    if (pi.startOffset == INVALID_OFFSET) {
                        pi.startOffset = postambleOffset;
                    }
                } else {
                    // Page is not last
                    int previousIdx = pi.previous;
                    // The page may slide down to the end of its predecessor, or to the minimum
                    // offset when it is the head of the chain.
                    final long floor = previousIdx == INVALID_OFFSET ? getMinOffset()
                                                                    : pages[previousIdx].startOffset + pages[previousIdx].byteCount;

                    // Strict comparison: with the previous page ending at 100 and the next
                    // starting at 150, a size of 40 is placed at 100, but 50 moves the page to the
                    // end.
                    if (byteCount < pages[ pi.next ].startOffset - floor) {
                        pi.startOffset = floor;
                    } else {
                        // Not enough room: move the page to the end
                        if (previousIdx != INVALID_OFFSET) {
                            pages[ previousIdx ].next = pi.next;
                        } 
                        // Unlinks the page and appends it after the current tail; postambleOffset
                        // still holds the old tail's end here, so the page starts right after it.
                        pages[ pi.next ].previous = previousIdx;
                        pi.startOffset = postambleOffset;
                        pi.next = INVALID_OFFSET;
                        pi.previous = lastPageIndex;
                        pages[ lastPageIndex ].next = pageNum;
                        lastPageIndex = pageNum;
                    }
                }
            } else {
                // Shrinking, or placing a page of unchanged size, packs it directly after its
                // predecessor, leaving any gap behind it.
                if (pi.previous != INVALID_OFFSET)
                    pi.startOffset = pages[ pi.previous ].startOffset
                            + pages[ pi.previous ].byteCount;
                else
                    pi.startOffset = minPageOffset;
            }
            // Adds the size difference, treating an unsized page as 0: sizing a new page to 30
            // adds 30, and shrinking it from 30 to 20 subtracts 10.
            totalPageSize += byteCount - (pi.byteCount == INVALID_BYTE_COUNT ? 0 : pi.byteCount);
            pi.byteCount = byteCount;
            // Runs after every branch, since a moved or grown tail changes where the postamble
            // starts.
            updatePostambleOffset();
        } else {
            // Nothing to do: size set is current page size.
        }
    }

    /**
     * Unlinks the page from the storage-order chain and moves the tail back if the page was the
     * tail; the array slot and pagesCount stay as they are.
     */
    void remove(int pageNum) {
        PageInfo pi = pages[pageNum];
        int previousIdx = pi.previous;
        if (lastPageIndex == pageNum) {
            lastPageIndex = previousIdx;
        }
        if (previousIdx != INVALID_OFFSET) {
            pages[ previousIdx ].next = pi.next;
        }
        if (pi.next != INVALID_OFFSET) {
            pages[ pi.next ].previous = previousIdx;
        }
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#read(java.nio.ByteBuffer)
	 */
    @Override
    public void read(ByteBuffer bb) {
        // Skips the length header; the entry count that follows drives the parse.
        readByteCount(bb);

        pagesCount = bb.getInt();
        // Each entry needs 17 bytes, so a count larger than the remaining bytes allow is rejected
        // before the array is allocated.
        if (pagesCount < 0 || pagesCount > bb.remaining() / 17) {
            throw new IllegalArgumentException("Invalid pages count: " + pagesCount);
        }
        pages = new PageInfo[ pagesCount ];
        DataPage.Type[] types = DataPage.Type.values();

        // First stored page is the last page
        int nextIndex = INVALID_OFFSET;
        int pageIdx;
        int currentIndex = 0;
        long offset;
        int pageByteCount;
        DataPage.Type type;
        // Entries arrive tail first, so each one read becomes the predecessor of the one read
        // before it.
        for (int i = pagesCount - 1; i >= 0; i--) {
            pageIdx = bb.getInt();
            offset = bb.getLong();
            pageByteCount = bb.getInt();
            int typeOrdinal = bb.get();
            // Rejects indexes out of range or seen twice, so each slot is filled exactly once and
            // the chain cannot loop.
            if (pageIdx < 0 || pageIdx >= pagesCount || pages[pageIdx] != null) {
                throw new IllegalArgumentException("Invalid page index: " + pageIdx);
            }
            if (typeOrdinal < 0 || typeOrdinal >= types.length) {
                throw new IllegalArgumentException("Invalid page type: " + typeOrdinal);
            }
            type = types[typeOrdinal];

            totalPageSize += pageByteCount;

            pages[pageIdx] = new PageInfo(offset, pageByteCount, type);
            pages[ pageIdx ].next = nextIndex;
            currentIndex = pageIdx;
            // The first entry read is the tail of the chain.
            if (nextIndex == INVALID_OFFSET) {
                lastPageIndex = currentIndex;
            } else {
                pages[ nextIndex ].previous = currentIndex;
            }
            nextIndex = currentIndex;
        }
        // An empty index (a container with no document) has no tail, and keeps the minimum offset.
        if (pagesCount > 0) {
            // Closes the chain at the tail and derives the postamble from the tail page's end.
            pages[ lastPageIndex ].next = INVALID_OFFSET;
            updatePostambleOffset();
        }
    }

    /**
     * Walks backwards from the tail, checking for self-links, unplaced pages, ordered
     * non-overlapping offsets and matching previous/next links, and checks that the number of
     * pages reached equals pagesCount.
     */
    private void checkConsistency() {
        int nbPage = 0;
        // Check for consistency form last page backwards
        int pageIdx = lastPageIndex;
        while (pageIdx != INVALID_OFFSET) {
            if (pages[pageIdx].previous == pageIdx) {
                throw new AssertionError("Previous to #" + pageIdx + " is current page.");
            }
            if (pages[pageIdx].next == pageIdx) {
                throw new AssertionError("Next to #" + pageIdx + " is current page.");
            }
            if (pages[pageIdx].startOffset == INVALID_OFFSET) {
                throw new AssertionError("Invalid offset (" + INVALID_OFFSET + " for page "
                        + pageIdx);
            }
            pageIdx = pages[pageIdx].previous;
            if (pageIdx != INVALID_OFFSET) {
                if (pages[pages[pageIdx].next].startOffset < pages[pageIdx].startOffset)
                    throw new AssertionError("Page " + pageIdx + " next starts at "
                            + pages[pages[pageIdx].next].startOffset + ", before itself ("
                            + pages[pageIdx].startOffset + ")");
                if (pageIdx != pages[pages[pageIdx].next].previous)
                    throw new AssertionError("Wrong linking : page " + pageIdx + " next is page "
                            + pages[pageIdx].next + " which previous is "
                            + pages[pages[pageIdx].next].previous + " instead of itself ");

                if ( pages[pageIdx].startOffset + pages[pageIdx].byteCount > pages[pages[pageIdx].next].startOffset ) {
                    throw new AssertionError("Page " + pageIdx + " overlaps page "
                            + pages[pageIdx].next);
                }
            }
            nbPage++;
        }
        if (nbPage != pagesCount) {
            throw new AssertionError("Wrong pages count : " + nbPage + " instead of "
                    + pagesCount);
        }
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#readByteCount(java.nio.ByteBuffer)
	 */
    @Override
    public int readByteCount(ByteBuffer bb) {
        // Returns the whole block size including this length int, e.g. a stored 55 gives 59.
        int length = bb.getInt();

        return 4 + length;
    }

    @Override
    public String toString() {
        // Prints slots in page-number order, not storage order; data-length is the array capacity.
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName()).append(" pages-count=").append(pagesCount)
                .append(" last-page-index=").append(lastPageIndex);
        sb.append(" postamble-offset=").append(postambleOffset);
        sb.append(" data-length=").append(pages.length).append("\ndata:");
        for (int i = 0; i < pagesCount; i++) {
            sb.append("#").append(i).append(" ");
            if (pages[i] != null)
                sb.append(pages[i].toString());
            else
                sb.append(" -null");
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public long getMinOffset() {
        return minPageOffset;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getType(int)
	 */
    @Override
    public DataPage.Type getType(int pageNum) throws PDOMException {
        // Only checks against the array capacity; a page number below it is looked up directly in
        // the array.
        if (pageNum >= pages.length)
            throw new PDOMException(mContext.getUri(), ExceptionSource.CAUSE.USAGE,
                                    "This persistency does not contain the page " + pageNum);
        return pages[pageNum].type;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#newPageIndex(com.briviza.pdom.ds.DataPage.Type)
	 */
    @Override
    public int newPageIndex(DataPage.Type type) {
        // Capacity is ensured for pagesCount + 1 so the new slot at index pagesCount exists.
        ensureCapacity(pagesCount + 1);
        // Offset and byte count are updated when the size is set.
        pages[pagesCount] = new PageInfo(postambleOffset, INVALID_BYTE_COUNT, type);
        if (lastPageIndex != INVALID_OFFSET) {
            pages[lastPageIndex].next = pagesCount;
        }
        pages[pagesCount].previous = lastPageIndex;
        lastPageIndex = pagesCount;
        pagesCount++;
        return lastPageIndex;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getPagesCount()
	 */
    @Override
    public int getPagesCount() {
        return pagesCount;
    }

    /**
     * Drops all pages and the chain by resetting the count, the tail and the array.
     */
    void empty() {
        pagesCount = 0;
        lastPageIndex = INVALID_OFFSET;
        pages = new PageInfo[0];
    }

    void setContext(Context aContext) {
        mContext = aContext;
    }

    /* (non-Javadoc)
	 * @see com.briviza.pdom.ds.PageIndex#getTotalPagesSize()
	 */
    @Override
    public long getTotalPagesSize() {
        return totalPageSize;
    }
}
