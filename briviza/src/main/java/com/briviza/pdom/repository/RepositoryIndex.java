package com.briviza.pdom.repository;

import com.briviza.pdom.ExceptionSource.CAUSE;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.ConfigurationFactory;
import com.briviza.pdom.configuration.IStorageConfigurationViewer;
import com.briviza.pdom.configuration.StorageConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.bidimap.DualTreeBidiMap;

/**
 * Simple implementation of a PDOM repository.<br>
 * This implementation is quite simple for now The repository structure
 * contains the document names and their respective container. Documents and
 * containers have a code identifying them. The nextCode are provided to be as
 * small as possible.
 * 
 */
public final class RepositoryIndex {

    /**
     * Name of the repository index file.
     */
    public static final String INDEX_FILE = "repository";

    /**
     * Repository file.
     */
    private final File repository;

    /**
     * True if something changed.
     */
    private boolean hasChanged;

    /**
     * True if the repository is open.
     */
    private boolean isOpened;

    /**
     * Storage configuration.
     */
    private StorageConfiguration mStorageConfiguration;

    /**
     * Documents per container mapping. Key = document code, value = container
     * code.
     */
    private final Map<Integer, Integer> docEntriesMap;

    /**
     * Document names mapping. Key = document code, value = document name.
     */
    private final DualTreeBidiMap docNamesMap;

    /**
     * Containers names mapping. Key = container code, value = container name.
     */
    private final DualTreeBidiMap contNamesMap;

    /**
     * Next document code.
     */
    private int nextDocumentCode = 0;

    /**
     * Next container code.
     */
    private int nextContainerCode = 0;

    /**
     * Latest Repository version.
     */
    public static final short REPOSITORY_VERSION = 2;

    /**
     * Constructor of RepositoryIndex.
     * 
     * @param repositoryFolder
     *            the repository folder
     * @throws PDOMException
     *             for repository exception
     */
    public RepositoryIndex(File repositoryFolder) throws PDOMException {
        if (repositoryFolder.exists()) {
            if (!repositoryFolder.isDirectory()) {
                throw new PDOMException(CAUSE.USAGE,"The repository path points to an existing file that is not a directory '" + repositoryFolder
                                + "'");
            }
            
            // The index lives in a file named INDEX_FILE inside the folder; only the folder has to
            // exist at this point.
            this.repository = new File(repositoryFolder, INDEX_FILE);
            this.docEntriesMap = new TreeMap<Integer, Integer>();
            this.docNamesMap = new DualTreeBidiMap();
            this.contNamesMap = new DualTreeBidiMap();
            // A missing index file marks the index as changed, so the first flush or close writes
            // it. Every write starts with the version short, so the file then has non-zero length
            // and exists() reports the folder as a repository.
            if (!repository.exists()) {
                this.hasChanged = true;
            }

            this.isOpened = false;
        } else {
            throw new PDOMException(CAUSE.USAGE, 
                    "The repository directory does not exist '" + repositoryFolder + "'");
        }
    }

    /**
     * Opens the repository.
     * 
     * @throws PDOMException
     *             when an error occurs while reading the repository
     */
    public void open() throws PDOMException {
        // A second open neither recreates nor rereads the file.
        if (!this.isOpened) {
            try {
                if (!this.repository.exists()) {
                    // A newly created file is empty, so read() leaves the maps empty and the
                    // counters at 0.
                    this.repository.createNewFile();
                } 
                
                if (!this.repository.isFile()) {
                    throw new PDOMException(CAUSE.PERSISTENCY, "The repository file '" + this.repository
                                    + "' is not a valid file !");
                }
                
                this.read();
            } catch (IOException e) {
                throw new PDOMException(CAUSE.PERSISTENCY, "Unexpected IO Exception", e);
            }
        }
        this.isOpened = true;
    }

    /**
     * Main method in which the repository reads its objects.
     * 
     * @throws IOException
     *             if read or create fails
     * @throws PDOMException
     */
    private final void read() throws IOException, PDOMException {
        if (!this.repository.exists()) {
            return;
        }

        // A zero-length file is treated as an empty repository rather than as a format error.
        if (this.repository.length() > 0) {

            // Clean maps
            this.docEntriesMap.clear();
            // The maps are cleared before loading, so a repeated read does not mix old entries
            // with the file's content.
            this.docNamesMap.clear();
            this.contNamesMap.clear();

            // File layout, which write() must produce in exactly this order: short version,
            // storage configuration, int next document code, int next container code, int
            // container count. Then, for each container: UTF name, int code, int document count,
            // and that many pairs of UTF document name and int code.
            FileInputStream ips = new FileInputStream(this.repository);
            BufferedInputStream bips = new BufferedInputStream(ips);
            DataInputStream dips = new DataInputStream(bips);
            try {

            // Check repository version
            RepositoryIndex.checkRepositoryVersion(dips.readShort());

            // Read storage configuration
            if (this.mStorageConfiguration == null) {
                // A configuration that is already set, for example by setStorageConfiguration, is
                // reused and overwritten from the stream.
                this.mStorageConfiguration = (StorageConfiguration) ConfigurationFactory
                        .createStorageConfiguration();
            }
            this.mStorageConfiguration.readFromInput(dips);

            // Container and Resource codes
            this.nextDocumentCode = dips.readInt();
            // The counters are persisted, so after a reopen code generation continues from where
            // the last write left it.
            this.nextContainerCode = dips.readInt();

            // Number of containers
            int nbContr = dips.readInt();
            String docName;
            Integer docCode;
            String contrName;
            Integer contrCode;
            int nbDoc;

            // Read container names, codes and resource names
            for (int i = 0; i < nbContr; i++) {
                contrName = dips.readUTF();
                contrCode = Integer.valueOf(dips.readInt());
                nbDoc = dips.readInt();

                for (int j = 0; j < nbDoc; j++) {
                    docName = dips.readUTF();
                    docCode = Integer.valueOf(dips.readInt());
                    // In the bidirectional map, putting a name already bound to another code moves
                    // that name to this code.
                    this.docNamesMap.put(docCode, docName);
                    this.docEntriesMap.put(docCode, contrCode);
                }

                // A container is registered after its documents are read, and it is registered
                // even when its document count is 0.
                this.contNamesMap.put(contrCode, contrName);
            }

            } finally {
                // Close streams
                dips.close();
            }
        }
    }

    /**
     * Flushes the repository objects to disk.
     * 
     * @throws IOException
     *             if write or create failed.
     */
    private final void write() throws IOException {

        // Delete current repository if any
        if (this.repository.exists()) {
            this.repository.delete();
        }

        FileOutputStream fos = new FileOutputStream(this.repository);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        try {

        // Repository Version
        dos.writeShort(REPOSITORY_VERSION);

        // STORAGE CONFIGURATION
        if (this.mStorageConfiguration == null) {
            this.mStorageConfiguration = (StorageConfiguration) ConfigurationFactory
                    .createStorageConfiguration();
        }

        // Write configuration
        this.mStorageConfiguration.writeToOutput(dos);

        // Container and Resource codes
        dos.writeInt(this.nextDocumentCode);
        dos.writeInt(this.nextContainerCode);

        // Number of containers
        dos.writeInt(this.contNamesMap.size());

        // The map is inverted to container code → sorted document codes, so each container's
        // documents are written as one block.
        Map<Integer, Set<Integer>> documentsPerCode = getKeysSortedByValues(this.docEntriesMap);

        // For each container, write documents (names and codes)
        Set<Entry<Integer, String>> allEntries = this.contNamesMap.entrySet();

        Integer currentContrCode;
        Set<Integer> currentDocuments;
        String currentDocName;

        // Write to document stream
        for (Entry<Integer, String> entry : allEntries) {
            // Containers come out in ascending code order, because DualTreeBidiMap keeps its keys
            // sorted.
            currentContrCode = entry.getKey();

            // Container name
            dos.writeUTF(entry.getValue());

            // Container code
            dos.writeInt(currentContrCode);

            currentDocuments = documentsPerCode.get(currentContrCode);

            // A container without documents is written with a count of 0, which keeps read()
            // aligned with the stream.
            if (currentDocuments == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(currentDocuments.size());

                for (Integer doc : currentDocuments) {
                    currentDocName = (String) this.docNamesMap.get(doc);
                    dos.writeUTF(currentDocName);
                    dos.writeInt(doc);
                }
            }
        }
        } finally {
            dos.close();
        }
    }

    /**
     * Saves the repository to disk if necessary.
     * 
     * @throws PDOMException
     *             if anything wrong occurs during serialization
     */
    public void flush() throws PDOMException {
        if (this.hasChanged) {

            try {
                // Write the repository
                this.write();
                // The flag is cleared only after a successful write, so a failed write is
                // attempted again by the next flush.
                this.hasChanged = false;
            } catch (IOException e) {
                throw new PDOMException(CAUSE.PERSISTENCY, "Unexpected IO Exception", e);
            }
        }
    }

    /**
     * Closes the repository.
     * 
     * @throws PDOMException
     */
    public void close() throws PDOMException {
        // Pending changes are persisted before the in-memory maps are dropped; the counters and
        // the configuration are kept.
        this.flush();
        this.isOpened = false;

        this.docEntriesMap.clear();
        this.docNamesMap.clear();
        this.contNamesMap.clear();

    }

    /**
     * Get the document names for a given container.
     * 
     * @param containerName
     *            The container name.
     * @return the document names contained in this container.
     */
    public Collection<String> getDocumentNames(String containerName) {
        // An unknown container name yields a null code, and unboxing that null to int throws
        // NullPointerException.
        return this.getDocumentNames(this.getContainerCode(containerName));
    }

    /**
     * Get the document names for a given container.
     * 
     * @param containerCode
     *            The container code.
     * @return the document names contained in this container.
     */
    public Collection<String> getDocumentNames(int containerCode) {
        Collection<String> result = new ArrayList<String>();
        for (Entry<Integer, Integer> entry : this.docEntriesMap.entrySet()) {
            // An Integer compared with an int is unboxed, so this compares values. The scan is
            // linear over all documents.
            if (entry.getValue() == containerCode) {
                result.add((String) this.docNamesMap.get(entry.getKey()));
            }
        }
        return result;
    }

    /**
     * Get the container name for a given document.
     * 
     * @param documentCode
     *            The document code.
     * @return the container containing this document.
     */
    public final String getContainerName(int documentCode) {
        Integer containerCode = this.getContainerCode(documentCode);
        return (String) this.contNamesMap.get(containerCode);
    }

    /**
     * Get the container name for a given document.
     * 
     * @param documentName
     *            The document name.
     * @return the container containing this document.
     */
    public final String getContainerName(String documentName) {
        Integer containerCode = this.getContainerCode(this.getDocumentCode(documentName));
        return (String) this.contNamesMap.get(containerCode);
    }

    /**
     * Get the container code for a given document.
     * 
     * @param documentCode
     *            The document code.
     * @return the container containing this document.
     */
    private final Integer getContainerCode(int documentCode) {
        return this.docEntriesMap.get(documentCode);
    }

    /**
     * Get the container code for a given container name.
     * 
     * @param containerName
     *            The container name.
     * @return the container code for this container.
     */
    public final Integer getContainerCode(String containerName) {
        return (Integer) this.contNamesMap.getKey(containerName);
    }

    /**
     * Get the document name for a given document code.
     * 
     * @param documentCode
     *            The document code.
     * @return the document name for this document.
     */
    public final String getDocumentName(int documentCode) {
        return (String) this.docNamesMap.get(documentCode);
    }

    /**
     * Get the document code for a given document name.
     * 
     * @param documentName
     *            The document name.
     * @return the document code for this document.
     */
    public final int getDocumentCode(String documentName) {
        // An unknown name makes getKey return null, and unboxing that to int throws
        // NullPointerException.
        return (Integer) this.docNamesMap.getKey(documentName);
    }

    /**
     * Checks whether the document code exists in the repository.
     * 
     * @param documentCode
     *            The document code.
     * @return true if exists.
     */
    public boolean containsDocument(int documentCode) {
        return this.docNamesMap.containsKey(documentCode);
    }

    /**
     * Checks whether the document name exists in the repository.
     * 
     * @param documentName
     *            The document name.
     * @return true if exists.
     */
    public boolean containsDocument(String documentName) {
        return this.docNamesMap.containsValue(documentName);
    }

    /**
     * Checks whether the container code exists in the repository.
     * 
     * @param containerCode
     *            The container code.
     * @return true if exists.
     */
    public boolean containsContainer(int containerCode) {
        return this.contNamesMap.containsKey(containerCode);
    }

    /**
     * Checks whether the container name exists in the repository.
     * 
     * @param containerName
     *            The container name.
     * @return true if exists.
     */
    public boolean containsContainer(String containerName) {
        return this.contNamesMap.containsValue(containerName);
    }

    /**
     * Removes a document from the repository.
     * 
     * @param documentCode
     *            The document code.
     */
    public void removeDocument(int documentCode) throws PDOMException {
        // Each removal flushes immediately, which rewrites the whole index file. The container
        // mapping stays even when its last document is removed.
        Integer docCode = Integer.valueOf(documentCode);
        this.docEntriesMap.remove(docCode);
        this.docNamesMap.remove(docCode);
        this.hasChanged = true;
        this.flush();
    }

    /**
     * The equals() method is redefined.
     * 
     * @param obj
     *            the object to compare to.
     * @return true if equals
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RepositoryIndex) {
            RepositoryIndex repository2 = RepositoryIndex.class.cast(obj);

            // Equality compares only the three maps; counters, configuration, file and open state
            // are ignored.
            boolean docEntriesMapEquals = this.docEntriesMap.equals(repository2.docEntriesMap);
            boolean docNamesEquals = this.docNamesMap.equals(repository2.docNamesMap);
            boolean contNamesEquals = this.contNamesMap.equals(repository2.contNamesMap);

            return docEntriesMapEquals && docNamesEquals && contNamesEquals;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * docEntriesMap.hashCode() + docNamesMap.hashCode()) + contNamesMap.hashCode();
    }

    /**
     * Check if this directory can be considered as a repository.
     * 
     * @param uri
     *            the repository URI
     * @return true if the repository exists, false otherwise.
     */
    protected static final boolean exists(String uri) {
        File repoFile = new File(uri, INDEX_FILE);
        // A zero-length index file, as left by open() before the first write, does not count.
        return (repoFile.exists() && repoFile.isFile() && repoFile.length() > 0);
    }

    /**
     * Get the storage configuration.
     * 
     * @return the storage configuration.
     */
    protected final IStorageConfigurationViewer getStorageConfiguration() {
        return this.mStorageConfiguration;
    }

    /**
     * Set the storage configuration of the repository.
     * 
     * @param config
     *            the configuration.
     */
    protected final void setStorageConfiguration(IStorageConfigurationViewer config)
            throws PDOMException {
        this.mStorageConfiguration = (StorageConfiguration) config.getClone();
    }

    /**
     * Checks whether the repository is open or not.
     * 
     * @return true if the repository is open.
     */
    protected final boolean isOpen() {
        return this.isOpened;
    }

    /**
     * Insert and generate code for a new document.
     * 
     * @param docName
     *            The document name.
     * @param containerName
     *            The container name.
     * @return the document code
     */
    public final int insertDocument(String docName, String containerName) {
        // Get the next document code
        Integer docCode = this.getNextDocumentCode();

        // Get container index and code
        Integer containerCode = this.createContainer(containerName);

        // Put in map
        if (this.docNamesMap.containsValue(docName)) {
            this.docEntriesMap.remove(this.docNamesMap.getKey(docName));
        }
        this.docEntriesMap.put(docCode, containerCode);
        // A repeated name is rebound to the new code in the bidirectional map, and its old code
        // is dropped from docEntriesMap.
        this.docNamesMap.put(docCode, docName);

        this.hasChanged = true;
        return docCode.intValue();
    }

    /**
     * @return the next document code which can be used.
     */
    private final Integer getNextDocumentCode() {
        // Post-increment returns the current value and then advances it, so the first code is 0
        // and removed codes are not handed out again.
        return this.nextDocumentCode++;
    }

    /**
     * @return the next container code which can be used.
     */
    private final Integer getNextContainerCode() {
        return this.nextContainerCode++;
    }

    /**
     * Take a map Documents to Container and return Container to Documents.
     * 
     * @param mapToSort
     *            the map to sort.
     * @return a sorted map by values. Keys = container codes, values =
     *         documents codes
     */
    private static final Map<Integer, Set<Integer>> getKeysSortedByValues(Map<Integer, Integer> mapToSort) {
        // Flip map from <Doc code - Container code> to <Container code - Doc
        // code(s)>
        Map<Integer, Set<Integer>> listContent = new TreeMap<Integer, Set<Integer>>();
        Set<Integer> docs = null;
        Integer currentDoc;
        Integer currentContrCode;
        for (Iterator<Integer> i = mapToSort.keySet().iterator(); i.hasNext();) {
            currentDoc = i.next();
            currentContrCode = mapToSort.get(currentDoc);
            if (listContent.containsKey(currentContrCode)) {
                docs = listContent.get(currentContrCode);
            } else {
                docs = new TreeSet<Integer>();
                listContent.put(currentContrCode, docs);
            }
            docs.add(currentDoc);
        }
        return listContent;
    }

    /**
     * Checks if the current version is compatible with the repository version.
     * 
     * @param version
     *            Repository version
     * @throws PDOMException
     *             if versions aren't compatible.
     */
    private final static void checkRepositoryVersion(short version) throws PDOMException {
        // Only an exact version match is accepted; a file with any other version is rejected.
        if (version != REPOSITORY_VERSION) {
            throw new PDOMException(CAUSE.PERSISTENCY,
            		"Wrong repository version. Trying to read a repository with version = "
            		+ version + ". Current repository version = " + REPOSITORY_VERSION);  
        }
    }

    /**
     * Creates a container, or opens it if it already exists.
     * 
     * @param sContainerName
     *            container name.
     * @return the container code.
     */
    public Integer createContainer(String sContainerName) {
        Integer containerCode;
        // An existing name returns its code, so each container name keeps a single code.
        if (this.containsContainer(sContainerName)) {
            containerCode = this.getContainerCode(sContainerName);
        } else {
            // Create the container
            containerCode = this.getNextContainerCode();
            this.contNamesMap.put(containerCode, sContainerName);
            this.hasChanged = true;
        }
        return containerCode;
    }

    /**
     * Returned a collection of all the container names.
     * 
     * @return the containers
     */
    public Collection<String> getContainerNames() {
        return this.contNamesMap.values();
    }

    /**
     * Removes a container from the repository. Removes the documents
     * contained in this container.
     * 
     * @param containerName
     *            The container name.
     * @throws PDOMException
     *             The exception thrown if an error occurs when the repository
     *             is saved.
     */
    public void removeContainer(String containerName) throws PDOMException {
        // An unknown name gives null here, and removeContainer(Integer) then throws
        // NullPointerException on intValue.
        Integer containerCode = this.getContainerCode(containerName);

        // Remove container
        this.removeContainer(containerCode);
    }

    /**
     * Removes a container from the repository, given the container code.
     * 
     * @param containerCode
     *            The container code.
     * @throws PDOMException
     *             The exception thrown if an error occurs when documents are
     *             removed or the repository is saved.
     */
    public void removeContainer(Integer containerCode) throws PDOMException {
        // getDocumentNames returns a new list, so removing documents inside the loop does not
        // disturb this iteration. Every removeDocument call below also flushes.
        Collection<String> documentNames = this.getDocumentNames(containerCode.intValue());

        // Remove documents
        Integer docCode;
        for (String documentName : documentNames) {
            docCode = this.getDocumentCode(documentName);

            // Update document map
            this.removeDocument(docCode.intValue());
        }

        // Update container map
        this.contNamesMap.remove(containerCode);
        this.hasChanged = true;
        this.flush();
    }

    /**
     * Indicate whether or not the repository index is empty.
     * 
     * @return <code>true</code> if empty, <code>false</code> otherwise
     */
    public boolean isEmpty() {
        // Only documents are counted; an index holding nothing but empty containers is reported as
        // empty.
        return this.docEntriesMap.isEmpty();
    }

}
