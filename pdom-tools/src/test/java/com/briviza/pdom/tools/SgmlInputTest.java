/*
 * Writes an SGML memo to a file, stores it through a ContainerDocument that wraps an
 * SGMLInputSource while a listener adds up the progress it is told, then reopens the PDOM
 * read-only and checks names, attributes, the comment and the text. The second test hands the same
 * text to the plain XML path and expects the SAX parse error, wrapped in a PDOMException.
 */
package com.briviza.pdom.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.repository.ContainerDocument;
import com.briviza.pdom.sax.SGMLInputSource;
import com.briviza.pdom.util.ProcessActionListener;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * An SGML document (omitted end tags, unquoted attribute values, names in any case) stored through
 * SGMLInputSource, and the same text refused on the XML path.
 */
public class SgmlInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both p end tags are omitted, TO is unquoted, and the names mix cases; </MEMO> closes <Memo>
	 * only because names are compared without regard to case.
	 */
	private static final String SGML = "<Memo TO=Bob date=\"1 May\"><!--draft--><p>first<P>second</MEMO>";

	/**
	 * A field rather than a local, because the anonymous listener cannot assign a local variable
	 * of the test method.
	 */
	private int progress;

	@Test
	public void sgmlSourceIsStoredWithProgress() throws Exception {
		File sgml = tmp.newFile("memo.sgm");
		Files.write(sgml.toPath(), SGML.getBytes("US-ASCII"));
		GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
		File file = new File(tmp.getRoot(), "memo.pdom");
		ProcessActionListener listener = new ProcessActionListener() {
			public void progressStatusChanged(int delta) {
				progress += delta;
			}

			public boolean isActionCancelRequested() {
				return false;
			}
		};
		new PDOM().create(Collections.singletonList(new ContainerDocument(new SGMLInputSource(sgml.toURI().toString()), 0, "memo", null)),
				file, conf, listener, null);
		// The deltas passed to the listener over the whole create must add up to exactly 100.
		assertEquals(100, progress);

		// The same configuration is reused; switching it to read-only is what lets the file be
		// opened for reading.
		conf.setReadWrite(false);
		PDOM pdom = new PDOM();
		Element memo = pdom.open(file, conf.getRuntimeConfiguration(), conf.getStorageConfiguration()).getDocumentElement();
		// Element and attribute names come back in upper case, so TO and DATE are looked up in
		// upper case although the source wrote date.
		assertEquals("MEMO", memo.getNodeName());
		assertEquals("Bob", memo.getAttribute("TO"));
		assertEquals("1 May", memo.getAttribute("DATE"));
		// The comment is kept as the first child of MEMO, with its text as the node value.
		assertEquals("draft", memo.getFirstChild().getNodeValue());
		assertEquals(2, memo.getElementsByTagName("P").getLength());
		// getTextContent leaves comments out, so only the two paragraph texts, first and second,
		// are joined.
		assertEquals("firstsecond", memo.getTextContent());
		pdom.close();
	}

	@Test
	public void sameTextAsXmlIsMalformed() throws Exception {
		try {
			new PDOM().create(new InputSource(new StringReader(SGML)), new File(tmp.getRoot(), "x.pdom"),
					ConfigurationFactory.createGenerationConfiguration());
			fail();
		} catch (PDOMException e) {
			assertTrue(e.getCause() instanceof SAXParseException);
		}
	}
}
