/*
 * Sends PDOM's messages to a java.util.logging logger that stores each record's raw message in a
 * list, then runs PDOM and matches that list by exact string or regex. conf builds a fresh logger
 * and configuration for each call. createAndOpen writes the sample XML to t.pdom and opens it. The
 * same messages list collects the output of every logger a test creates. Besides the INFO, TRACE
 * and DEBUG output, one test checks that setLogger refuses objects it cannot use.
 */
package com.briviza.pdom.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.enums.ELanguage;
import com.briviza.pdom.configuration.enums.ELogLevel;
import com.briviza.pdom.query.LoggingXmlQueryHelperImpl;
import com.briviza.pdom.sax.SAXParserFactoryImpl;
import com.briviza.query.NodeIdentification;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.TextContext;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.logging.impl.NoOpLog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * PDOM's messages routed to a caller's java.util.logging logger at the configured level: localized
 * messages, traced DOM calls (TRACE) and traced query-helper calls (DEBUG).
 */
public class LoggingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String XML = "<lib><book id='b1'><title>Quick Fox</title></book>"
			+ "<book id='b2'><title>Lazy Dog</title></book></lib>";

	/** The messages the caller's logger received. */
	private final List<String> messages = new ArrayList<String>();

	/** A default configuration logging to a fresh JUL logger that keeps its records; the level is set after the logger. */
	private GenerationConfiguration conf(ELogLevel level) throws Exception {
		// An anonymous logger is not registered by name, so each call gets its own logger. Turning
		// off parent handlers keeps the records away from the root console handler.
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			// getMessage returns the record's raw message, not a formatted one. Any parameters
			// PDOM left unsubstituted would therefore show up as "{n}" placeholders, which the
			// first test looks for.
			public void publish(LogRecord record) { messages.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		GenerationConfiguration configuration = ConfigurationFactory.createGenerationConfiguration();
		configuration.setLogger(logger);
		configuration.setLogLevel(level);
		return configuration;
	}

	private File file() {
		// Every test uses the same file name; the TemporaryFolder rule gives each test a fresh
		// folder, so files do not clash.
		return new File(tmp.getRoot(), "t.pdom");
	}

	private Document createAndOpen(PDOM pdom, GenerationConfiguration configuration) throws Exception {
		pdom.create(new InputSource(new StringReader(XML)), file(), configuration);
		// The configuration is given for both configuration arguments of open, so opening logs to
		// the same logger.
		return pdom.open(file(), configuration, configuration);
	}

	private boolean logged(String regex) {
		for (String message : messages) {
			// String.matches must match the whole message, so callers' patterns carry leading or
			// trailing ".*" where needed.
			if (message.matches(regex)) return true;
		}
		return false;
	}

	@Test
	public void messagesGoToTheCallersLoggerWithTheirArguments() throws Exception {
		GenerationConfiguration configuration = conf(ELogLevel.INFO);
		PDOM pdom = new PDOM();
		createAndOpen(pdom, configuration);
		pdom.close();
		String f = file().toString();
		// The file path appears twice in each expected message, once outside and once inside the
		// parentheses.
		assertTrue(messages.toString(), messages.contains("Opening the PDOM file " + f + " (" + f + ") in mode rw."));
		assertTrue(messages.toString(), messages.contains("Closing the PDOM " + f + " (" + f + ")."));
		for (String message : messages) {
			// No message may keep a brace or consist of a single run of word characters with no
			// spaces or punctuation.
			assertFalse(message, message.contains("{") || message.matches("\\w+"));
		}
		// a parse error is logged before the create fails
		messages.clear();
		// The singleton factory is shared process-wide, so validation is switched off again in
		// finally, whether create failed as expected or not.
		SAXParserFactoryImpl.getInstance().setValidating(true);
		try {
			// The DTD declares only a, as EMPTY, so the child c is undeclared and the validating
			// parse fails.
			new PDOM().create(new InputSource(new StringReader("<!DOCTYPE a [<!ELEMENT a EMPTY>]><a><c/></a>")),
					new File(tmp.getRoot(), "bad.pdom"), configuration);
			fail();
		} catch (PDOMException expected) {
		} finally {
			SAXParserFactoryImpl.getInstance().setValidating(false);
		}
		// (?s) lets ".*" cross line breaks in a multi-line parser message.
		assertTrue(messages.toString(), logged("(?s)Parser error: .*Element type \"c\" must be declared\\. \\(system id null, line 1, column 41\\).*"));
	}

	@Test
	public void frenchConfiguredPdomLogsFromTheFrenchBundle() throws Exception {
		GenerationConfiguration configuration = conf(ELogLevel.INFO);
		// The language is changed on the configuration conf returned, after its logger and level
		// are set.
		configuration.setLogLanguage(ELanguage.FRENCH);
		PDOM pdom = new PDOM();
		createAndOpen(pdom, configuration);
		pdom.close();
		String f = file().toString();
		assertTrue(messages.toString(), messages.contains("Ouverture du fichier PDOM " + f + " (" + f + ") en mode rw."));
	}

	@Test
	public void traceLogsEachDomCallWithArgumentsAndResult() throws Exception {
		PDOM pdom = new PDOM();
		Document document = createAndOpen(pdom, conf(ELogLevel.TRACE));
		// The XML has no whitespace between tags, so lib's first child is the book b1.
		Element book = (Element) document.getDocumentElement().getFirstChild();
		assertEquals("b1", book.getAttribute("id"));
		pdom.close();
		// The trace format is "#n:" followed by the receiver, the call with its arguments, "=" and
		// the result, for example Element lib(…).getFirstChild()=Element book(…).
		assertTrue(messages.toString(), logged("#\\d+:Element lib\\(\\d+\\)\\.getFirstChild\\(\\)=Element book\\(\\d+\\)"));
		assertTrue(messages.toString(), logged("#\\d+:Element book\\(\\d+\\)\\.getAttribute\\(id\\)=b1"));
	}

	@Test
	public void debugLogsQueryHelperCallsWithThePlainResults() throws Exception {
		PDOM pdom = new PDOM();
		createAndOpen(pdom, conf(ELogLevel.DEBUG));
		XMLQueryHelper helper = pdom.getXMLQueryHelper();
		// At DEBUG the helper returned is a logging wrapper; the helper it wraps gives the results
		// without logging, for comparison.
		XMLQueryHelper plain = ((LoggingXmlQueryHelperImpl) helper).getTargetXmlQueryHelper();
		TextContext fox = new TextContext("fox");
		List<Long> ids = ids(helper.getNodeIdentifications(fox));
		assertFalse(ids.isEmpty());
		// The wrapper must return the same identifiers, in the same order, as the helper it wraps.
		assertEquals(ids(plain.getNodeIdentifications(fox)), ids);
		pdom.close();
		// The logged result after "=" must not start with "?".
		assertTrue(messages.toString(), logged("#\\d+:.*XMLQueryHelperImpl.*\\.getNodeIdentifications\\(TextContext.*query=fox\\)=[^?].*"));
	}

	private static List<Long> ids(Iterator<NodeIdentification> iterator) {
		List<Long> ids = new ArrayList<Long>();
		while (iterator.hasNext()) ids.add(iterator.next().getIdentifier());
		return ids;
	}

	@Test
	public void unknownLoggerTypesAreRefused() throws Exception {
		GenerationConfiguration configuration = ConfigurationFactory.createGenerationConfiguration();
		// neither a logger, nor a log whose level can be set
		for (Object logger : new Object[] { "pdom", new NoOpLog() }) {
			try {
				configuration.setLogger(logger);
				fail(String.valueOf(logger));
			} catch (ConfigurationException expected) {
			}
		}
	}
}
