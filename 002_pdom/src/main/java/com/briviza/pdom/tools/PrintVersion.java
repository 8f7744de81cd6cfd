package com.briviza.pdom.tools;

import com.briviza.pdom.ds.Version;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Simple tool that prints the PDOM version.
 * 
 * <p>
 * This tool accepts one or more PDOM file as arguments. It does not accept any
 * options.
 * </p>
 * <p>
 * If it is called without the PDOM file arguments, it will then print the current
 * class version instead, e.g. the currently compiled Java code.
 * </p>
 */
public final class PrintVersion {

	/**
	 * The main() of the application.
	 * 
	 * @param args
	 *            Arguments of the command line.
	 * @throws IOException
	 *             If an I/O error occurs while attempting to read the PDOM
	 *             version in the PDOM file header.
	 */
	public static void main(String[] args) throws IOException {

		// Check if we have arguments or not.
		if (args.length == 0) {

			// If there is no PDOM file name specified, then we print the
			// current version
			System.out.println(new Version().toString());
		} else {
			// One version line is printed per file, in argument order. The first four header bytes
			// are skipped; bytes 4 to 7 are handed to Version.
			for (String iFile : args) {

				// The memory for the version.
				byte[] iVersionBytes = new byte[4];

				// Open a file input stream to read the bytes from.
				FileInputStream iFileInputStream = new FileInputStream(iFile);

				// Skip the four leading bytes and read the four version bytes
				// after.
				iFileInputStream.skip(4);
				iFileInputStream.read(iVersionBytes);

				// Finally, prints the version to the stdout.
				System.out.println(new Version(iVersionBytes));
			}
		}
	}
}
