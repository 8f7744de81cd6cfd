/*
 * Checks that PDOM's JAXP entry points produce persistent documents with the same tree the JDK's
 * own namespace-aware, coalescing parser builds from the same XML. The entry points covered are
 * storing an in-memory DOM, parsing through PDOM's factory directly and through the JAXP system
 * property, building on a temporary repository, and giving each builder a configuration. Every
 * comparison goes through dump, so both trees are reduced to the same string form before they are
 * compared. System properties are saved when the test instance is built and restored after each
 * test. The folder for PDOM's temporary files is set before each test. Other tests cover creating
 * and editing a document, malformed input and SAX namespace reporting.
 */
package com.briviza.pdom.jaxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOM;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.impl.PDOMImplementation;
import com.briviza.pdom.repository.ContainerDocument;
import com.briviza.pdom.repository.IPDOMRepository;
import com.briviza.pdom.repository.PDOMRepositoryManager;
import com.briviza.pdom.sax.SAXParserFactoryImpl;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JaxpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Properties saved = (Properties) System.getProperties().clone();

    /** The temporary PDOM files go in the test folder. */
    @Before
    public void temporaryFilesInTheTestFolder() {
        // The TemporaryFolder rule has already created the root by the time @Before runs, so the
        // path exists.
        System.setProperty("pdom.temp.dir", tmp.getRoot().getPath());
    }

    @After
    public void restoreSystemProperties() {
        // setProperties replaces the whole set, so keys a test added, such as the JAXP factory
        // property or pdom.test-on-repository, are dropped too.
        System.setProperties(saved);
    }

    /**
     * The internal DTD declares b's id as type ID, which getElementById needs. The XML also holds
     * a processing instruction before the root, a prefixed attribute, a CDATA section holding
     * markup characters, a comment, a prefixed empty element and a default namespace declaration
     * on f.
     */
    static final String XML = "<?xml version='1.0'?><!DOCTYPE r [<!ATTLIST b id ID #IMPLIED>]><?top here?>"
            + "<r xmlns:x='urn:x' a='1' x:b='2'><b id='i1'>text<![CDATA[<c> & d]]></b>"
            + "<!--note--><?pi data?><x:e/><f xmlns='urn:d'/></r>";

    /**
     * The tree as a string: type, name, namespace, value and sorted attributes of each node. PDOM stores no
     * default namespace declaration attribute and no attribute children.
     */
    static String dump(Node node) {
        // Each node prints its type number, name, namespace in braces and value; for example, the
        // element x:e gives "1 x:e {urn:x} null", then "[]" for its attributes and "()" for its
        // children.
        StringBuilder s = new StringBuilder().append(node.getNodeType()).append(' ').append(node.getNodeName())
                .append(" {").append(node.getNamespaceURI()).append("} ").append(node.getNodeValue());
        if (node instanceof DocumentType) {
            s.append(' ').append(((DocumentType) node).getPublicId()).append(' ')
                    .append(((DocumentType) node).getSystemId());
        }
        // Only elements have a non-null map here, and an element prints a bracketed list even when
        // it has no attributes.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            // Sorting by qualified name removes any dependence on the order in which each
            // implementation fills its NamedNodeMap. Only namespace and value are printed, so x:b
            // appears as "urn:x 2". A prefixed declaration such as xmlns:x is kept; only the plain
            // xmlns on f is skipped.
            TreeMap<String, String> sorted = new TreeMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                if (!attribute.getNodeName().equals("xmlns")) {
                    sorted.put(attribute.getNodeName(), attribute.getNamespaceURI() + " " + attribute.getNodeValue());
                }
            }
            s.append(' ').append(sorted.values());
        }
        s.append('(');
        // Children are dumped recursively in sibling order and concatenated inside the
        // parentheses.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            s.append(dump(child));
        }
        return s.append(')').toString();
    }

    /** Parsed with the JDK's builder, coalescing CDATA into text as PDOM's factory says it does. */
    static Document parseVolatile(String xml, boolean coalescing) throws Exception {
        // newDefaultInstance ignores the javax.xml.parsers.DocumentBuilderFactory system property.
        // The reference parse therefore stays the JDK's even after
        // factoryParsesIntoPersistentDocuments points that property at PDOM's factory.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        // With coalescing off, the CDATA section stays a node of its own. assertPersistentCopy
        // always compares against the coalesced form, so a document stored from an uncoalesced
        // tree passes only if its text and CDATA end up merged.
        factory.setCoalescing(coalescing);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    File xmlFile() throws Exception {
        // TemporaryFolder.newFile fails if the file already exists, so each test calls this at
        // most once.
        File file = tmp.newFile("in.xml");
        Files.write(file.toPath(), XML.getBytes("UTF-8"));
        return file;
    }

    void assertPersistentCopy(Document document) throws Exception {
        assertTrue(PDOMImplementation.isPersistent(document));
        assertEquals(dump(parseVolatile(XML, true)), dump(document));
    }

    @Test
    public void storeAnInMemoryDocument() throws Exception {
        Document document = parseVolatile(XML, false);
        GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
        conf.setSTRIdIndexed(true);
        File file = new File(tmp.getRoot(), "dom.pdom");
        // The single document is wrapped in a one-element list; create writes it to file and open
        // reads it back with the same configuration. The ID lookup below runs against that
        // configuration, which has STR ID indexing on.
        new PDOM().create(Collections.singletonList(new ContainerDocument(document, 0, "doc", "container")), file,
                conf, null, null);
        Document stored = new PDOM().open(file, conf);
        assertPersistentCopy(stored);
        assertEquals("b", stored.getElementById("i1").getLocalName());
    }

    @Test
    public void factoryParsesIntoPersistentDocuments() throws Exception {
        File file = xmlFile();
        assertPersistentCopy(new DocumentBuilderFactoryImpl().newDocumentBuilder().parse(file));
        String key = DocumentBuilderFactoryImpl.JAXP_PROPERTY_NAME;
        // The property is restored after the test, so other tests' calls to newInstance are not
        // redirected.
        System.setProperty(key, DocumentBuilderFactoryImpl.class.getName());
        assertPersistentCopy(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toURI().toString()));
        // Even while the property names PDOM's factory, the volatile factory is another class, and
        // getting it leaves the property unchanged.
        DocumentBuilderFactory volatileFactory = PDOMImplementation.newVolatileDocumentBuilderFactoryInstance();
        assertFalse(volatileFactory instanceof DocumentBuilderFactoryImpl);
        assertEquals(DocumentBuilderFactoryImpl.class.getName(), System.getProperty(key));
    }

    @Test
    public void testOnRepositoryWithDefaultConfiguration() throws Exception {
        DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
        // The attribute is given a GenerationConfiguration object here.
        factory.setAttribute("default-configuration-file", ConfigurationFactory.createGenerationConfiguration());
        System.setProperty("pdom.test-on-repository", "true");
        DocumentBuilderImpl builder = (DocumentBuilderImpl) factory.newDocumentBuilder();
        assertPersistentCopy(builder.parse(xmlFile()));
        // The builder keeps its temporary repositories as map keys; each is closed before the
        // manager deletes it so that the test leaves no open repository behind.
        assertEquals(1, builder.getTempRepositories().size());
        for (IPDOMRepository repository : builder.getTempRepositories().keySet()) {
            repository.close();
            PDOMRepositoryManager.getInstance().deleteRepository(repository.getPath());
        }
    }

    @Test
    public void everyBuilderOfAFactoryStoresWithItsConfiguration() throws Exception {
        GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
        // With both kinds of indexing off, no ".index" file should appear next to the stored PDOM.
        conf.setIndexed(false);
        conf.setFTIndexed(false);
        DocumentBuilderFactoryImpl factory = new DocumentBuilderFactoryImpl();
        factory.setAttribute("default-configuration-file", conf);
        File xml = xmlFile();
        // Two builders are made so that the second builder is checked as well as the first. The
        // last assertion shows that building did not replace the factory's configuration.
        for (int i = 0; i < 2; i++) {
            DocumentBuilderImpl builder = (DocumentBuilderImpl) factory.newDocumentBuilder();
            assertPersistentCopy(builder.parse(xml));
            File stored = builder.getTempPdoms().get(0).getFile();
            assertFalse(new File(stored.getPath() + ".index").exists());
        }
        assertEquals(conf, factory.getAttribute("default-configuration-file"));
    }

    @Test
    public void createDocumentThenAppend() throws Exception {
        DocumentBuilder builder = new DocumentBuilderFactoryImpl().newDocumentBuilder();
        // The null doctype leaves the new document with only the root x:r in urn:d.
        Document document = builder.getDOMImplementation().createDocument("urn:d", "x:r", null);
        assertTrue(PDOMImplementation.isPersistent(document));
        Element child = document.createElementNS("urn:d", "x:c");
        child.setAttribute("a", "1");
        // appendChild returns the appended child, so the text node goes inside x:c, and the root's
        // text content becomes "added".
        document.getDocumentElement().appendChild(child).appendChild(document.createTextNode("added"));
        Element back = (Element) document.getDocumentElement().getFirstChild();
        assertEquals("urn:d x:c 1 added", back.getNamespaceURI() + " " + back.getNodeName() + " "
                + back.getAttribute("a") + " " + document.getDocumentElement().getTextContent());
    }

    @Test
    public void malformedXmlGivesSAXException() throws Exception {
        try {
            // b is still open when </a> arrives, so the input is not well-formed.
            new DocumentBuilderFactoryImpl().newDocumentBuilder().parse(new InputSource(new StringReader("<a><b></a>")));
            fail();
        } catch (SAXException e) {
            // the parser refused it
        }
    }

    @Test
    public void saxParserReportsNamespacesAndPrefixes() throws Exception {
        SAXParser parser = SAXParserFactoryImpl.getInstance().newSAXParser();
        assertTrue(parser.isNamespaceAware());
        final StringBuilder seen = new StringBuilder();
        // The handler records the element's namespace, local and qualified names, then each
        // attribute's qualified name and namespace.
        parser.parse(new InputSource(new StringReader("<x:a xmlns:x='urn:x' x:b='1'/>")), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                seen.append(uri).append(' ').append(localName).append(' ').append(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    seen.append(' ').append(attributes.getQName(i)).append('{').append(attributes.getURI(i)).append('}');
                }
            }
        });
        // The xmlns:x declaration is reported as an attribute with an empty namespace, next to x:b
        // in urn:x.
        assertEquals("urn:x a x:a xmlns:x{} x:b{urn:x}", seen.toString());
    }
}
