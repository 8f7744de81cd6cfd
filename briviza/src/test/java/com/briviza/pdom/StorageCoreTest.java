/*
 * Checks the storage core end to end: each test builds a PDOM file in a JUnit temporary folder
 * from XML, opens it again and compares what comes back with a JAXP parse, an expected message or
 * a status bit. The helpers work as a set: the GenerationConfiguration given to create must also
 * give open its runtime and storage settings. Some tests go past the DOM into the context to
 * exercise the compression buffers, the data server and its lock, and the status bits. Others
 * check how missing, foreign and half-written files are refused.
 */
package com.briviza.pdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.ds.DataServer;
import com.briviza.pdom.ds.Status;
import com.briviza.pdom.ds.StatusException;
import com.briviza.pdom.ds.UnavailableDataException;
import com.briviza.pdom.repository.ContainerDocument;
import com.briviza.pdom.repository.ProgressController;
import com.briviza.pdom.util.ProcessActionListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.zip.DataFormatException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Storage core: PDOM.create parses XML into a file, PDOM.open gives it back as a DOM. */
public class StorageCoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String XML = "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<!DOCTYPE root [<!ATTLIST item id ID #IMPLIED>]>\n<?top top data?><!--top-->\n"
            + "<root xmlns:a='urn:a' a:at='v' plain='p'>\n <item id='i1' a:x='1'>één ß ∑ 日本</item>\n"
            + " <item id='i2'><![CDATA[<c> & d]]></item>\n"
            + " <a:child xmlns='urn:d'><sub>s</sub> tail<!-- c é --></a:child>\n"
            + " <p>before<?pi pi data?>after</p>\n</root>";

    /** Non-indexed, or indexed with the ID attributes index. */
    static GenerationConfiguration conf(boolean idIndexed) throws Exception {
        GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
        // One flag turns on both general indexing and the structural ID index, so conf(true) is
        // what makes getElementById work; full-text indexing is off in both cases.
        conf.setIndexed(idIndexed);
        conf.setFTIndexed(false);
        conf.setSTRIdIndexed(idIndexed);
        return conf;
    }

    File create(String xml, GenerationConfiguration conf) throws Exception {
        // newFile only reserves a unique name; the empty file is deleted at once, so create is
        // handed a path with nothing at it.
        File file = tmp.newFile();
        file.delete();
        new PDOM().create(new InputSource(new StringReader(xml)), file, conf);
        return file;
    }

    static PDOM open(File file, GenerationConfiguration conf) throws Exception {
        PDOM pdom = new PDOM();
        // The runtime and storage settings come from the same generation configuration that built
        // the file.
        pdom.open(file, conf.getRuntimeConfiguration(), conf.getStorageConfiguration());
        return pdom;
    }

    /** The JAXP DOM of the XML; CDATA sections are stored as text. */
    static Document jaxp(String xml) throws Exception {
        // Namespace awareness gives the expected nodes local names and URIs to compare. Coalescing
        // folds the CDATA of item i2 into one text node, which is the shape the PDOM side returns.
        DocumentBuilderFactory factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(true);
        factory.setCoalescing(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Same nodes, names, namespaces, values and attributes; default namespace declarations are left out (a parse does not store them). */
    static void assertSameTree(Node expected, Node actual) {
        // Labels every failure with the node name and its parent's name, with "-" for the document
        // node.
        String at = expected.getNodeName() + " under " + (expected.getParentNode() == null ? "-" : expected.getParentNode().getNodeName());
        assertEquals(at, expected.getNodeType(), actual.getNodeType());
        assertEquals(at, expected.getNodeName(), actual.getNodeName());
        assertEquals(at, expected.getNamespaceURI(), actual.getNamespaceURI());
        assertEquals(at, expected.getLocalName(), actual.getLocalName());
        // Only non-elements are compared by value; an element's node value is null, so its
        // attributes are checked instead.
        if (expected.getNodeType() != Node.ELEMENT_NODE) {
            assertEquals(at, expected.getNodeValue(), actual.getNodeValue());
        } else {
            NamedNodeMap attributes = expected.getAttributes();
            int count = 0;
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                // Only an attribute named exactly "xmlns" is skipped; prefixed declarations such
                // as xmlns:a are still compared.
                if (!"xmlns".equals(attr.getName())) {
                    count++;
                    // The lookup uses namespace and local name, and falls back to the qualified
                    // name when an attribute has no local name.
                    assertEquals(at + "@" + attr.getName(), attr.getValue(), ((Element) actual).getAttributeNS(
                            attr.getNamespaceURI(), attr.getLocalName() == null ? attr.getName() : attr.getLocalName()));
                }
            }
            NamedNodeMap stored = actual.getAttributes();
            // The count check catches extra attributes on the actual side. For a:child the
            // expected xmlns='urn:d' is skipped, giving count 0, and one stored xmlns item is
            // subtracted, so 0 is compared with 0.
            assertEquals(at, count, stored.getLength() - (stored.getNamedItem("xmlns") == null ? 0 : 1));
        }
        // Child counts are equal before the walk starts, so b never runs out before a does in the
        // parallel loop.
        assertEquals(at, expected.getChildNodes().getLength(), actual.getChildNodes().getLength());
        Node b = actual.getFirstChild();
        for (Node a = expected.getFirstChild(); a != null; a = a.getNextSibling(), b = b.getNextSibling()) {
            assertSameTree(a, b);
        }
    }

    @Test
    public void createThenOpenGivesTheParsedDocument() throws Exception {
        GenerationConfiguration conf = conf(false);
        PDOM pdom = open(create(XML, conf), conf);
        Document doc = pdom.getOpenedDocument();
        assertSameTree(jaxp(XML), doc);
        assertEquals("root", doc.getDoctype().getName());
        Element p = (Element) doc.getElementsByTagName("p").item(0);
        // Text content leaves out the processing instruction between "before" and "after", while
        // item(1) is that instruction with its data.
        assertEquals("beforeafter", p.getTextContent());
        assertEquals("pi data", p.getChildNodes().item(1).getNodeValue());
        // Without the ID index, getElementById throws INVALID_STATE_ERR rather than returning
        // null.
        try {
            doc.getElementById("i2");
            fail("no ID index");
        } catch (DOMException e) {
            assertEquals(DOMException.INVALID_STATE_ERR, e.code);
        }
        pdom.close();
        assertFalse(pdom.isOpen());
    }

    @Test
    public void filesWithOtherCharsetsAreReadAtTheSameTime() throws Exception {
        // Both files are open at once and each decodes its own text with its own charset, é from
        // UTF-8 and è from ISO-8859-1.
        GenerationConfiguration utf8 = conf(false), latin = conf(false);
        latin.setCharset("ISO-8859-1");
        PDOM first = open(create("<r>\u00e9</r>", utf8), utf8);
        PDOM second = open(create("<r>\u00e8</r>", latin), latin);
        assertEquals("\u00e9", first.getOpenedDocument().getDocumentElement().getTextContent());
        assertEquals("\u00e8", second.getOpenedDocument().getDocumentElement().getTextContent());
        first.close();
        second.close();
    }

    @Test
    public void getElementByIdWithTheIdIndex() throws Exception {
        GenerationConfiguration conf = conf(true);
        // the DTD names the element without a namespace; the second document puts it in a default one
        for (String xml : new String[] { XML, XML.replace("<root ", "<root xmlns='urn:r' ") }) {
            // Each of the two documents gets its own file, which is closed at the end of its pass.
            PDOM pdom = open(create(xml, conf), conf);
            Element item = pdom.getOpenedDocument().getElementById("i2");
            // The CDATA of item i2 comes back as plain text.
            assertEquals("<c> & d", item.getTextContent());
            assertTrue(item.getAttributeNode("id").isId());
            // With the index present, an unknown id gives null instead of an exception.
            assertNull(pdom.getOpenedDocument().getElementById("i3"));
            pdom.close();
        }
    }

    @Test
    public void copyRenameAndDeleteTheFile() throws Exception {
        GenerationConfiguration conf = conf(false);
        PDOM pdom = open(create(XML, conf), conf);
        File copy = new File(tmp.getRoot(), "copy.pdom");
        // A successful copy returns true and leaves the source PDOM closed.
        assertTrue(pdom.copy(copy));
        assertFalse(pdom.isOpen());
        // copy returns false when the target path already exists.
        assertFalse("an existing file is not overwritten", pdom.copy(copy));
        PDOM copied = open(copy, conf);
        assertSameTree(jaxp(XML), copied.getOpenedDocument());
        // rename takes a bare file name and keeps the file in the same folder.
        assertTrue(copied.rename("renamed.pdom"));
        File renamed = new File(tmp.getRoot(), "renamed.pdom");
        assertFalse(copy.exists());
        assertTrue(renamed.exists());
        assertTrue(copied.delete());
        assertFalse(renamed.exists());
        // Deleting the renamed copy leaves the source file in place.
        assertTrue(pdom.getFile().exists());
    }

    @Test
    public void emptyContainerReopens() throws Exception {
        File file = new File(tmp.getRoot(), "empty.pdom");
        GenerationConfiguration conf = conf(false);
        // Creates a container from an empty document list, with no progress controller.
        new PDOM().create(Collections.emptyList(), file, conf, null, null);
        PDOM pdom = open(file, conf);
        // The significant bit is set, so even an empty container counts as completely written.
        assertTrue(pdom.getLastStatus().isBitSet(Status.IS_SIGNIFICATIVE_MASK));
        assertNull(pdom.getContext().getStorage().getDocumentsList().getDocumentByCode(0));
        pdom.close();
    }

    @Test
    public void aCreationWithoutIndexesCanBeCancelled() throws Exception {
        // The listener asks to cancel every time it is polled, so the creation is expected to stop
        // with CanceledActionException instead of finishing.
        ProcessActionListener cancelling = new ProcessActionListener() {
            public void progressStatusChanged(int progress) {
            }

            public boolean isActionCancelRequested() {
                return true;
            }
        };
        try {
            new PDOM().create(Collections.singletonList(new ContainerDocument(new InputSource(new ByteArrayInputStream(XML.getBytes("UTF-8"))), 0, "d", null)),
                    new File(tmp.getRoot(), "cancelled.pdom"), conf(false), new ProgressController(cancelling, 1, true), null);
            fail();
        } catch (CanceledActionException expected) {
        }
    }

    @Test
    public void aDamagedCompressedPageLeavesLaterOnesReadable() throws Exception {
        GenerationConfiguration conf = conf(false);
        PDOM pdom = open(create(XML, conf), conf);
        byte[] data = "page bytes".getBytes("UTF-8");
        // A well-formed compressed page to decompress after the failure.
        ByteBuffer compressed = pdom.getContext().getCompressedWriteBuffer(data, data.length);
        AssertionError error = null;
        try {
            // Four arbitrary bytes are not a valid compressed stream. The failure comes out as an
            // AssertionError whose cause is the DataFormatException.
            pdom.getContext().getDecompressedReadBuffer(new byte[] { 1, 2, 3, 4 }, 4);
        } catch (AssertionError e) {
            error = e;
        }
        assertTrue(error.getCause() instanceof DataFormatException);
        // The good page still decompresses to its original bytes after the failure, so the context
        // can still read later pages.
        assertEquals(ByteBuffer.wrap(data), pdom.getContext().getDecompressedReadBuffer(compressed.array(), compressed.limit()));
        pdom.close();
    }

    @Test
    public void aThreadSafeServerRefusingAPageAfterCloseKeepsNoLock() throws Exception {
        GenerationConfiguration conf = conf(false);
        conf.setThreadSafe(true);
        PDOM pdom = open(create(XML, conf), conf);
        // The server is kept before close so that it can still be called once the PDOM is closed.
        final DataServer server = pdom.getContext().getDataServer();
        pdom.close();
        try {
            // After close, a page request fails with UnavailableDataException.
            server.getPage(0);
            fail();
        } catch (UnavailableDataException expected) {
        }
        // close runs in its own daemon thread so that a lock still held by the refused request
        // blocks only that thread, and never the test or JVM shutdown.
        Thread closing = new Thread(() -> {
            try {
                server.close();
            } catch (Exception ignored) {
            }
        });
        closing.setDaemon(true);
        closing.start();
        // If close is still running after ten seconds, it is taken to be waiting for the write
        // lock.
        closing.join(10000);
        assertFalse("the write lock is free", closing.isAlive());
    }

    @Test(timeout = 60000)
    public void errorsComeAsPDOMExceptionsWithBundleMessages() throws Exception {
        GenerationConfiguration conf = conf(false);
        File missing = new File(tmp.getRoot(), "missing.pdom");
        try {
            open(missing, conf);
            fail();
        } catch (PDOMException e) {
            // The message gives the path as it was passed and again in absolute form.
            assertEquals("The PDOM file " + missing + " (" + missing.getAbsolutePath() + ") does not exist.", e.getMessage());
        }
        File text = tmp.newFile("text.pdom");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a PDOM file");
        }
        try {
            open(text, conf);
            fail();
        } catch (PDOMException e) {
            // A short text file is refused because its first block does not fit in it.
            assertEquals("The file " + text + " is not a PDOM file, or is truncated: the block at 0 does not fit in it.", e.getMessage());
        }
        File malformed = new File(tmp.getRoot(), "malformed.pdom");
        try {
            // The end tag </a> does not match the open <b>, so the parse fails and create reports
            // a PERSISTENCY cause.
            new PDOM().create(new InputSource(new StringReader("<a><b></a>")), malformed, conf);
            fail();
        } catch (PDOMException e) {
            assertEquals(ExceptionSource.CAUSE.PERSISTENCY, e.getPdomCause());
        }
        // the half-written file lacks the status that marks a complete file
        PDOM pdom = new PDOM();
        try {
            // Opening the partial file throws StatusException rather than a general PDOMException.
            pdom.open(malformed, conf.getRuntimeConfiguration(), conf.getStorageConfiguration());
            fail();
        } catch (StatusException e) {
            assertEquals("This PDOM file " + malformed + " is not significant: it was not completely written, or was written without status.", e.getMessage());
            // getLastStatus still answers after the failed open, with the significant bit clear.
            assertFalse(pdom.getLastStatus().isBitSet(Status.IS_SIGNIFICATIVE_MASK));
        }
    }
}
