package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.StorableData;
import com.briviza.pdom.ds.cache.Cache;

import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Like the asynchronized data server but provides synchronization which ensures
 * concurrency safe use of instances of StorablePNodeDelegates.
 * 
 */
public final class SynchronizedDataServer extends AsynchronizedDataServer {

	/**
	 * Runs after the superclass constructor, which must already have set pageIndex. There is one
	 * lock per page counted at construction time.
	 */
	private final PageLockFactory pageLockFactory = new PageLockFactory(pageIndex.getPagesCount());

  private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();

  public SynchronizedDataServer(Context context, StatusHandler statusHandler) throws PDOMException {
    super(context, statusHandler);
  }

	private DataPage<StorableData> getPageWithLock(int i) throws PDOMException {
		PageLock pageLock = pageLockFactory.getPageLock(i);
    return pageLock.getPage(getContext().getDataServer());
  }

  @Override
  public StorableData getData(long oid) throws PDOMException {
    // The page number is the oid divided by nodes per page; e.g. with 100 nodes per page, oid 250
    // is on page 2.
    DataPage<StorableData> page = getPageWithLock((int) (oid / context.getNodesPerPage()));
    return page.get(oid);
  }

  @Override
  public boolean isDeleted(long oid) throws PDOMException {
    // A read-only storage never reports a node as deleted and does not look it up.
    if (context.isReadWrite()) {
      checkAvailability();
      return getData(oid) == null;
    }
    return false;
  }

  @Override
  public void flush() throws PDOMException {
    // A read-only channel has nothing to flush, so the write lock is not taken.
    if (context.getStorage().getIsFileChannelReadWrite()) {
      cacheLock.writeLock().lock();
      try {
        super.flush();
      } finally {
        cacheLock.writeLock().unlock();
      }
    }
  }

  @Override
  public void close() throws PDOMException {
    // The write lock keeps getPage out while the cache is flushed and dropped.
    cacheLock.writeLock().lock();
    try {
      if (context.getStorage().getIsFileChannelReadWrite()) {
        super.flush();
      }
      pageCache = null;
      volatileDocument = null;
			pageLockFactory.close();
    } finally {
      cacheLock.writeLock().unlock();
    }
  }

  @Override
  public void setCache(Cache<DataPage<StorableData>> cache) {
    cacheLock.writeLock().lock();
    super.setCache(cache);
    cacheLock.writeLock().unlock();
  }

  /**
   * Gets a page from the cache or, when it is not cached yet, creates it and
   * reads it from the persistency under the write lock.
   */
  @Override
  public DataPage<StorableData> getPage(int pageNumber) throws PDOMException {
    cacheLock.readLock().lock();
    DataPage<StorableData> page = null;
    try {
      checkAvailability();
      page = pageCache.get(pageNumber);
    } finally {
      cacheLock.readLock().unlock();
    }

    if (page == null) {
      
      // Created outside the locks. The page is cached before its content is read. Other getPage
      // calls block on the read lock until the read ends, so none of them gets an unread page.
      // A page that another thread cached meanwhile is returned instead of a second copy.
      page = createPage(pageNumber, pageIndex.getType(pageNumber));
      cacheLock.writeLock().lock();
      try {
        checkAvailability();
        DataPage<StorableData> cached = pageCache.get(pageNumber);
        if (cached != null) {
          return cached;
        }
        pageCache.put(page);
        /*
         * The page's read operation has to be protected against read/write concurrency
         */
        context.getStorage().read(page, pageIndex.getOffset(pageNumber));
      } catch (IOException e) {
        pageCache.remove(page);
        throw new PDOMException(context.getUri(), ExceptionSource.CAUSE.PERSISTENCY, "Could not read node page " + pageNumber, e);
      } finally {
        cacheLock.writeLock().unlock();
      }
    }

    return page;
  }

	@Override
	public void releaseLockForPage(int pageNumber) {
		// Drops this page's lock from the factory.
		pageLockFactory.remove(pageNumber);
	}
}
