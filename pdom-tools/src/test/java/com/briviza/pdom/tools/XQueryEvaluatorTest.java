/*
 * Runs XQueryEvaluator.main on one shop document in three ways, with a "+" prefix that writes a
 * PDOM into the temporary folder, with the path of that PDOM, and with a "*" prefix, and checks
 * that the last two give the same output. A query argument of "-" makes it read queries line by
 * line from System.in.
 */
package com.briviza.pdom.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XQueryEvaluatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Every call writes to the same out.txt; all whitespace is removed so that the comparisons
	 * ignore line breaks and indentation.
	 */
	private String run(String source, String query) throws Exception {
		File out = new File(tmp.getRoot(), "out.txt");
		XQueryEvaluator.main(new String[] { source, query, out.getPath() });
		return new String(Files.readAllBytes(out.toPath()), "UTF-8").replaceAll("\\s", "");
	}

	@Test
	public void sameResultsFromXmlThePdomItWroteAndMemory() throws Exception {
		File xml = write("shop.xml", "<shop><item id='i1' cat='fruit'><name>Pear</name></item>"
				+ "<item id='i2' cat='veg'><name>Leek</name></item><item id='i3' cat='fruit'><name>Fig</name></item></shop>");
		String names = write("names.xq", "for $i in //item[@cat='fruit'] order by $i/name return $i/name").getPath();
		File dir = tmp.newFolder("pdoms");
		InputStream in = System.in;
		System.setProperty("pdom.temp.dir", dir.getPath());
		// Set for every run in this test; the named runs expect their results wrapped in a result
		// element, as at the next assertions.
		System.setProperty("return-subtrees", "true");
		try {
			assertEquals("Resultobjects:[id=\"i1\",id=\"i3\"]", run("+" + xml, write("ids.xq", "//item[@cat='fruit']/@id").getPath()));
			// The "+" run left its PDOM in dir; the first file ending in .pdom is the one it
			// wrote.
			String pdom = dir.listFiles((d, n) -> n.endsWith(".pdom"))[0].getPath();
			// order by name puts Fig before Pear, although Pear comes first in the document.
			assertEquals("<result><name>Fig</name><name>Pear</name></result>", run(pdom, names));
			assertEquals(run(pdom, names), run("*" + xml, names));
			// interactive mode: a syntax error is reported and the next line still runs
			System.setIn(new ByteArrayInputStream("//item[\ncount(//item)\n".getBytes("UTF-8")));
			assertEquals("Resultobjects:[3]", run(pdom, "-"));
		} finally {
			System.setIn(in);
			System.clearProperty("pdom.temp.dir");
			System.clearProperty("return-subtrees");
		}
	}
}
