package com.briviza.pdom.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for file manipulations.
 *
 */
public class FileUtils {
	
	/**
	 * Copies the file content from one file to another through buffered streams.
	 * 
	 * @param source the file to read from
     * @param dest the file to write to
     * @throws IOException if failed to copy the new file
	 */
	public static void copy(File source, File dest) throws IOException {
	    // Replaces the content of dest; the finally block closes the output stream, then the input
	    // stream.
	    InputStream in = new BufferedInputStream(new FileInputStream(source));
	    OutputStream out;
	    try {
	        out = new BufferedOutputStream(new FileOutputStream(dest));
	    } catch (IOException e) {
	        in.close();
	        throw e;
	    }

	    byte[] buf = new byte[4096];
		try {
		    int len = in.read(buf);
		    while (len > -1) {
		      out.write(buf, 0, len);
		      len = in.read(buf);
		    }
		    out.flush();
		} finally {
			try {
				out.close();
			} finally {
				in.close();
			}
		}
	  }
	
	/**
	 * Copies the contents of the given source folder to the destination one,
	 * but does not copy the folder itself, just its contents.
	 * 
	 * @param src
	 *            The folder whose contents must be copied
	 * @param dest
	 *            The folder in which src's contents must be copied
	 * @return <code>true</code> if the directory has correctly been copied
	 * 
	 * @throws FileNotFoundException
	 *            if one of the passed files does not exist
	 * @throws IOException
	 *            if copy of the files fails
	 */
	public static boolean copyDirectoryContents(File src, File dest)
			throws IOException {
		// Returns false without copying if src is not an existing directory or dest cannot be made
		// a directory.
		if (!src.exists() || !src.isDirectory())
			return false;

		if (!dest.exists()) {
			if (!dest.mkdirs()) {
				return false;
			}
		}
		
		if( !dest.isDirectory() ) {
			return false;
		}

		boolean result = true;
		final File[] chunkFiles = src.listFiles();
		// Stops at the first subdirectory that fails; items copied before it stay in dest.
		for (int i = 0; i < chunkFiles.length && result; i++) {
			final File destFile = new File(dest, chunkFiles[i].getName());
			if (chunkFiles[i].isDirectory()) {
				// mkdirs returns false when the directory already exists, so an existing
				// subdirectory in dest ends the copy with false.
				result = result && destFile.mkdirs();
				if (result) {
					result = result && copyDirectoryContents(chunkFiles[i], destFile);
				}
			} else {
				// A failing file copy throws IOException rather than returning false.
				copy(chunkFiles[i], destFile);
			}
		}
		
		return result;
	}

	/**
	 * Copies the contents of the given source folder to the destination one, as
	 * {@link #copyDirectoryContents(File, File)} does, then renames each copied item of the first
	 * level whose name starts with <code>oldPrefix</code> so that it starts with
	 * <code>newPrefix</code> instead.
	 * 
	 * @param src
	 *            The folder whose contents must be copied
	 * @param dest
	 *            The folder in which src's contents must be copied
	 * @param oldPrefix
	 *            The name prefix to replace
	 * @param newPrefix
	 *            The name prefix that replaces it
	 * @return <code>true</code> if the directory has correctly been copied and renamed
	 * @throws IOException
	 *            if copy of the files fails
	 */
	public static boolean copyDirectoryContents(File src, File dest, String oldPrefix, String newPrefix)
			throws IOException {
		boolean result = copyDirectoryContents(src, dest);
		final File[] items = src.listFiles();
		for (int i = 0; result && i < items.length; i++) {
			final String name = items[i].getName();
			if (name.startsWith(oldPrefix) && !oldPrefix.equals(newPrefix)) {
				result = new File(dest, name).renameTo(new File(dest, newPrefix + name.substring(oldPrefix.length())));
			}
		}
		return result;
	}

	/**
	 * Deletes the contents of the given folder, its sub-folders included, and then the folder
	 * itself if asked to. Deletion goes on past an item that cannot be deleted.
	 * 
	 * @param dir
	 *            The folder to empty
	 * @param deleteItself
	 *            Whether the folder itself is deleted too
	 * @return <code>true</code> if everything that had to be deleted was
	 */
	public static boolean deleteDir(File dir, boolean deleteItself) {
		boolean result = true;
		final File[] files = dir.listFiles();
		if (files != null) {
			for (final File file : files) {
				result = (file.isDirectory() ? deleteDir(file, true) : file.delete()) && result;
			}
		}
		if (deleteItself) {
			result = dir.delete() && result;
		}
		return result;
	}

}
