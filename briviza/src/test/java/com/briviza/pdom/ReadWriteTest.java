/*
 * Tests a PDOM opened read-write, whose DOM changes are stored in its file. create always writes
 * the file with read-write off, and open chooses the mode when the file is reopened. change
 * applies one fixed set of edits that works on either a PDOM or a JAXP DOM, so the stored tree can
 * be compared node by node with an in-memory copy built from the same XML. Other tests cover
 * moving a node, refusal of changes when read-only, illegal DOM calls, document removal with
 * status and timestamp, page size bookkeeping and temporary files.
 */
package com.briviza.pdom;

import static com.briviza.pdom.StorageCoreTest.assertSameTree;
import static com.briviza.pdom.StorageCoreTest.jaxp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.ds.PageIndex;
import com.briviza.pdom.ds.Status;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.repository.ContainerDocument;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/** Read-write PDOM: DOM changes are stored in the file. */
public class ReadWriteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each part has a job. a:k is overwritten, gone is removed, the text of t and the comment are
     * changed, old is replaced, x is removed, and moved sits inside m for the move tests.
     */
    static final String XML = "<!DOCTYPE r><r xmlns:a='urn:a' a:k='1' gone='x'><t>text</t><!--c--><old/><x>x</x><m><moved/></m></r>";

    /**
     * Starts from StorageCoreTest's settings, called with false, and sets only the read-write
     * flag, so created and reopened files share every other setting.
     */
    static GenerationConfiguration conf(boolean readWrite) throws Exception {
        GenerationConfiguration conf = StorageCoreTest.conf(false);
        conf.setReadWrite(readWrite);
        return conf;
    }

    File create(String xml) throws Exception {
        File file = new File(tmp.getRoot(), "rw.pdom");
        // The file is always created with read-write off; the tests pick read-write or read-only
        // when they reopen it.
        new PDOM().create(new InputSource(new StringReader(xml)), file, conf(false));
        return file;
    }

    static PDOM open(File file, boolean readWrite) throws Exception {
        return StorageCoreTest.open(file, conf(readWrite));
    }

    /** Every kind of change, made the same way on a PDOM and on a JAXP DOM. */
    static void change(Document doc) throws Exception {
        Element root = doc.getDocumentElement();
        Element added = doc.createElementNS("urn:n", "n:added");
        // A plain attribute next to the namespaced a:q, so a new element stores both kinds.
        added.setAttribute("k", "v");
        added.setAttributeNS("urn:a", "a:q", "qv");
        // The non-ASCII character checks that text round-trips through storage.
        added.appendChild(doc.createTextNode("new ü"));
        added.appendChild(doc.createComment("new comment"));
        added.appendChild(doc.createProcessingInstruction("pi", "pi data"));
        root.appendChild(added);
        // Inserting at the front shifts every later child; the steps below find their nodes by tag
        // name, so the shift does not affect them.
        root.insertBefore(doc.createElementNS(null, "first"), root.getFirstChild());
        root.removeChild(doc.getElementsByTagName("x").item(0));
        root.replaceChild(doc.createElementNS(null, "new"), doc.getElementsByTagName("old").item(0));
        root.removeAttribute("gone");
        // Overwrites the existing a:k, whose value is 1, rather than adding a second attribute.
        root.setAttributeNS("urn:a", "a:k", "2");
        ((Text) doc.getElementsByTagName("t").item(0).getFirstChild()).setData("changed");
        ((Comment) doc.getElementsByTagName("t").item(0).getNextSibling()).setData("c2");
        // A deep importNode copies a foreign element into this document, with its default
        // namespace, attribute, child element and comment.
        Document other = jaxp("<imp xmlns='urn:i' z='1'><c>ct</c><!--cm--></imp>");
        root.appendChild(doc.importNode(other.getDocumentElement(), true));
    }

    @Test
    public void changesAreStoredAndReopened() throws Exception {
        File file = create(XML);
        PDOM pdom = open(file, true);
        // The same edits go to the PDOM and to a JAXP copy. The trees are compared before the
        // flush and again after reopening read-only, which checks both the live tree and the
        // stored file.
        change(pdom.getOpenedDocument());
        Document expected = jaxp(XML);
        change(expected);
        assertSameTree(expected, pdom.getOpenedDocument());
        pdom.flush();
        pdom.close();
        pdom = open(file, false);
        assertSameTree(expected, pdom.getOpenedDocument());
        pdom.close();
    }

    @Test
    public void aMovedElementLeavesItsOldParent() throws Exception {
        File file = create(XML);
        PDOM pdom = open(file, true);
        Document doc = pdom.getOpenedDocument();
        // the moved node is stored anew: the returned node stands for it
        Node moved = doc.getElementsByTagName("t").item(0).appendChild(doc.getElementsByTagName("moved").item(0));
        // m, the old parent, must have no child left.
        assertEquals("t", moved.getParentNode().getNodeName());
        assertFalse(doc.getElementsByTagName("m").item(0).hasChildNodes());
        // Closed without a flush, yet the reopened file must show the move; the test expects close
        // alone to store it.
        pdom.close();
        pdom = open(file, false);
        doc = pdom.getOpenedDocument();
        assertFalse(doc.getElementsByTagName("m").item(0).hasChildNodes());
        assertEquals("t", doc.getElementsByTagName("moved").item(0).getParentNode().getNodeName());
        pdom.close();
    }

    @Test
    public void aReadOnlyPDOMRefusesChanges() throws Exception {
        File file = create(XML);
        PDOM pdom = open(file, false);
        Element root = pdom.getOpenedDocument().getDocumentElement();
        try {
            // Any change on a read-only PDOM must raise PDOMRuntimeException with code
            // PERSISTENCY_ERR. Only this first call also checks the message.
            root.setAttribute("k", "v");
            fail();
        } catch (PDOMRuntimeException e) {
            assertEquals(PDOMRuntimeException.PERSISTENCY_ERR, e.code);
            assertEquals("The PDOM is read-only.", e.getMessage());
        }
        try {
            root.appendChild(root.getOwnerDocument().createElement("e"));
            fail();
        } catch (PDOMRuntimeException e) {
            assertEquals(PDOMRuntimeException.PERSISTENCY_ERR, e.code);
        }
        pdom.close();
        // The reopened tree must match the source XML, so the refused calls stored nothing.
        pdom = open(file, false);
        assertSameTree(jaxp(XML), pdom.getOpenedDocument());
        pdom.close();
    }

    @Test
    public void createDocumentMakesAnEmptyPersistentDocument() throws Exception {
        // The temporary directory comes from the system property "pdom." plus
        // PDOM.TEMP_DIR_PROPERTY_NAME. Pointing it at the test folder lets the test see the
        // backing file, and finally clears the property for later tests.
        System.setProperty("pdom." + PDOM.TEMP_DIR_PROPERTY_NAME, tmp.getRoot().getPath());
        try {
            Document doc = new PDOMImplementation().createDocument("urn:n", "n:root", null);
            // A document from PDOMImplementation.createDocument must not be volatile, and it holds
            // only its empty, namespaced root element.
            assertFalse(PDOMImplementation.isVolatile(doc));
            assertEquals("urn:n", doc.getDocumentElement().getNamespaceURI());
            assertEquals("n:root", doc.getDocumentElement().getNodeName());
            assertFalse(doc.getDocumentElement().hasChildNodes());
            doc.getDocumentElement().appendChild(doc.createElement("c"));
            // Checks only that the folder is no longer empty after the first change, not what the
            // file holds.
            assertTrue("stored in a file", tmp.getRoot().list().length > 0);
        } finally {
            System.clearProperty("pdom." + PDOM.TEMP_DIR_PROPERTY_NAME);
        }
    }

    @Test
    public void removeDocumentStatusAndTimestamp() throws Exception {
        File file = new File(tmp.getRoot(), "two.pdom");
        long before = System.currentTimeMillis();
        // Two documents with codes 0 and 1 go into one file. before is read first so the creation
        // timestamp can be bounded on both sides.
        new PDOM().create(Arrays.asList(new ContainerDocument(new InputSource(new StringReader("<a/>")), 0, "a", "c"),
                new ContainerDocument(new InputSource(new StringReader("<b/>")), 1, "b", "c")), file, conf(false), null, null);
        PDOM pdom = open(file, true);
        long created = pdom.getTimestamp();
        assertTrue(before <= created && created <= System.currentTimeMillis());
        assertFalse(pdom.getLastStatus().isDirty());
        assertEquals("b", pdom.getContext().getStorage().getDocument(1).getDocumentElement().getNodeName());
        // Removing document 1 must mark the status dirty until a flush writes it.
        pdom.removeDocument(1);
        assertTrue(pdom.getLastStatus().isDirty());
        // The sleep lets the clock move on, so the timestamp written by the flush can be strictly
        // greater than the creation one.
        Thread.sleep(5);
        pdom.flush();
        assertFalse(pdom.getLastStatus().isDirty());
        assertTrue(pdom.getTimestamp() > created);
        try {
            // Removing the same code a second time must throw PDOMException.
            pdom.removeDocument(1);
            fail();
        } catch (PDOMException e) {
            // no longer stored
        }
        pdom.close();
        pdom = open(file, false);
        // After reopening, the status must have the IS_SIGNIFICATIVE_MASK bit set, code 1 must be
        // missing from the documents list, and the opened document must be a, code 0.
        assertTrue(pdom.getLastStatus().isBitSet(Status.IS_SIGNIFICATIVE_MASK));
        assertNull(pdom.getContext().getStorage().getDocumentsList().getDocumentByCode(1));
        assertEquals("a", pdom.getOpenedDocument().getDocumentElement().getNodeName());
        pdom.close();
    }

    /**
     * Runs a change that must throw DOMException with the given code. If it returns normally,
     * fail() ends the test.
     */
    static void assertRefused(short code, Runnable change) {
        try {
            change.run();
            fail();
        } catch (DOMException e) {
            assertEquals(code, e.code);
        }
    }

    @Test
    public void refusedChangesLeaveTheTreeAndTheHeldPagesAlone() throws Exception {
        File file = create(XML);
        PDOM pdom = open(file, true);
        Document doc = pdom.getOpenedDocument();
        Element root = doc.getDocumentElement();
        Element t = (Element) doc.getElementsByTagName("t").item(0);
        Node moved = doc.getElementsByTagName("moved").item(0);
        // Each refused call puts a node where the call cannot accept it. The cases are a reference
        // child that is not under t, a child of another parent, an attribute not on t, a child
        // given to a text node, and an ancestor inserted under its own descendant.
        assertRefused(DOMException.NOT_FOUND_ERR, () -> t.insertBefore(moved, doc.createElement("z")));
        // The failed insertBefore must leave moved inside m.
        assertTrue(doc.getElementsByTagName("m").item(0).hasChildNodes());
        assertRefused(DOMException.NOT_FOUND_ERR, () -> root.removeChild(moved));
        assertRefused(DOMException.NOT_FOUND_ERR, () -> t.removeAttributeNode(doc.createAttribute("k")));
        assertRefused(DOMException.NOT_FOUND_ERR, () -> t.getAttributes().removeNamedItem("k"));
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> t.getFirstChild().appendChild(doc.createElement("e")));
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> moved.appendChild(root));
        assertRefused(DOMException.HIERARCHY_REQUEST_ERR, () -> t.insertBefore(root, t.getFirstChild()));
        // Flushing and reopening show that the refused calls wrote nothing to the file either.
        pdom.flush();
        pdom.close();
        pdom = open(file, false);
        assertSameTree(jaxp(XML), pdom.getOpenedDocument());
        pdom.close();
    }

    @Test
    public void siblingsAttributesAndPageSizesFollowChanges() throws Exception {
        PDOM pdom = open(create(XML), true);
        Document doc = pdom.getOpenedDocument();
        Element root = doc.getDocumentElement();
        Node t = root.getFirstChild();
        // The comment sits between t and old, so old is two siblings after t.
        assertEquals("old", t.getNextSibling().getNextSibling().getNodeName());
        root.insertBefore(doc.createElement("n"), t);
        assertEquals("n", t.getPreviousSibling().getNodeName());
        // A new, valueless a:k replaces the existing one. The returned attribute still has value 1
        // and no owner element; removeNamedItem likewise returns gone detached.
        Attr old = root.setAttributeNodeNS(doc.createAttributeNS("urn:a", "a:k"));
        assertEquals("1", old.getValue());
        assertNull(old.getOwnerElement());
        assertNull(((Attr) root.getAttributes().removeNamedItem("gone")).getOwnerElement());
        // change then runs on the already edited tree. Under DOM rules its removeAttribute of
        // gone, now missing, changes nothing.
        change(doc);
        pdom.flush();
        // After the flush the page index must agree with itself: the byte counts of its pages add
        // up to its total pages size.
        PageIndex index = pdom.getContext().getStorage().getPageIndex();
        long sum = 0;
        for (int i = 0; i < index.getPagesCount(); i++) {
            sum += index.getByteCount(i);
        }
        assertEquals(sum, index.getTotalPagesSize());
        pdom.close();
    }

    @Test
    public void anElementInsertedUnderTheDocumentCanBeRemoved() throws Exception {
        File file = new File(tmp.getRoot(), "ft.pdom");
        GenerationConfiguration conf = conf(false);
        // Full-text indexing is on for this file, whose document has a comment before its root
        // element.
        conf.setFTIndexed(true);
        new PDOM().create(new InputSource(new StringReader("<!--c--><r/>")), file, conf);
        conf.setReadWrite(true);
        PDOM pdom = StorageCoreTest.open(file, conf);
        Document doc = pdom.getOpenedDocument();
        doc.removeChild(doc.getDocumentElement());
        // After the root r is removed, n is inserted before the comment and removed at once.
        // insertBefore returns the inserted node, which removeChild then takes.
        doc.removeChild(doc.insertBefore(doc.createElement("n"), doc.getFirstChild()));
        pdom.flush();
        pdom.close();
        conf.setReadWrite(false);
        pdom = StorageCoreTest.open(file, conf);
        // Only the comment is left, so after reopening it is the last child.
        assertEquals(Node.COMMENT_NODE, pdom.getOpenedDocument().getLastChild().getNodeType());
        pdom.close();
    }

    @Test
    public void temporaryFilesForShortOrMissingNames() throws Exception {
        System.setProperty("pdom." + PDOM.TEMP_DIR_PROPERTY_NAME, tmp.getRoot().getPath());
        try {
            // A two-character prefix still gives a file named with that prefix followed by an
            // underscore.
            assertTrue(PDOM.createTempFile("ab").getName().startsWith("ab_"));
            // Creating from an empty document list with a null file must not throw. The property
            // set above points any temporary file at the test folder.
            new PDOM().create(Arrays.<ContainerDocument> asList(), null, conf(false), null, null);
        } finally {
            System.clearProperty("pdom." + PDOM.TEMP_DIR_PROPERTY_NAME);
        }
    }
}
