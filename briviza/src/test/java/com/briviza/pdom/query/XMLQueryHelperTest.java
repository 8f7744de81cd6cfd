/*
 * Builds one PDOM from XML for the whole class, opens it, and shares the document and its query
 * helper through static fields. Tests query it with path, full-text, attribute and
 * processing-instruction search contexts, some narrowed by a NodeIdentificationRestriction, and
 * compare results rendered by show. Other tests cover converting nodes to identifications and
 * back, DescendantOrSelfIterator ordering, and the failures for unsupported contexts and axes.
 * Because every test reads the same document, a test that changed it would change what the later
 * tests see.
 */
package com.briviza.pdom.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.query.Axis;
import com.briviza.query.NodeIdentification;
import com.briviza.query.NodeIdentificationResolver;
import com.briviza.query.PathStep;
import com.briviza.query.XMLQueryException;
import com.briviza.query.XMLQueryHelper;
import com.briviza.query.context.AttributeNamesAndValuesContext;
import com.briviza.query.context.AttributeNamesContext;
import com.briviza.query.context.NodeIdentificationRestriction;
import com.briviza.query.context.PathContext;
import com.briviza.query.context.ProcessingInstructionContext;
import com.briviza.query.context.SearchContext;
import com.briviza.query.context.TextContext;
import com.briviza.query.context.UnsupportedRestrictionException;
import com.briviza.query.util.DescendantOrSelfIterator;
import com.briviza.query.util.StringValueRetriever;
import com.briviza.query.util.ValueRetriever;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Queries through PDOM.getXMLQueryHelper() on a PDOM built with the default (indexed) configuration.
 * Results are shown as the element's id, else its text, or the processing instruction's data.
 */
public class XMLQueryHelperTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * There is no whitespace between tags. The lang values differ in case (en and EN), b3 sits
	 * inside sec, and processing instructions occur before the root, directly under lib and inside
	 * b2 and b3.
	 */
	private static final String XML = "<?top before?><lib><?shelf north?>"
			+ "<book id='b1' lang='en'><title>The Quick Fox</title></book>"
			+ "<book id='b2' lang='fr'><title>Fox and Dog</title><?note a?></book>"
			+ "<sec><book id='b3' lang='EN'><title>Lazy Dog</title><?note b?></book></sec></lib>";

	private static PDOM pdom;
	private static Document doc;
	private static XMLQueryHelper h;

	@BeforeClass
	public static void create() throws Exception {
		pdom = new PDOM();
		pdom.create(new InputSource(new StringReader(XML)), new File(tmp.getRoot(), "q.pdom"),
				ConfigurationFactory.createGenerationConfiguration());
		doc = pdom.open();
		h = pdom.getXMLQueryHelper();
	}

	@AfterClass
	public static void close() throws Exception {
		pdom.close();
	}

	private static String show(Iterator<?> it) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			Object o = it.next();
			// getNodes yields Nodes, while getNodeIdentifications yields NodeIdentifications that
			// are turned back into nodes through the helper.
			Node n = o instanceof Node ? (Node) o : h.nodeIdentificationToNode((NodeIdentification) o);
			String id = n instanceof Element ? ((Element) n).getAttribute("id") : "";
			// Each result shows as an element's id, else its text, or a processing instruction's
			// data, joined by commas. For example, b2's title shows as "Fox and Dog" and the PI
			// inside b3 shows as "b".
			sb.append(sb.length() == 0 ? "" : ",").append(
					n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ? n.getNodeValue()
							: id.length() > 0 ? id : n.getTextContent());
		}
		return sb.toString();
	}

	private static String ids(SearchContext ctx) throws Exception {
		// Each context must be reported as supported before it is run, so an unsupported one fails
		// here with its own toString.
		assertTrue(ctx.toString(), h.isSearchContextSupported(ctx));
		return show(h.getNodeIdentifications(ctx));
	}

	private static PathContext path(Object... axisAndNames) {
		List<PathStep> steps = new ArrayList<PathStep>();
		// Arguments come in (axis, name) pairs; an odd count would index past the end of the
		// array.
		for (int i = 0; i < axisAndNames.length; i += 2) {
			steps.add(new PathStep((Axis) axisAndNames[i], null, (String) axisAndNames[i + 1]));
		}
		return new PathContext(steps);
	}

	private static <C extends SearchContext> C restrict(C ctx, Axis axis, Node... nodes) throws Exception {
		List<NodeIdentification> lst = new ArrayList<NodeIdentification>();
		for (Node n : nodes) {
			lst.add(h.nodeToNodeIdentification(n));
		}
		// The restriction is added to the context's own list, and the same context is returned so
		// that calls can be chained.
		ctx.getRestrictions().add(new NodeIdentificationRestriction(axis, lst.iterator()));
		return ctx;
	}

	private static Element book(int i) {
		// getElementsByTagName lists elements in document order: 0 is b1, 1 is b2 and 2 is b3.
		return (Element) doc.getElementsByTagName("book").item(i);
	}

	private static Node sec() {
		return doc.getElementsByTagName("sec").item(0);
	}

	private static AttributeNamesAndValuesContext attr(String name, String value) {
		return new AttributeNamesAndValuesContext(new String[] { name },
				new ValueRetriever[] { new StringValueRetriever(value) });
	}

	@Test
	public void pathQueries() throws Exception {
		// A child path from the root reaches only lib's own books, so b3 inside sec is left out.
		assertEquals("b1,b2,b3", ids(path(Axis.DESCENDANT, "book")));
		assertEquals("b1,b2", ids(path(Axis.CHILD, "lib", Axis.CHILD, "book")));
		assertEquals("Lazy Dog", ids(path(Axis.DESCENDANT, "sec", Axis.DESCENDANT, "title")));
		assertEquals("", ids(path(Axis.DESCENDANT, "nothing")));
	}

	@Test
	public void fullTextQueries() throws Exception {
		// Matching is case-insensitive ("fox" finds "Fox"). "-" excludes a term, "+" requires one,
		// quotes ask for a phrase and "do*" is a prefix.
		assertEquals("The Quick Fox,Fox and Dog", ids(new TextContext("fox")));
		assertEquals("Lazy Dog", ids(new TextContext("dog -fox")));
		assertEquals("Fox and Dog", ids(new TextContext("+dog +fox")));
		assertEquals("The Quick Fox", ids(new TextContext("\"quick fox\"")));
		assertEquals("Fox and Dog,Lazy Dog", ids(new TextContext("do*")));
		// Restricted to sec, the negative-only "-quick" and the bare "*" both still yield the one
		// title inside sec.
		assertEquals("Fox and Dog,Lazy Dog", ids(restrict(new TextContext("dog"), Axis.DESCENDANT, doc)));
		assertEquals("Lazy Dog", ids(restrict(new TextContext("dog"), Axis.DESCENDANT, sec())));
		assertEquals("Lazy Dog", ids(restrict(new TextContext("-quick"), Axis.DESCENDANT, sec())));
		assertEquals("Lazy Dog", ids(restrict(new TextContext("*"), Axis.DESCENDANT, sec())));
		assertEquals("Fox and Dog", ids(new TextContext("-quick fox")));
		assertEquals("Fox and Dog", ids(new TextContext("+dog fox")));
	}

	@Test
	public void phrasesAfterAPartialMatchAndAcrossTextNodes() throws Exception {
		PDOM other = new PDOM();
		// t1 has "quick" followed by "dog" before the real phrase, and t2 splits "quick" and "fox"
		// across two text nodes around an empty b. Both must match the phrase.
		other.create(new InputSource(new StringReader("<r><t id='t1'>quick dog quick fox</t><t id='t2'>quick<b/>fox</t></r>")),
				new File(tmp.getRoot(), "phrases.pdom"), ConfigurationFactory.createGenerationConfiguration());
		other.open();
		XMLQueryHelper helper = other.getXMLQueryHelper();
		StringBuilder found = new StringBuilder();
		for (Iterator<Node> it = helper.getNodes(new TextContext("\"quick fox\"")); it.hasNext();) {
			found.append(((Element) it.next()).getAttribute("id"));
		}
		other.close();
		assertEquals("t1t2", found.toString());
	}

	@Test
	public void attributeQueries() throws Exception {
		assertEquals("b1,b2,b3", ids(new AttributeNamesContext(new String[] { "lang" })));
		assertEquals("", ids(new AttributeNamesContext(new String[] { "nope" })));
		// The value match is case-sensitive, so b3's "EN" does not match "en".
		assertEquals("b1", ids(attr("lang", "en")));
		// "*" matches any run of characters, while "b." matches nothing, so a dot is not a
		// wildcard here.
		assertEquals("b1,b2,b3", ids(attr("id", "b*")));
		assertEquals("", ids(attr("id", "b.")));
		assertEquals("", ids(attr("id", "b\\\\1")));
		// "b?" fits all three ids, but the restriction to sec's descendant-or-self leaves only b3.
		assertEquals("b3", ids(restrict(attr("id", "b?"), Axis.DESCENDANT_OR_SELF, sec())));
		assertEquals("b2", ids(restrict(new AttributeNamesContext(new String[] { "lang" }), Axis.SELF, book(1))));
	}

	@Test
	public void processingInstructionQueries() throws Exception {
		// A processing-instruction context with no target is supported only as a node search, so
		// results come from getNodes.
		ProcessingInstructionContext any = new ProcessingInstructionContext(null);
		assertFalse(h.isSearchContextSupported(any));
		assertTrue(h.isNodeSearchContextSupported(any));
		// The PI before the root ("top") does not appear; only those under lib do, in document
		// order.
		assertEquals("north,a,b", show(h.getNodes(any)));
		assertEquals("a,b", show(h.getNodes(new ProcessingInstructionContext("note"))));
		assertEquals("a", show(h.getNodes(restrict(new ProcessingInstructionContext("note"), Axis.ANCESTOR, book(1)))));
	}

	@Test
	public void pathRestrictions() throws Exception {
		assertEquals("Lazy Dog", ids(restrict(path(Axis.DESCENDANT, "title"), Axis.DESCENDANT_OR_SELF, sec())));
		assertEquals("b2", ids(restrict(path(Axis.DESCENDANT, "book"), Axis.SELF, book(1))));
		assertEquals("b1,b2,b3", ids(restrict(path(Axis.DESCENDANT, "book"), Axis.DESCENDANT_OR_SELF, doc)));
		// The helper rewrites the relative one-step context in place: after the query it is
		// absolute and has three steps, so running it again would use the rewritten path.
		PathContext relative = restrict(path(Axis.CHILD, "title"), Axis.DESCENDANT_OR_SELF, book(0));
		relative.setAbsolutePath(false);
		assertEquals("The Quick Fox", ids(relative));
		assertTrue(relative.isAbsolutePath());
		assertEquals(3, relative.getPathSteps().size());
	}

	@Test
	public void nodesAndIdentificationsRoundTrip() throws Exception {
		NodeIdentification b2 = h.nodeToNodeIdentification(book(1));
		assertTrue(book(1).isSameNode(h.nodeIdentificationToNode(b2)));
		Iterator<NodeIdentification> it = h.nodeToNodeIdentification(Arrays.<Node> asList(book(0), book(2)).iterator());
		assertEquals("b1,b3", show(h.nodeIdentificationToNode(it)));
		// The resolver turns an identification into a string and back into an equal
		// identification.
		NodeIdentificationResolver r = (NodeIdentificationResolver) doc.getFeature(
				"+" + XMLQueryHelper.NODE_IDENTIFICATION_RESOLVER_FEATURE_NAME, null);
		assertEquals(b2, r.toNodeIdentification(r.toString(b2)));
	}

	@Test
	public void descendantOrSelfKeepsDocumentOrder() throws Exception {
		// The context holds b1, sec and b3, and b3 also lies inside sec. The candidates are every
		// element.
		List<NodeIdentification> context = Arrays.asList(h.nodeToNodeIdentification(book(0)),
				h.nodeToNodeIdentification(sec()), h.nodeToNodeIdentification(book(2)));
		// The result lists b1 and its title, then sec (shown by its text "Lazy Dog"), b3 and b3's
		// title. This is document order, and b3 appears only once although it is both a context
		// node and inside sec.
		assertEquals("b1,The Quick Fox,Lazy Dog,b3,Lazy Dog", show(new DescendantOrSelfIterator(
				context.iterator(), h.getNodeIdentifications(path(Axis.DESCENDANT_OR_SELF, "*")))));
	}

	private static XMLQueryException failure(SearchContext ctx) throws Exception {
		try {
			h.getNodeIdentifications(ctx);
		} catch (XMLQueryException e) {
			return e;
		}
		fail("no XMLQueryException for " + ctx);
		// fail always throws; the return is only there so the method compiles.
		return null;
	}

	@Test
	public void unsupportedContextsAndAxesFail() throws Exception {
		// The same target-less PI context that getNodes accepts is refused by
		// getNodeIdentifications.
		assertTrue(failure(new ProcessingInstructionContext(null)).getMessage().startsWith("Unsupported search context"));
		PathContext childRestriction = restrict(path(Axis.DESCENDANT, "book"), Axis.CHILD, book(1));
		assertFalse(h.isSearchContextSupported(childRestriction));
		assertTrue(failure(childRestriction) instanceof UnsupportedRestrictionException);
		PathContext ancestorStep = path(Axis.DESCENDANT, "book", Axis.ANCESTOR, "title");
		assertFalse(h.isSearchContextSupported(ancestorStep));
		// An ANCESTOR step inside a path is refused with a message, not with
		// UnsupportedRestrictionException.
		assertTrue(failure(ancestorStep).getMessage().contains("can not be used"));
		TextContext ancestorText = restrict(new TextContext("dog"), Axis.ANCESTOR, sec());
		assertFalse(h.isSearchContextSupported(ancestorText));
		assertTrue(failure(ancestorText) instanceof UnsupportedRestrictionException);
		try {
			// A DESCENDANT restriction, accepted for text and path contexts, is refused for a
			// processing-instruction context, even through getNodes.
			h.getNodes(restrict(new ProcessingInstructionContext(null), Axis.DESCENDANT, sec()));
			fail();
		} catch (UnsupportedRestrictionException expected) {
		}
	}
}
