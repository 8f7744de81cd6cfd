package com.briviza.pdom.util;

/**
 * This class implements a RW lock : multiple reads OR a single write
 */
public class ReadWriteLock {

    /**
     * a mutex
     */
    private final Object lock = new int[0];

    /**
     * true : a write session is running
     */
    private boolean inWrite = false;

    /**
     * > 0 : n active reads sessions
     */
    private int inReadCount = 0;

    /**
     * constructor
     * <br>we do not init anything, thus : inWrite==false, inReadCount==0
     */
    public ReadWriteLock() {
    }

    /**
     * ask for a read lock
     * <p/>If a write is NOT active, it increments inReadCount
     * <br>If a write is active, register as a listener and wait()
     */
    public void getReadLock() {
        synchronized (lock) {
            while (inWrite) {
                // Interruptions are swallowed and the wait resumes, so a blocked caller cannot be
                // interrupted out.
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // should never occur
                }
            }
            inReadCount++;
        }
    }

    /**
     * release a read lock
     * <p/>in other words decrements inReadCount. If inReadCount==0 and someone
     * is waiting for the lock, notify()
     */
    public void releaseReadLock() {
        synchronized (lock) {
            // Each release must follow a matching get, since the count is not checked and can go
            // below zero.
            inReadCount--;
            // Readers wait only while a write is active, and no write starts while reads are
            // counted, so any waiter here is a writer and notify wakes one.
            if (inReadCount == 0)
                lock.notify();
        }
    }

    /**
     * ask for a write lock
     * <p/>If neither write nor read is active, get the lock
     * <br>otherwise, wait()
     */
    public void getWriteLock() {
        synchronized (lock) {
            // The lock is not reentrant: a thread that already holds a read or write lock and asks
            // for the write lock waits forever.
            while (inWrite || inReadCount > 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // should never occur
                }
            }
            inWrite = true;
        }
    }

    /**
     * release a write lock
     * <p/>notify() all listeners for them to compete for the lock
     */
    public void releaseWriteLock() {
        synchronized (lock) {
            inWrite = false;
            // notifyAll is used because all waiting readers can proceed together, alongside any
            // waiting writer.
            lock.notifyAll();
        }
    }

}
