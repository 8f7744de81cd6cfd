/*
 * Builds a temporary PDOM from a small XML file by calling Analysis.main with a "+" argument,
 * captures what it prints, and checks that the DOM, index and query-helper analyzers each print
 * their class name followed by the same block of counts. The second test passes a plain XML path
 * without "+", so it is opened as a PDOM, and expects a PDOMException saying it is not a PDOM
 * file.
 */
package com.briviza.pdom.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOMException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Analysis tool on an XML file: the DOM, index and query-helper counts, checked by hand.
 */
public class AnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The internal subset declares book's id as an ID attribute, and its values b1 and b2 are what
	 * the IDS line expects; the x prefix puts note in namespace urn:x, shown as {urn:x}note.
	 */
	private static final String XML = "<!DOCTYPE library [<!ATTLIST book id ID #IMPLIED>]><library xmlns:x='urn:x'><book id='b1' lang='en'><title>The quick brown fox</title>"
			+ "<x:note>fox again</x:note></book><book id='b2' lang='fr'><title>Le Renard</title></book><mag lang='en'>Fox weekly</mag></library>";

	/** What each of the three back ends prints for XML, after its class name. */
	private static final String COUNTS = "\nNODE_PATHS={/{}library=1, /{}library/{}book=2, /{}library/{}book/{urn:x}note=1, "
			+ "/{}library/{}book/{}title=2, /{}library/{}mag=1}\n"
			+ "PATHS={/{}library=1, /{}library/{}book=1, /{}library/{}book/{urn:x}note=1, /{}library/{}book/{}title=1, /{}library/{}mag=1}\n"
			+ "IDS={b1=1, b2=1}\n"
			+ "ATTR_NS_NAMES={{}id=2, {}lang=3}\n"
			+ "ATTR_VALUES={b1=1, b2=1, en=2, fr=1}\n"
			+ "TOKENS={again=1, brown=1, fox=3, le=1, quick=1, renard=1, weekly=1}\n"
			+ "ELEMENT_NS_NAMES={{urn:x}note=1, {}book=2, {}library=1, {}mag=1, {}title=2}\n";

	/**
	 * System.out and pdom.temp.dir are restored in the finally block even when main throws, so a
	 * failing run does not leave other tests writing into this buffer or folder.
	 */
	private String run(String argument) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		// the PDOM made from "+file.xml" is a temporary file
		System.setProperty("pdom.temp.dir", tmp.getRoot().getPath());
		try {
			Analysis.main(new String[] { argument });
		} finally {
			System.setOut(old);
			System.clearProperty("pdom.temp.dir");
		}
		// Line separators are turned into \n so that COUNTS, written with \n, matches on every
		// platform.
		return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}

	@Test
	public void theThreeBackEndsCountTheXml() throws Exception {
		File xml = tmp.newFile("library.xml");
		Files.write(xml.toPath(), XML.getBytes("UTF-8"));
		assertEquals("DomAnalyzer" + COUNTS + "IndexAnalyzer" + COUNTS + "XmlQueryHelperAnalyzer" + COUNTS, run("+" + xml.getPath()));
		// After the temporary PDOM is deleted, library.xml is the only file left in the folder.
		assertEquals("the temporary PDOM is deleted", 1, tmp.getRoot().list().length);
	}

	@Test
	public void aFileThatIsNoPdomFails() throws Exception {
		File xml = tmp.newFile("plain.xml");
		Files.write(xml.toPath(), XML.getBytes("UTF-8"));
		try {
			run(xml.getPath());
			fail();
		} catch (PDOMException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not a PDOM file"));
		}
	}
}
