package com.briviza.pdom.sax;

import com.briviza.pdom.log.ParametrizedLog;
import com.briviza.pdom.util.ProcessActionListener;

import javax.xml.parsers.SAXParser;

/**
 * The SGML engine as PDOM drives it: a SAX parser that accepts the lexical-handler and
 * declaration-handler properties, logs through the PDOM logger and reports its progress.
 */
public abstract class PDOMSGMLParser extends SAXParser {

	/**
	 * @param logger the logger of the PDOM being built
	 */
	public abstract void setLogger(ParametrizedLog logger);

	/**
	 * @param listener told the cumulative progress of the parse, from 0 to 100
	 */
	public abstract void setProgressListener(ProcessActionListener listener);
}
