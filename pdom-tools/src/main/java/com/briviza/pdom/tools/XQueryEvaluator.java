package com.briviza.pdom.tools;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.tools.util.XConfigurationWrapper;
import com.briviza.query.util.XMLQueryHelperDOMSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.SerializerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Evaluate one or more XQuery(s) on a document contained in a PDOM file.
 * 
 * <p>
 * You are required to specify at least two aruments. The first argument is the
 * PDOM file name and the second one is the XQuery file name. An optional third
 * argument might specify the output file name (- for the standard output), and
 * an optional fourth argument a configuration file.
 * </p>
 * <p>
 * If the PDOM file name arguement starts with a +, then the file named is
 * considered an XML one from which a PDOM is created. If it starts with a *,
 * the named XML file is parsed into an in-memory document instead.
 * </p>
 * <p>
 * The XQuery file name can be equal to -, which will designate an interactive
 * mode where the user is asked to enter progressively some XQueries to
 * evaluate, one per line, from the standard input.
 * </p>
 */

public class XQueryEvaluator {

	private static final int OUTPUT_ARGUMENT_INDEX = 2;

	private static final int XQUERY_ARGUMENT_INDEX = 1;

	private static final int SOURCE_ARGUMENT_INDEX = 0;
	
	private static final int XCONF_FILE_ARGUMENT_INDEX = 3;

	/**
	 * The main() of the tool.
	 * 
	 * @param arguments Arguments of the command line.
	 * @throws Exception
	 */
	public static void main(String[] arguments) throws Exception {
		GenerationConfiguration pdomConfiguration = null;
		// The fourth argument is optional; when absent or empty the default generation
		// configuration is used. The source and query arguments are always required.
		if (arguments.length>XCONF_FILE_ARGUMENT_INDEX && arguments[XCONF_FILE_ARGUMENT_INDEX].length()>0) {
			pdomConfiguration = XConfigurationWrapper.getFromFile(new File(arguments[XCONF_FILE_ARGUMENT_INDEX]));
		} else {
			pdomConfiguration = ConfigurationFactory.createGenerationConfiguration();
		}
		PDOM iPdom = new PDOM();
		
		// We check if this is an XML source or a PDOM file.
		if (arguments[SOURCE_ARGUMENT_INDEX].startsWith("+")) {
			
			// The configuration is read-write only while the PDOM is built from the XML file named
			// after the '+', and is set back to read-only before the PDOM is opened.
			pdomConfiguration.setReadWrite(true);
				iPdom.create(new InputSource(new File(arguments[SOURCE_ARGUMENT_INDEX].substring(1)).toURI().toString()), null, pdomConfiguration);
				pdomConfiguration.setReadWrite(false);
			iPdom.open();
		} else if (arguments[SOURCE_ARGUMENT_INDEX].startsWith("*")) {
			// A null PDOM marks the in-memory mode; the branches below and the final close depend
			// on it.
			iPdom = null;// in memory
		} else {
			pdomConfiguration.setReadWrite(false);
			iPdom.open(new File(arguments[SOURCE_ARGUMENT_INDEX]), pdomConfiguration.getRuntimeConfiguration(), pdomConfiguration.getStorageConfiguration());
		}
		
		DocumentInfo docInfo = null;
		
		Configuration xqueryConfiguration = new Configuration();
		xqueryConfiguration.setHostLanguage(Configuration.XQUERY);
		
		StaticQueryContext statContext = new StaticQueryContext (xqueryConfiguration);
		statContext.declarePassiveNamespace("linkToDocument", "java:com.briviza.ics.settings.link.document.LinkToDocument", false);
		statContext.declarePassiveNamespace("tocItem", "java:com.briviza.ics.settings.toc.TocItem", false);
		
		if (iPdom==null) {
			DocumentBuilder volatileDocumentBuilder = PDOMImplementation.newVolatileDocumentBuilderFactoryInstance().newDocumentBuilder();
			System.out.println("volatileDocumentBuilder="+volatileDocumentBuilder);
			System.out.println("volatileDocumentBuilder.isNamespaceAware()="+volatileDocumentBuilder.isNamespaceAware());
			System.out.println("volatileDocumentBuilder.isValidating()="+volatileDocumentBuilder.isValidating());
			System.out.println("Using DOMSource with a volatile document (Saxon code)");
			// substring(1) drops the leading '*' from the file name.
			docInfo = statContext.buildDocument(new DOMSource(volatileDocumentBuilder.parse(arguments[SOURCE_ARGUMENT_INDEX].substring(1))));
		} else {
			System.out.println("Pdom:"+iPdom);
			System.out.println("Configuration:"+iPdom.getStorageConfiguration());
			// An indexed configuration wraps the document in XMLQueryHelperDOMSource; otherwise
			// the plain DOMSource is used.
			if (! pdomConfiguration.isIndexed()) {
				System.out.println("Using DOMSource (Saxon code)");
				docInfo = statContext.buildDocument(new DOMSource(iPdom.getOpenedDocument()));
			} else {
				System.out.println("Using DOMSourceImproved (Xini code)");
				docInfo = statContext.buildDocument(new XMLQueryHelperDOMSource(iPdom.getOpenedDocument()));
			}
		}
		
		// The dynamic query context uses its own default configuration
		DynamicQueryContext dynContext =  new DynamicQueryContext(new Configuration());
		// Queries are evaluated with the document root as context item, so relative paths start
		// there.
		dynContext.setContextItem(docInfo.getRoot());

		Reader xqueryReader = null;

		StringBuffer xqueryStringBuffer = new StringBuffer();
		if ("-".equals(arguments[XQUERY_ARGUMENT_INDEX])) {
			xqueryReader = new InputStreamReader(System.in);
			// Interactive mode: each line is compiled and evaluated on its own; the '\n' is
			// consumed and is not part of the query.
			int iReadChar = xqueryReader.read();

			while (iReadChar != -1) {
				// Just read a query from the standard input, delimited by a
				// line feed.
				while (iReadChar != -1 && iReadChar != '\n') {
					xqueryStringBuffer.append((char) iReadChar);
					iReadChar = xqueryReader.read();
				}

				evaluateXQuery(arguments, xqueryConfiguration, statContext,
						dynContext, xqueryStringBuffer);
				// Cleared so the next line does not append to this query.
				xqueryStringBuffer.setLength(0);

				if (iReadChar != -1) {
					if ("-".equals(arguments[XQUERY_ARGUMENT_INDEX])) {
						System.out.println("\nEnter your query : ");
					}
					iReadChar = xqueryReader.read();
				}
			}
		} else {
			// Reads the whole file
			xqueryReader = new FileReader(new File(
					arguments[XQUERY_ARGUMENT_INDEX]));
			// File mode: the whole file, line breaks included, is one query.
			try {
				int iReadChar = xqueryReader.read();
				while (iReadChar != -1) {
					xqueryStringBuffer.append((char) iReadChar);
					iReadChar = xqueryReader.read();
				}
			} finally {
				xqueryReader.close();
			}

			evaluateXQuery(arguments, xqueryConfiguration, statContext,
					dynContext, xqueryStringBuffer);
		}
		if ("-".equals(arguments[XQUERY_ARGUMENT_INDEX])) {
			System.out.println("Enter your query : ");
		}
		// Only a PDOM opened from a file or created from XML is closed.
		if (iPdom!=null) {
			iPdom.close();
		}
	}

	private static void evaluateXQuery(String[] arguments,
			Configuration xqueryConfiguration, StaticQueryContext statContext,
			DynamicQueryContext dynContext, StringBuffer xqueryStringBuffer)
			throws DOMException, ParserConfigurationException,
			FactoryConfigurationError, FileNotFoundException, IOException {
		System.out.println("xqueryStringBuffer.toString()="
				+ xqueryStringBuffer.toString());
		try {
			// Core processing of the query
			XQueryExpression query = null;
			query = statContext.compileQuery(xqueryStringBuffer.toString());
			query.explain(xqueryConfiguration.getNamePool());

			// Result building
			Document resultDocument = PDOMImplementation
					.newVolatileDocumentBuilderFactoryInstance()
					.newDocumentBuilder().getDOMImplementation().createDocument(
							null, "result", null);
			Element resultDocumentRoot = resultDocument.getDocumentElement();
			Node iNode = null;
			List iResults = null;
			long niTime = System.currentTimeMillis();

			// We check if we need to return the sub-objects, or just a single
			// one
			boolean biReturnSingleResult = "true".equals(System
					.getProperty("single-result"));

			// We check if the result nodes are imported with their subtrees
			boolean biReturnResultSubtrees = "true".equals(System
					.getProperty("return-subtrees"));

			if (biReturnSingleResult) {
				// In this situation, we ignore any other results, in order to
				// improve
				// performances.
				System.out.println("Querying a single result...");
				// The list always holds exactly one entry, so the reported count is 1.
				iResults = Arrays.asList(new Object[] { query
						.evaluateSingle(dynContext) });
			} else {
				System.out.println("Querying all the results...");
				iResults = query.evaluate(dynContext);
			}
			System.out.println("Evaluation time = "
					+ (System.currentTimeMillis() - niTime)
					+ " ms. Loading the result nodes in memory "
					+ (biReturnResultSubtrees ? "including" : "excluding")
					+ " their subtrees..");
			niTime = System.currentTimeMillis();

			Iterator resultIterator = iResults.iterator();

			// Initialization of the result document
			while (resultDocumentRoot.hasChildNodes()) {
				resultDocumentRoot.removeChild(resultDocumentRoot
						.getFirstChild());
			}
			int niResultsCount = 0;
			Object iQueryResult;
			List iResultObjects = new ArrayList();
			while (resultIterator.hasNext()) {
				niResultsCount++;
				iQueryResult = resultIterator.next();
				if (iQueryResult instanceof Node) {
					iNode = null;
					try {
						// Nodes are copied into the result document, deep only with
						// return-subtrees. A node the DOM refuses to import, such as a document
						// node, is kept as a plain result object; one imported but refused as a
						// child, such as an attribute, is kept as its imported copy.
						iNode = resultDocument
								.importNode(
										(Node) iQueryResult,
										biReturnResultSubtrees);
						resultDocumentRoot.appendChild(iNode);
					} catch (DOMException de) {
						iResultObjects.add(iNode != null ? iNode : iQueryResult);
					}
				} else {
					iResultObjects.add(iQueryResult);
				}
			}

			OutputStream iResultOutputStream;
			// A missing third argument or "-" sends the result to the standard output.
			if (arguments.length <= OUTPUT_ARGUMENT_INDEX || "-".equals(arguments[OUTPUT_ARGUMENT_INDEX])) {
				// The output is the standard output.
				iResultOutputStream = System.out;
			} else {
				// The output is a file.
				iResultOutputStream = new FileOutputStream(
						arguments[OUTPUT_ARGUMENT_INDEX]);
			}
			// This time covers importing the results, not the evaluation.
			System.out.println(niResultsCount
					+ " result"
					+ (niResultsCount == 1 ? "" : "s")
					+ " found in "
					+ (System.currentTimeMillis() - niTime)
					+ " ms");

			// Write the result to the output stream.
			Writer iResultWriter = new PrintWriter(iResultOutputStream);
			// Only imported nodes are serialized, under the result element, indented and without
			// an XML declaration.
			if (resultDocumentRoot.hasChildNodes()) {

				// Once we have the result document ready, we serialize it with
				// an XMLSerializer.
				OutputFormat iFormat = new OutputFormat(
						"xml", "UTF-8", true);
				iFormat.setOmitXMLDeclaration(true);
				SerializerFactory.getSerializerFactory("xml").makeSerializer(
						iResultWriter, iFormat).asDOMSerializer().serialize(
						resultDocumentRoot);
			}

			// Non-node results follow the XML as the list's string form.
			if (iResultObjects.size() > 0) {
				iResultWriter.write("\n\nResult objects:\n"
						+ iResultObjects.toString());
				iResultWriter.flush();
			}

			// System.out is flushed rather than closed, so it stays usable for later queries; a
			// file is closed.
			iResultOutputStream.flush();
			if (iResultOutputStream != System.out) {
				iResultWriter.close();
			}
		} catch (XPathException xpe) {
			// Compile and evaluation errors are printed and the method returns normally, so the
			// interactive loop goes on with the next line.
			xpe.printStackTrace();
		}
	}
}
