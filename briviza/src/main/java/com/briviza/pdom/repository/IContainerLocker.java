package com.briviza.pdom.repository;

/**
 * A counting latch on containers: while a container code is locked (once or more), the container
 * is in use and its intermediate modifications must not be flushed, e.g. by evicting it from a
 * cache. Every {@link #lock(Integer)} is paired with an {@link #unlock(Integer)}, and calls nest.
 */
public interface IContainerLocker {
	/**
	 * Locks the container once more.
	 * @param containerCode the code of the container
	 */
	void lock(Integer containerCode);

	/**
	 * Releases one lock of the container.
	 * @param containerCode the code of the container
	 */
	void unlock(Integer containerCode);
}
