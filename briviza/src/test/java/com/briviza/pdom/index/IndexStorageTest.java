/*
 * Covers the index files that PDOM.create writes beside the data file with the default generation
 * configuration, read back through the query helper: path, attribute-name and attribute-value
 * queries on the structural index, and word queries on the full-text index. Some tests change a
 * document opened read-write, flush it, and reopen it read-only to see the indexes follow. Others
 * check that copy and delete take the index folder along, and that thousands of entries survive
 * heavy removal. The last tests call lower parts directly: compressed byte blocks, the
 * compressable block container with its metadata, and the cached name dictionary.
 */
package com.briviza.pdom.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.IRuntimeConfigurationUpdater;
import com.briviza.pdom.configuration.enums.ECompressionLevel;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;
import com.briviza.pdom.ds.StatusHandler;
import com.briviza.pdom.index.impl.xxl.CompressableSingleFileContainer;
import com.briviza.pdom.util.CompressableBytes;
import com.briviza.pdom.util.IntCachedDictionary;
import com.briviza.pdom.util.StringDecoder;
import com.briviza.pdom.util.StringEncoder;
import com.briviza.query.Axis;
import com.briviza.query.PathStep;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.SearchContext;
import com.briviza.query.context.TextContext;
import com.briviza.query.util.StringValueRetriever;
import com.briviza.query.util.ValueRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import xxl.core.io.Block;

/**
 * The structural and full-text indexes that PDOM.create builds with the default configuration,
 * read back through the query helper after reopening, after changes, copy and delete.
 */
public class IndexStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String XML = "<library><book id='b1' lang='en'><title>The quick brown fox</title></book>"
			+ "<book id='b2' lang='fr'><title>Le renard</title></book><magazine issue='12'>Fox weekly</magazine></library>";

	private File create(String xml) throws Exception {
		// Always d.pdom, but each test gets a fresh temporary folder.
		File file = new File(tmp.getRoot(), "d.pdom");
		new PDOM().create(new InputSource(new StringReader(xml)), file, ConfigurationFactory.createGenerationConfiguration());
		return file;
	}

	private static PDOM open(File file, boolean readWrite) throws Exception {
		IRuntimeConfigurationUpdater rt = ConfigurationFactory.createRuntimeConfiguration(EOptimisationStrategy.AVERAGE);
		rt.setReadWrite(readWrite);
		PDOM pdom = new PDOM();
		// The storage settings come from a fresh default configuration, which matches the one
		// create used.
		pdom.open(file, rt, ConfigurationFactory.createGenerationConfiguration().getStorageConfiguration());
		return pdom;
	}

	/** The "id" attributes (or the node names) of the nodes the context finds, in document order. */
	private static List<String> find(PDOM pdom, SearchContext ctx) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (Iterator<Node> it = pdom.getXMLQueryHelper().getNodes(ctx); it.hasNext();) {
			Element e = (Element) it.next();
			ids.add(e.hasAttribute("id") ? e.getAttribute("id") : e.getNodeName());
		}
		return ids;
	}

	private static PathContext path(String... names) {
		List<PathStep> steps = new ArrayList<PathStep>();
		for (String name : names) {
			// Every name becomes a descendant step, so path("library", "book") finds books
			// anywhere below a library.
			steps.add(new PathStep(Axis.DESCENDANT, null, name));
		}
		return new PathContext(steps);
	}

	private static AttributeNamesAndValuesContext attr(String name, String value) {
		return new AttributeNamesAndValuesContext(new String[] { name }, new ValueRetriever[] { new StringValueRetriever(value) });
	}

	private static String text(PDOM pdom, String words) throws Exception {
		return find(pdom, new TextContext(words)).toString();
	}

	@Test
	public void createBuildsBothIndexesBesideTheFile() throws Exception {
		File file = create(XML);
		for (String suffix : new String[] { "metadata", "structural-index.ctr", "fulltext-index.ctr" }) {
			// The index folder is the file path plus ".index", and each file in it is named
			// "d.pdom.index." followed by a suffix.
			assertTrue(suffix, new File(file.getPath() + ".index", "d.pdom.index." + suffix).isFile());
		}
		PDOM pdom = open(file, false);
		assertEquals("[b1, b2]", find(pdom, path("library", "book")).toString());
		assertEquals("[title, title]", find(pdom, path("book", "title")).toString());
		assertEquals("[]", find(pdom, path("magazine", "title")).toString());
		assertEquals("[b2]", find(pdom, attr("lang", "fr")).toString());
		assertEquals("[b1, b2]", find(pdom, attr("lang", "*")).toString());
		assertEquals("[magazine]", find(pdom, new AttributeNamesContext(new String[] { "issue" })).toString());
		// A word search returns the element holding the text: the first title ("The quick brown
		// fox") and the magazine ("Fox weekly").
		assertEquals("[title, magazine]", text(pdom, "fox"));
		assertEquals("[]", text(pdom, "dog"));
		pdom.close();
	}

	@Test
	public void indexesFollowReadWriteChanges() throws Exception {
		File file = create(XML);
		PDOM pdom = open(file, true);
		Document doc = pdom.getOpenedDocument();
		Element root = doc.getDocumentElement();
		// b2 is the second child of the root.
		Element b2 = (Element) root.getFirstChild().getNextSibling();
		b2.setAttribute("issue", "7");
		b2.appendChild(doc.createTextNode("lazy dog"));
		root.removeChild(root.getLastChild());
		Element book = doc.createElement("book");
		book.setAttribute("id", "b3");
		root.appendChild(book);
		// Before any flush, the attribute index already leaves out the removed magazine, so only
		// b2 is found.
		assertEquals("[b2]", find(pdom, new AttributeNamesContext(new String[] { "issue" })).toString());
		pdom.flush();
		pdom.close();

		pdom = open(file, false);
		// After flush and a read-only reopen, the added b3 and the removal are both there.
		assertEquals("[b1, b2, b3]", find(pdom, path("book")).toString());
		assertEquals("[]", find(pdom, path("magazine")).toString());
		assertEquals("[b2]", find(pdom, attr("issue", "7")).toString());
		assertEquals("[]", find(pdom, attr("issue", "12")).toString());
		assertEquals("[title]", text(pdom, "fox"));
		assertEquals("[]", text(pdom, "weekly"));
		// The appended text node "lazy dog" belongs to b2, so the word search returns b2.
		assertEquals("[b2]", text(pdom, "dog"));
		pdom.close();
	}

	@Test
	public void copyTakesTheIndexFolderAndDeleteRemovesIt() throws Exception {
		File file = create(XML);
		PDOM pdom = open(file, false);
		File copy = new File(tmp.getRoot(), "c.pdom");
		assertTrue(pdom.copy(copy));
		List<String> names = Arrays.asList(new File(copy.getPath() + ".index").list());
		// The copied index files carry the copy's name.
		assertTrue(names.toString(), names.contains("c.pdom.index.metadata") && names.contains("c.pdom.index.fulltext-index.ctr"));
		PDOM other = open(copy, false);
		assertEquals("[title, magazine]", text(other, "fox"));
		assertEquals("[b1]", find(other, attr("id", "b1")).toString());
		// Deleting the copy also removes its index folder; the source index folder stays.
		assertTrue(other.delete());
		assertFalse(copy.exists());
		assertFalse(new File(copy.getPath() + ".index").exists());
		assertTrue(new File(file.getPath() + ".index").isDirectory());
	}

	@Test
	public void manyEntriesSplitThenMergeAndReopen() throws Exception {
		StringBuilder xml = new StringBuilder("<r>");
		// Item i gets id "i"+i, cat "c"+(i % 10) and text "w"+i+" all".
		for (int i = 0; i < 3000; i++) {
			xml.append("<item id='i").append(i).append("' cat='c").append(i % 10).append("'>w").append(i).append(" all</item>");
		}
		File file = create(xml.append("</r>").toString());
		PDOM pdom = open(file, true);
		assertEquals(3000, find(pdom, path("item")).size());
		Element root = pdom.getOpenedDocument().getDocumentElement();
		// The children are gathered first, because removing nodes while walking siblings would
		// lose the next pointer.
		List<Node> items = new ArrayList<Node>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			items.add(n);
		}
		for (int i = 0; i < items.size(); i++) {
			// Keeps the items with i % 10 == 3, which is 300 of them. i2993 stays and i2994 goes.
			if (i % 10 != 3) {
				root.removeChild(items.get(i));
			}
		}
		pdom.flush();
		pdom.close();

		pdom = open(file, false);
		assertEquals(300, find(pdom, path("item")).size());
		assertEquals(300, find(pdom, attr("cat", "c3")).size());
		assertEquals("[]", find(pdom, attr("cat", "c4")).toString());
		assertEquals(300, find(pdom, new TextContext("all")).size());
		assertEquals("[i2993]", text(pdom, "w2993"));
		assertEquals("[]", text(pdom, "w2994"));
		pdom.close();
	}

	/** The emptied text index container hands out its block ids afresh (a stale free id made the tree loop). */
	@Test(timeout = 10000)
	public void textIndexEmptiedThenRefilledInOneSession() throws Exception {
		File file = create(XML);
		PDOM pdom = open(file, true);
		Document doc = pdom.getOpenedDocument();
		Element root = doc.getDocumentElement();
		// Empties the root so that both indexes drop every entry before 1200 new elements are
		// added in the same session.
		while (root.getFirstChild() != null) {
			root.removeChild(root.getFirstChild());
		}
		assertEquals("[]", text(pdom, "*"));
		for (int i = 0; i < 1200; i++) {
			Element e = doc.createElement("e");
			e.setAttribute("id", "e" + i);
			e.appendChild(doc.createTextNode("word" + i));
			root.appendChild(e);
		}
		assertEquals("[e0]", text(pdom, "word0"));
		assertEquals("[e1199]", text(pdom, "word1199"));
		assertEquals(1200, find(pdom, new TextContext("*")).size());
		pdom.flush();
		pdom.close();
		pdom = open(file, false);
		assertEquals(1200, find(pdom, new TextContext("*")).size());
		assertEquals("[e0]", text(pdom, "word0"));
		pdom.close();
	}

	@Test(timeout = 10000)
	public void truncatedCompressedDataIsRefused() throws Exception {
		// A fixed seed gives the same 5000 random bytes on every run.
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		CompressableBytes bytes = new CompressableBytes();
		bytes.compress(data, 0, data.length, ECompressionLevel.DEFAULT_COMPRESSION);
		// Halving the length cuts the compressed stream short.
		bytes.setCompressedDataLength(bytes.getCompressedDataLength() / 2);
		try {
			bytes.decompress();
			fail();
		} catch (DataFormatException e) {
			// the data ends before the stream does
		}
	}

	@Test
	public void uncompressedBlocksStayApartAndOnlyWrittenOnesAreCounted() throws Exception {
		String prefix = new File(tmp.getRoot(), "c").getPath();
		CompressableSingleFileContainer container = new CompressableSingleFileContainer(prefix, true, false, ECompressionLevel.DEFAULT_COMPRESSION);
		// Reserves two block ids and writes four bytes to each.
		Object a = container.reserve(null), b = container.reserve(null);
		container.update(a, new Block("AAAA".getBytes()), true);
		container.update(b, new Block("BBBB".getBytes()), true);
		Block first = (Block) container.get(a, true);
		container.get(b, true);
		// Reading b after a still leaves a's block holding AAAA.
		assertEquals("AAAA", new String(first.array, 0, 4));
		// A third id is reserved but never written, so the reloaded size of 2 counts only written
		// blocks.
		container.reserve(null);
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		container.writeMetaData(new DataOutputStream(meta));
		container.close();
		CompressableSingleFileContainer reread = new CompressableSingleFileContainer(prefix, false, false, ECompressionLevel.DEFAULT_COMPRESSION);
		reread.readMetaData(new DataInputStream(new ByteArrayInputStream(meta.toByteArray())));
		assertEquals(2, reread.size());
	}

	@Test
	public void cachedPatternCodesDependOnTheFlags() throws Exception {
		IntCachedDictionary dictionary = new IntCachedDictionary(new StringEncoder(Charset.forName("UTF-8").newEncoder()),
				new StringDecoder(Charset.forName("UTF-8").newDecoder()), StatusHandler.DISABLED_STATUS_HANDLER, true);
		// Stores the mixed-case name "Abc" and keeps its code.
		int code = dictionary.insertName("Abc");
		assertEquals(0, dictionary.getCodes(Pattern.compile("abc")).size());
		// The same pattern text with CASE_INSENSITIVE finds the code, so the earlier empty answer
		// for "abc" is not reused for it.
		assertEquals(Arrays.asList(code), dictionary.getCodes(Pattern.compile("abc", Pattern.CASE_INSENSITIVE)));
	}
}
