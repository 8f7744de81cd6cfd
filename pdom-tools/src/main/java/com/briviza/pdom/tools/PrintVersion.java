package com.briviza.pdom.tools;

import com.briviza.pdom.ds.Version;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.DataInputStream;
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
			// One version line is printed per file, in argument order. The four-byte preamble size
			// is skipped; the variable-length binary version after it is handed to Version.
			for (String iFile : args) {

				// Open a file input stream to read the bytes from.
				try (FileInputStream iFileInputStream = new FileInputStream(iFile)) {

				// Skip the four leading bytes and decode the version bytes
				// after.
				iFileInputStream.skip(4);

				// Finally, prints the version to the stdout.
				System.out.println(new Version(VariableLengthNumber.readInt(new DataInputStream(iFileInputStream))));
				}
			}
		}
	}
}
