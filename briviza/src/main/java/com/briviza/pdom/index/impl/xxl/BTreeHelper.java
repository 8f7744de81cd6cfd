/*
 * Static helpers that look inside one directory for files whose names start with a given prefix,
 * either to report whether any exist or to delete them. The constructor throws, so the class is
 * never instantiated, and the two methods share no state.
 */
package com.briviza.pdom.index.impl.xxl;

import java.io.File;
import java.util.Arrays;

public abstract class BTreeHelper {

	private BTreeHelper() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public final static boolean exists(final String directory, final String prefix) {
		final File metaDataDir = new File(directory);
		if (metaDataDir.exists() && metaDataDir.isDirectory()) {
			for (String fileName : Arrays.asList(metaDataDir.list())) {
				if (fileName.startsWith(prefix))
					return true;
			}
			return false;
		}
		return false;
	}

	public static boolean delete(final String directory, final String prefix) {
		boolean allDeleted = true;
		final File dir = new File(directory);
		if (dir.exists() && dir.isDirectory()) {
			File[] segmentsFiles = dir.listFiles();
			for (int idx = 0; idx < segmentsFiles.length; idx++) {
				if (segmentsFiles[idx].getName().startsWith(prefix)) {

					// A file that still exists after delete makes the result false and is
					// scheduled for removal when the JVM exits.
					segmentsFiles[idx].delete();
					if (segmentsFiles[idx].exists()) {
						allDeleted = false;
						segmentsFiles[idx].deleteOnExit();
					}
				}
			}
		} else {
			allDeleted = false;
		}
		return allDeleted;
	}
}
