/*
 * Exercises the singleton PDOMRepositoryManager and IPDOMRepository on repositories built by
 * create, each holding containers c1 (a, b) and c2 (c, d) of tiny documents. Most tests close the
 * repository and reopen it through the manager, so the checks read what was written to disk. Other
 * tests cover adding documents with a report for each one, mapping node identifications, a
 * one-entry container cache, removing documents and deleting containers, copying, renaming and
 * deleting repositories, and defragmentation rates. The TemporaryFolder rule gives each test a
 * fresh folder, so the shared manager never sees two tests' repositories at the same path.
 */
package com.briviza.pdom.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.repository.report.EReportType;
import com.briviza.pdom.repository.report.ErrorCode;
import com.briviza.pdom.repository.report.IDocumentReport;
import com.briviza.pdom.repository.report.IRepositoryUpdateReport;
import com.briviza.query.XMLQueryHelper;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class RepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PDOMRepositoryManager manager = PDOMRepositoryManager.getInstance();

    /** Documents named after their text: {@code <doc n="a"><p>text a</p></doc>}. */
    static List<IRepositoryDocument> docs(final String... names) {
        // Each call to getInputSource builds a new reader, so the source can be read again. A
        // document's name appears as its n attribute and in its text.
        List<IRepositoryDocument> list = new ArrayList<IRepositoryDocument>();
        for (final String name : names) {
            list.add(new IRepositoryDocument() {
                public InputSource getInputSource() {
                    return new InputSource(new StringReader("<doc n='" + name + "'><p>text " + name + "</p></doc>"));
                }

                public String getDocumentName() {
                    return name;
                }
            });
        }
        return list;
    }

    static void assertDocument(IPDOMRepository repository, String name) throws PDOMException {
        Element root = repository.getDocument(name).getDocumentElement();
        assertEquals(name, root.getAttribute("n"));
        // The root's text content is only p's text, for example "text a".
        assertEquals("text " + name, root.getTextContent());
    }

    String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** An open repository with containers c1 (a, b) and c2 (c, d). */
    IPDOMRepository create(String name, boolean indexed) throws Exception {
        // Full-text indexing is always off; only general indexing varies by test.
        GenerationConfiguration conf = ConfigurationFactory.createGenerationConfiguration();
        conf.setIndexed(indexed);
        conf.setFTIndexed(false);
        IPDOMRepository repository = manager.createRepository(path(name), conf);
        // The repository must be open before containers can be created in it. It is returned still
        // open, and callers close it.
        repository.open();
        repository.createContainer("c1", docs("a", "b"), null);
        repository.createContainer("c2", docs("c", "d"), null);
        return repository;
    }

    IPDOMRepository reopen(String name) throws PDOMException {
        IPDOMRepository repository = manager.getRepository(path(name));
        repository.open();
        return repository;
    }

    @Test
    public void createCloseReopenAndReadEachDocument() throws Exception {
        // Closing at once and reading from a fresh open shows that the containers survived the
        // close.
        create("r", false).close();
        assertTrue(manager.repositoryExist(path("r")));
        IPDOMRepository repository = reopen("r");
        for (String name : new String[] { "a", "b", "c", "d" }) {
            assertDocument(repository, name);
        }
        assertEquals("c2", repository.getContainerName("d"));
        assertEquals(2, repository.getDocuments("c1").size());
        assertFalse(repository.containsDocument("e"));
        repository.close();
    }

    @Test
    public void addDocumentsReportsEachDocument() throws Exception {
        IPDOMRepository repository = create("r", false);
        // The test expects one error for the c1 entry and then one for the none entry, in this
        // insertion order.
        Map<String, List<IRepositoryDocument>> added = new LinkedHashMap<String, List<IRepositoryDocument>>();
        added.put("c1", docs("e", "a"));
        added.put("none", docs("f"));
        IRepositoryUpdateReport report = repository.addDocuments(added, null);
        assertFalse(report.isCorrupted());
        // Only e succeeds: a already exists in c1, and the container none does not exist.
        assertEquals(1, report.getSuccessList().size());
        IDocumentReport success = report.getSuccessList().get(0);
        assertEquals(Arrays.asList("e", "c1", EReportType.SUCCESS),
                Arrays.asList(success.getDocumentName(), success.getContainerName(), success.getUpdateStatus()));
        List<ErrorCode> errors = new ArrayList<ErrorCode>();
        for (IDocumentReport error : report.getErrorList()) {
            errors.add(error.getErrorCode());
        }
        assertEquals(Arrays.asList(ErrorCode.DOCUMENT_ALREADY_EXISTS, ErrorCode.CONTAINER_DOES_NOT_EXIST), errors);
        repository.close();

        // Once the repository is closed, each of the three documents (e, a and f) gets an error of
        // its own, and the first reports that the repository is not open.
        report = repository.addDocuments(added, null);
        assertEquals(ErrorCode.REPOSITORY_NOT_OPENED, report.getErrorList().get(0).getErrorCode());
        assertEquals(3, report.getErrorList().size());
        repository = reopen("r");
        assertDocument(repository, "e");
        assertEquals("c1", repository.getContainerName("e"));
        repository.close();
    }

    @Test
    public void nodeIdentificationToNodeAndBack() throws Exception {
        create("r", true).close();
        IPDOMRepository repository = reopen("r");
        Node p = repository.getDocument("c").getElementsByTagName("p").item(0);
        String id = p.getFeature(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null).toString();
        // The identification string has two integers and a third part of digits, dots and minus
        // signs, separated by colons.
        assertTrue(id, id.matches("\\d+:\\d+:[-.0-9]+"));
        assertEquals("c", repository.getDocumentName(id));
        assertEquals("c", repository.getDocumentName(p));
        assertEquals("c2", repository.getContainerName(p));
        Node back = repository.nodeIdentificationToNode(id);
        assertEquals("text c", back.getTextContent());
        assertEquals(id, back.getFeature(XMLQueryHelper.NODE_IDENTIFICATION_FEATURE_NAME, null).toString());
        // Both a plain document name and a valid identification with an extra digit are refused.
        for (String bad : new String[] { "c", id + "9" }) {
            try {
                repository.nodeIdentificationToNode(bad);
                fail(bad);
            } catch (PDOMException e) {
                // not a node of this repository
            }
        }
        repository.close();
    }

    @Test
    public void containerCacheOfOneEntry() throws Exception {
        create("r", false).close();
        IPDOMRepository repository = reopen("r");
        repository.setContainersCacheParameters(1, 1, 0.5f);
        Document a = repository.getDocument("a");
        // Reads alternate between c1 and c2, so with a cache of one entry each read swaps the
        // cached container.
        for (String name : new String[] { "c", "b", "d", "a", "c" }) {
            assertDocument(repository, name);
        }
        // c1 was closed when c2 took its place: the held document recovers its container
        assertEquals("text a", a.getDocumentElement().getTextContent());
        a.getDocumentElement().setAttribute("seen", "yes");
        assertDocument(repository, "d");
        repository.close();
        repository = reopen("r");
        assertEquals("yes", repository.getDocument("a").getDocumentElement().getAttribute("seen"));
        repository.close();
    }

    @Test
    public void removeDocumentAndDeleteContainer() throws Exception {
        IPDOMRepository repository = create("r", false);
        repository.removeDocument("a");
        repository.deleteContainer("c2");
        repository.close();
        repository = reopen("r");
        assertFalse(repository.containsDocument("a"));
        assertDocument(repository, "b");
        assertFalse(repository.containsContainer("c2"));
        assertFalse(repository.containsDocument("c"));
        // Deleting a container also removes its c2.pdom file from the repository folder.
        assertFalse(new File(path("r"), "c2.pdom").exists());
        repository.close();
    }

    @Test
    public void copyRenameDeleteRepository() throws Exception {
        create("r", false).close();
        // Renaming leaves nothing at the copy's old path, and deleting the renamed repository
        // leaves the source r untouched.
        manager.copyRepository(path("r"), path("copy"));
        manager.renameRepository(path("copy"), path("renamed"));
        assertFalse(manager.repositoryExist(path("copy")));
        IPDOMRepository repository = reopen("renamed");
        assertDocument(repository, "d");
        repository.close();
        manager.deleteRepository(path("renamed"));
        assertFalse(manager.repositoryExist(path("renamed")));
        assertTrue(manager.repositoryExist(path("r")));
        try {
            // Copying a repository onto its own path must fail.
            manager.copyRepository(path("r"), path("r"));
            fail();
        } catch (PDOMException e) {
            // the destination is a repository
        }
    }

    @Test
    public void defragmentAfterRemovals() throws Exception {
        create("r", true).close();
        int fresh = manager.getDefragmentationRate(path("r"));
        IPDOMRepository repository = reopen("r");
        repository.removeDocument("a");
        repository.removeDocument("c");
        repository.close();
        int removed = manager.getDefragmentationRate(path("r"));
        manager.defragmentRepository(path("r"), path("defrag"), null);
        int defragmented = manager.getDefragmentationRate(path("defrag"));
        // Removing a and c lowers the rate, and defragmenting into a new path raises it above the
        // rate after removal. The defragmented repository keeps b, d and d's container c2, and the
        // source r is not changed.
        assertTrue(fresh + " > " + removed + " < " + defragmented, fresh > removed && removed < defragmented);
        repository = reopen("defrag");
        assertDocument(repository, "b");
        assertDocument(repository, "d");
        assertFalse(repository.containsDocument("a"));
        assertEquals("c2", repository.getContainerName("d"));
        repository.close();
    }
}
