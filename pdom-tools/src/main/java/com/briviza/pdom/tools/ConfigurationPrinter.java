/*
 * Opens a PDOM read-only, using the default generation configuration, and prints its storage
 * configuration to a file or to standard output. The PDOM is closed in a finally block even if
 * printing fails.
 */
package com.briviza.pdom.tools;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ConfigurationPrinter {

  /**
   * Prints the storage configuration of a PDOM.
   *
   * @param arguments the PDOM location, then optionally an output file ("-" for standard output)
   */
  public static void main(final String[] arguments) throws IOException, PDOMException {
	  final GenerationConfiguration config = ConfigurationFactory.createGenerationConfiguration();
	  
	  // This is set before the open call, so the PDOM is opened without write access.
	  config.setReadWrite(false);
	  
	  final PDOM p = new PDOM();
	  p.open(new File(arguments[0]), config.getRuntimeConfiguration(), config.getStorageConfiguration());
	  try {

	  final PrintStream ps;
	  // Output goes to standard output when only the PDOM location is given or when the second
	  // argument is "-".
	  if(arguments.length > 1 && !"-".equals(arguments[1]))
		  ps = new PrintStream(new FileOutputStream(arguments[1]));
	  else
		  ps = System.out;
	  
	  ps.println(p.getStorageConfiguration().toString());
	  ps.close();
	  } finally {
		  p.close();
	  }
  }

}
