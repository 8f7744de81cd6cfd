package com.briviza.pdom.index.util.xxl;

import com.briviza.pdom.util.Synchronizable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import xxl.core.functions.Function;
import xxl.core.io.Buffer;

/**
 * A least-recently-used buffer of a fixed number of objects, keyed by owner and id, with
 * write-back: an updated object is written through its flush function only when it is evicted or
 * when its owner is flushed. Nothing is ever fixed. In SYNCHRONIZED mode (the default) every
 * call is serialised.
 */
public class SynchronizedLRUBuffer extends Buffer implements Synchronizable {

	/** A buffered object and, while it is not written yet, the function that writes it */
	private static final class Slot {
		private Object mObject;
		private Function mFlush;

		private Slot(Object object, Function flush) {
			mObject = object;
			mFlush = flush;
		}
	}

	/** The key of a slot: the owner by identity and the id by equals */
	private static final class Key {
		private final Object mOwner;
		private final Object mId;

		private Key(Object owner, Object id) {
			mOwner = owner;
			mId = id;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Key && ((Key) object).mOwner == mOwner && ((Key) object).mId.equals(mId);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mOwner) * 31 + mId.hashCode();
		}
	}

	private final int mCapacity;

	/** The slots from the least to the most recently used */
	private final LinkedHashMap<Key, Slot> mSlots;

	private boolean mIsSynchronized = true;

	/**
	 * @param capacity the number of objects kept
	 */
	public SynchronizedLRUBuffer(int capacity) {
		mCapacity = capacity;
		mSlots = new LinkedHashMap<Key, Slot>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Key, Slot> eldest) {
				if (size() > mCapacity) {
					write(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	@Override
	public void setSynchronizationMode(Synchronizable.MODE mode) {
		mIsSynchronized = mode == Synchronizable.MODE.SYNCHRONIZED;
	}

	/** Writes a slot that holds a change, through its flush function */
	private static void write(Key key, Slot slot) {
		if (slot.mFlush != null) {
			final Function flush = slot.mFlush;
			slot.mFlush = null;
			flush.invoke(key.mId, slot.mObject);
		}
	}

	/**
	 * Returns the buffered object itself; on a miss, the object is loaded through the function.
	 */
	@Override
	public Object get(Object owner, Object id, Function load, boolean unfix) {
		if (mIsSynchronized) {
			synchronized (this) {
				return doGet(owner, id, load);
			}
		}
		return doGet(owner, id, load);
	}

	private Object doGet(Object owner, Object id, Function load) {
		final Key key = new Key(owner, id);
		Slot slot = mSlots.get(key);
		if (slot == null) {
			slot = new Slot(load.invoke(id), null);
			mSlots.put(key, slot);
		}
		return slot.mObject;
	}

	/**
	 * Buffers the object as changed; it is written through the function later. Without a function
	 * the object is only buffered.
	 */
	@Override
	public void update(Object owner, Object id, Object object, Function flush, boolean unfix) {
		if (mIsSynchronized) {
			synchronized (this) {
				doUpdate(owner, id, object, flush);
			}
		} else {
			doUpdate(owner, id, object, flush);
		}
	}

	private void doUpdate(Object owner, Object id, Object object, Function flush) {
		final Key key = new Key(owner, id);
		final Slot slot = mSlots.get(key);
		if (slot == null) {
			mSlots.put(key, new Slot(object, flush));
		} else {
			slot.mObject = object;
			if (flush != null) {
				slot.mFlush = flush;
			}
		}
	}

	@Override
	public boolean isFixed(Object owner, Object id) {
		return false;
	}

	/**
	 * Writes the changed objects of the owner; they stay buffered.
	 */
	@Override
	public void flush(Object owner) {
		if (mIsSynchronized) {
			synchronized (this) {
				doFlush(owner);
			}
		} else {
			doFlush(owner);
		}
	}

	private void doFlush(Object owner) {
		// Copied first, because a write may reach the buffer again.
		for (Map.Entry<Key, Slot> entry : new ArrayList<Map.Entry<Key, Slot>>(mSlots.entrySet())) {
			if (entry.getKey().mOwner == owner) {
				write(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Drops the object without writing it.
	 */
	@Override
	public void remove(Object owner, Object id) {
		if (mIsSynchronized) {
			synchronized (this) {
				mSlots.remove(new Key(owner, id));
			}
		} else {
			mSlots.remove(new Key(owner, id));
		}
	}
}
