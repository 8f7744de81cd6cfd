package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;

/** A lock for a page index that avoids several threads to get the same page at the same time.
 * This can allow to avoid inconsistencies when one thread changes nodes and the other one reads them. */
public final class PageLock{
	private final int index;
	private transient int waitingThreads;
	private transient DataPage pageLastRetrieved;
	private final Object counterLock = new int[0];
	private final Object readLock = new int[0];


	PageLock(int index){
		this.index = index;
		waitingThreads = 0;
	}


	/**
	 * Threads that enter while another is still inside share one page instance. The cached page is
	 * dropped when the last waiting thread leaves, so a later call fetches it again from the
	 * server.
	 */
	public DataPage getPage(DataServer server) throws PDOMException {
		// Count the threads that wait for the page, to set it back to null
		// when the last thread has finished to read it:
		synchronized(counterLock){
			waitingThreads++;
		}
		DataPage page;
		// Read the page, if it is needed:
		synchronized(readLock){
			// Only the first thread of a waiting group reads from the server. The others find the
			// page already cached.
			if(pageLastRetrieved==null)
				pageLastRetrieved = server.getPage(index);
		}
		// The first thread takes the last read page, others have to use the same:
		page = pageLastRetrieved;

		synchronized(counterLock){
			waitingThreads--;
			// The count reached zero, so nobody still needs the shared page.
			if(waitingThreads==0)
				pageLastRetrieved=null;
		}

		return page;
	}


	/**
	 * Equality and hash depend only on the page index, so two locks for the same index compare
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o==this
			|| (o instanceof PageLock && ((PageLock)o).index==index);
	}


	@Override
	public int hashCode() {
		return index;
	}
}
