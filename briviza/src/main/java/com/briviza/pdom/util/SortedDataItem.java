/*
 * Keyed items of one fixed byte size, each rebuilt from a buffer by a factory.
 */
package com.briviza.pdom.util;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SortedDataItem {

	public abstract String getKey();

	public static interface Factory {

		public abstract SortedDataItem deserialize(ByteBuffer buffer) throws IOException;

		public abstract int size();
		
	}

}
