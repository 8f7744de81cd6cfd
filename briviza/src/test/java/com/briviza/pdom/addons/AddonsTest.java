/*
 * Tests two add-ons on PDOM files: revision definitions, which mark nodes from a start tag up to
 * an end tag with the definition name as user data, and decorator attributes, which are set as
 * user data and go into the attribute index without becoming DOM attributes. A standalone file
 * needs the revision definition both at generation and again when it is opened, while a repository
 * stores it itself. The marks helper turns a tree into one string that shows which nodes carry the
 * mark.
 */
package com.briviza.pdom.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.PDOMRuntimeException;
import com.briviza.pdom.addons.decorator.DecoratorAttribute;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.configuration.IRuntimeConfigurationUpdater;
import com.briviza.pdom.configuration.enums.EOptimisationStrategy;
import com.briviza.pdom.repository.IPDOMRepository;
import com.briviza.pdom.repository.IRepositoryDocument;
import com.briviza.pdom.repository.PDOMRepositoryManager;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.util.StringValueRetriever;
import com.briviza.query.util.ValueRetriever;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The revision marks and the decorator attributes add-ons.
 */
public class AddonsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String XML = "<doc><rev-start/><p a='1'>changed</p><rev-end/><p>same</p></doc>";

	private static GenerationConfiguration conf() throws Exception {
		GenerationConfiguration g = ConfigurationFactory.createGenerationConfiguration();
		// "r1" is the user-data key the marks show up under. Elements named rev-start and rev-end
		// open and close the marked range.
		g.addRevisionDefinition("r1", "rev-start", "rev-end");
		return g;
	}

	/** Same file name in a new folder each time. */
	private File create(String xml, GenerationConfiguration g) throws Exception {
		// Each call gets a new folder, so the same "d.pdom" name never clashes when a test creates
		// two files.
		File file = new File(tmp.newFolder(), "d.pdom");
		new PDOM().create(new InputSource(new StringReader(xml)), file, g);
		return file;
	}

	private static PDOM open(File file, GenerationConfiguration g) throws Exception {
		IRuntimeConfigurationUpdater rt = ConfigurationFactory.createRuntimeConfiguration(EOptimisationStrategy.AVERAGE);
		// Read-write, so that the tests can insert nodes and set decorators.
		rt.setReadWrite(true);
		PDOM pdom = new PDOM();
		pdom.open(file, rt, g.getStorageConfiguration());
		return pdom;
	}

	private static String marks(Node node) {
		// Gives each node's name, with "+" when its "r1" user data is Boolean.TRUE, then its
		// children in document order. The whole tree becomes one flat pre-order string. equals is
		// called on the returned value, so every visited node must give a non-null "r1" value.
		StringBuilder sb = new StringBuilder(node.getNodeName()).append(node.getUserData("r1").equals(Boolean.TRUE) ? "+" : "");
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			sb.append(' ').append(marks(child));
		}
		return sb.toString();
	}

	@Test
	public void revisionMarksNodesBetweenStartAndEndTags() throws Exception {
		final List<String> warnings = new ArrayList<String>();
		// Collects only log messages that mention a revision. It sits on the root logger, so
		// messages from any logger are seen.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().contains("revision"))
					warnings.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		GenerationConfiguration g = conf();
		File file;
		try {
			// The first document opens a revision and never closes it, which is expected to log
			// exactly one warning.
			create("<doc><rev-start/><p/></doc>", g);
			file = create(XML, g); // what the unbalanced document left open does not carry over
		} finally {
			// Removed in finally so that the handler never outlives this test.
			Logger.getLogger("").removeHandler(handler);
		}
		assertEquals(Arrays.asList("There were more start tags than end tags for the 'r1' revision"), warnings);

		// standalone files do not keep the definitions: the same configuration is passed again
		PDOM pdom = open(file, g);
		Document doc = pdom.getOpenedDocument();
		Element root = doc.getDocumentElement();
		Element changed = (Element) root.getElementsByTagName("p").item(0);
		// The attribute of the marked p carries the mark as well.
		assertEquals(Boolean.TRUE, changed.getAttributeNode("a").getUserData("r1"));
		// The new ins lands between the changed p and rev-end, so it is marked as soon as it is
		// inserted.
		root.insertBefore(doc.createElement("ins"), changed.getNextSibling());
		Element fragment = doc.createElement("x");
		// The appended fragment x holds its own start and end tags, so only rev-start and y inside
		// it are marked; x itself and z are not.
		for (String name : new String[] { "rev-start", "y", "rev-end", "z" }) {
			fragment.appendChild(doc.createElement(name));
		}
		root.appendChild(fragment);
		assertEquals("doc rev-start+ p+ #text+ ins+ rev-end p #text x rev-start+ y+ rev-end z", marks(root));
		pdom.close();
	}

	@Test
	public void revisionDefinitionsKeptByRepository() throws Exception {
		List<IRepositoryDocument> docs = new ArrayList<IRepositoryDocument>();
		for (final String xml : new String[] { "<doc><rev-start/><p/></doc>", XML }) {
			// The names come out as d0 and d1 because size is read before each add.
			final String name = "d" + docs.size();
			docs.add(new IRepositoryDocument() {
				public InputSource getInputSource() {
					// A new reader on every call, so the document can be read more than once.
					return new InputSource(new StringReader(xml));
				}

				public String getDocumentName() {
					return name;
				}
			});
		}
		String path = new File(tmp.getRoot(), "r").getPath();
		GenerationConfiguration g = conf();
		g.setFTIndexed(false);
		IPDOMRepository repository = PDOMRepositoryManager.getInstance().createRepository(path, g);
		repository.open();
		repository.createContainer("c", docs, null);
		repository.close();
		// The repository is opened again by path alone, without the configuration, and d1 still
		// shows its marks.
		repository = PDOMRepositoryManager.getInstance().getRepository(path);
		repository.open();
		assertEquals("doc rev-start+ p+ #text+ rev-end p #text", marks(repository.getDocument("d1").getDocumentElement()));
		repository.close();
	}

	private static List<String> find(PDOM pdom, String value) throws Exception {
		List<String> names = new ArrayList<String>();
		// An attribute-index query for "tag" in namespace urn:y with the given value; "*" matches
		// any value.
		for (Iterator<Node> it = pdom.getXMLQueryHelper().getNodes(new AttributeNamesAndValuesContext(new String[] { "urn:y" },
				new String[] { "tag" }, new ValueRetriever[] { new StringValueRetriever(value) })); it.hasNext();) {
			names.add(it.next().getNodeName());
		}
		return names;
	}

	@Test
	public void decoratorIsIndexedButNotAnAttribute() throws Exception {
		GenerationConfiguration g = ConfigurationFactory.createGenerationConfiguration();
		File file = create("<doc><a n='1'/><b/></doc>", g);
		PDOM pdom = open(file, g);
		Element a = (Element) pdom.getOpenedDocument().getDocumentElement().getFirstChild();
		Element b = (Element) a.getNextSibling();
		// The decorator name is written as {urn:y}tag, and b still has no DOM attribute after it
		// is set.
		b.setUserData("decorator", new DecoratorAttribute("{urn:y}tag", "hot"), null);
		assertEquals(0, b.getAttributes().getLength());
		try {
			// A decorator with no namespace and the name n, which a already has as a real
			// attribute, is refused with PDOMRuntimeException.
			a.setUserData("decorator", new DecoratorAttribute("", "n", "v"), null);
			fail("a real attribute name");
		} catch (PDOMRuntimeException e) {
			// refused
		}
		// Flushing before close writes the decorator to the index, which the next open reads back.
		pdom.flush();
		pdom.close();

		pdom = open(file, g);
		assertEquals("[b]", find(pdom, "hot").toString());
		b = (Element) pdom.getOpenedDocument().getDocumentElement().getLastChild();
		// A null value in the namespace-and-name form removes the decorator; after the flush the
		// "*" query finds no node left.
		b.setUserData("decorator", new DecoratorAttribute("urn:y", "tag", null), null);
		pdom.flush();
		assertEquals("[]", find(pdom, "*").toString());
		pdom.close();
	}
}
