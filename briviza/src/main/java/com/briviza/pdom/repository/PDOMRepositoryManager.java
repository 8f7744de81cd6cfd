package com.briviza.pdom.repository;

import com.briviza.pdom.ExceptionSource.CAUSE;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.GenerationConfiguration;
import com.briviza.pdom.ds.StatusException;
import com.briviza.pdom.util.FileUtils;
import com.briviza.pdom.util.ProcessActionListener;

import java.io.File;
import java.io.IOException;

/**
 * Main class containing all necessary functions to create, read, write and
 * delete document PDOM form file system PDOM manager is implemented in singleton
 * pattern
 * 
 */
public final class PDOMRepositoryManager {
    /** single instance of the repository manager */
    private static PDOMRepositoryManager s_instance;

    /**
     * Private constructor
     */
    private PDOMRepositoryManager() {

    }

    /**
     * (Singleton Pattern) Get the PDOM Repository manager instance
     * 
     * @return the PDOM Repository manager instance
     */
    public static final synchronized PDOMRepositoryManager getInstance() {
        // The instance is created lazily under the class lock, since the method is static
        // synchronized, so concurrent first callers all get the same object.
        if (s_instance == null) {
            s_instance = new PDOMRepositoryManager();
        }
        return s_instance;
    }

    /**
     * Indicate whether a given path is a repository. A repository is a
     * directory path that contains a valid and non empty repository file.
     * 
     * @param uri
     *            directory URI
     * @return <code>true</code> if the repository exists, <code>false</code>
     *         otherwise
     */
    public final boolean repositoryExist(String uri) {
        // A null URI gives false instead of an exception. A directory counts only when it also
        // holds a non-empty index file, so an empty folder, or one with a zero-length index, is
        // not a repository.
        return (uri != null && new File(uri).isDirectory() && RepositoryIndex.exists(uri));
    }

    /**
     * Create an <code>IPDOMRepository</code> from a directory URI and a storage
     * configuration. The repository file (system) must not already exist.
     * 
     * @param uri
     *            directory URI
     * @param genConfig
     *            the storage configuration
     * @return the <code>IPDOMRepository</code> object
     * @throws PDOMException
     *             if the URI points to an existing repository
     */
    public final IPDOMRepository createRepository(String uri, GenerationConfiguration genConfig) throws PDOMException {
        // uri must be non-null here, because new File(null) throws NullPointerException before any
        // PDOMException is built.
        if (genConfig == null) {
            throw new PDOMException(new File(uri).toURI(), CAUSE.USAGE, "The storage configuration is null.");
        }

        // A path that exists but has no valid index is accepted as the target and reused as it is.
        if (repositoryExist(uri)) {
            throw new PDOMException(new File(uri).toURI(), CAUSE.USAGE, "The repository '" + uri + "' already exists.");
        }

        File repoDir = new File(uri);
        // mkdirs is attempted only when the path is absent; an existing path is not checked again
        // here.
        if (!repoDir.exists()) {
            if (!repoDir.mkdirs()) {
                throw new PDOMException(repoDir.toURI(), CAUSE.USAGE, "Unable to create repository for path '" + uri + "'.");
            }
        }

        return new PDOMRepository(uri, genConfig);
    }

    /**
     * Deletes all the entire repository, clean the PDOM directory of all its
     * documents and folders.
     * 
     * @param uri
     *            directory URI
     * @throws PDOMException
     *             if any problem occurs</br> for instance if the uri is not a
     *             repository, or if the files couldn't be removed
     * 
     */
    public final void deleteRepository(String uri) throws PDOMException {
        File repoFolder = new File(uri);

        // The checks run from general to specific, so the message names the first unmet condition:
        // missing path, then not a directory, then no valid index.
        if (!repoFolder.exists()) {
            throw new PDOMException(repoFolder.toURI(), CAUSE.USAGE, "The directory '" + uri
                    + "' does not exist.");
        }

        if (!repoFolder.isDirectory()) {
            throw new PDOMException(repoFolder.toURI(), CAUSE.USAGE, "The repository path '" + uri
                    + "' is not an existing directory.");
        }

        if (!this.repositoryExist(uri)) {
            throw new PDOMException(repoFolder.toURI(), CAUSE.USAGE, "The repository '" + uri + "' does not exist.");
        }

        // This is reached only for a directory that passed repositoryExist, so deletion never
        // targets a folder without a non-empty index file.
        if (!FileUtils.deleteDir(repoFolder, true)) {
            throw new PDOMException(repoFolder.toURI(), CAUSE.USAGE, "The repository '" + uri
                    + "' could not be deleted.");
        }
    }

    /**
     * Open an <code>IPDOMRepository</code> of an URI.
     * 
     * @param uri
     *            the URI to the repository
     * @return the <code>IPDOMRepository</code> object
     */
    public final IPDOMRepository getRepository(String uri) throws PDOMException {
        // Only existence is checked; this method does not open the returned repository.
        if (!repositoryExist(uri)) {
            throw new PDOMException(new File(uri).toURI(), CAUSE.USAGE, "The path '" + uri
                    + "' does not contain a valid repository.");
        }

        return new PDOMRepository(uri);
    }

    /**
     * Defragment a repository. The fragmented documents will be copied to the
     * new repository and the new repository won't contain any fragmented
     * documents. The source and destination path can't be the same.
     * 
     * @param uriSrc
     *            the path to the source repository
     * @param uriDest
     *            the path to the destination repository
     * @param listener
     *            Process action listener (can be null).
     */
    public final void defragmentRepository(String uriSrc, String uriDest, ProcessActionListener listener)
            throws PDOMException {
        if (uriSrc == null || uriSrc.equals("")) {
            throw new PDOMException(CAUSE.USAGE, "Cannot defragment a null repository.");
        }
        if (uriDest == null || uriDest.equals("")) {
            throw new PDOMException(CAUSE.USAGE, "Cannot defragment a repository to null.");
        }
        // The paths are compared as strings, so two spellings of the same directory are not caught
        // here.
        if (uriSrc.equals(uriDest)) {
            throw new PDOMException(new File(uriSrc).toURI(), CAUSE.USAGE, "Cannot defragment repository at path '" + uriSrc
                    + "' to itself.");
        }

        if (!repositoryExist(uriSrc)) {
            throw new PDOMException(new File(uriSrc).toURI(), CAUSE.USAGE, "The path '" + uriSrc
                    + "' does not contain a valid repository.");
        }

        // The destination must not already hold a non-empty index; an existing empty directory is
        // accepted.
        if (repositoryExist(uriDest)) {
            throw new PDOMException(new File(uriDest).toURI(), CAUSE.USAGE, "The path '" + uriDest
                    + "' already contains a repository.");
        }

        // Get the source repository
        PDOMRepository srcRepo = new PDOMRepository(uriSrc);
        // The source is opened before its generation configuration is taken, and the destination
        // is created with that same configuration.
        srcRepo.open();
        try {
            // Create the destination repository
            IPDOMRepository destRepo = createRepository(uriDest, srcRepo.getGenerationConfiguration());
            destRepo.open();
            try {
                // ... Defragment
                srcRepo.defragTo(destRepo, listener);
            } finally {
                // defragTo closes the destination itself; close it only if a failure left it open
                if (destRepo.isOpen()) {
                    destRepo.close();
                }
            }
        } finally {
            // Close the source repository
            srcRepo.close();
        }
    }

    /**
     * Rename a repository.<br>
     * The source and destination URIs can't be the same.
     * 
     * @param uriSrc
     *            the path to the source repository
     * @param uriDest
     *            the path to the destination repository
     */
    public final void renameRepository(String uriSrc, String uriDest) throws PDOMException {
        if (uriSrc == null || uriSrc.equals("")) {
            throw new PDOMException(CAUSE.USAGE, "Cannot rename a null repository.");
        }
        if (uriDest == null || uriDest.equals("")) {
            throw new PDOMException(CAUSE.USAGE, "Cannot rename a repository to null.");
        }
        if (uriSrc.equals(uriDest)) {
            throw new PDOMException(new File(uriSrc).toURI(), CAUSE.USAGE, "Cannot rename repository '" + uriSrc
                    + "' to itself.");
        }

        if (!repositoryExist(uriSrc)) {
            throw new PDOMException(new File(uriSrc).toURI(), CAUSE.USAGE, "The path '" + uriSrc
                    + "' does not contain a valid repository.");
        }

        if (repositoryExist(uriDest)) {
            throw new PDOMException(new File(uriDest).toURI(), CAUSE.USAGE, "The path '" + uriDest
                    + "' already contains a repository.");
        }

        try {
            // Rename is copy-then-delete: the source is removed only after its contents were
            // copied, so a failed copy leaves it in place.
            File srcDirectory = new File(uriSrc);
            File destDirectory = new File(uriDest);

            // Because of the short-circuit, mkdirs runs only when the destination is absent.
            if (!destDirectory.exists() && !destDirectory.mkdirs()) {
                throw new PDOMException(new File(uriDest).toURI(), CAUSE.USAGE, "The destination path '" + uriDest
                        + "' cannot be created.");
            }

            // ...Copy to the destination directory
            if (!FileUtils.copyDirectoryContents(srcDirectory, destDirectory)) {
                throw new PDOMException(new File(uriDest).toURI(), CAUSE.USAGE, "The repository '" + uriSrc
                        + "' cannot be renamed to '" + uriDest + "'");
            }

            // ... Delete content of the source directory
            deleteRepository(uriSrc);
        } catch (IOException e) {
            // A copy failure arrives here as an IOException, while a failed delete of the source
            // propagates as the PDOMException from deleteRepository.
            throw new PDOMException(new File(uriDest).toURI(), CAUSE.USAGE, "The repository '" + uriSrc
                    + "' cannot be renamed to '" + uriDest + "'",e);
        }
    }

    /**
     * Method aimed to copy repository from uriSrc path to uriDest path
     */
    public final void copyRepository(final String uriSrc, final String uriDest) throws PDOMException {
        if (uriSrc == null || uriSrc.equals("")) {
            throw new PDOMException(CAUSE.USAGE, "Cannot copy a null repository.");
        }
        if (uriDest == null || uriDest.equals("")) {
            throw new PDOMException(CAUSE.USAGE, "Cannot copy a repository to null.");
        }

        if (!repositoryExist(uriSrc)) {
            throw new PDOMException(new File(uriSrc).toURI(), CAUSE.USAGE, "The path '" + uriSrc
                    + "' does not contain a valid repository.");
        }

        // The destination must not already hold a valid repository; unlike rename, source and
        // destination are not compared with each other.
        if (repositoryExist(uriDest)) {
            throw new PDOMException(new File(uriSrc).toURI(), CAUSE.USAGE, "The path '" + uriDest
                    + "' already contains a repository, choose another one.");
        }

        try {
            final File folderSrc = new File(uriSrc);
            final File folderTarget = new File(uriDest);

            // A false return is reported as a USAGE error, while an IOException below is reported
            // as PERSISTENCY.
            if (!FileUtils.copyDirectoryContents(folderSrc, folderTarget)) {
                throw new PDOMException(CAUSE.USAGE, "impossible to copy repository from " + uriSrc + " to "
                        + uriDest);
            }
        } catch (IOException e) {
            throw new PDOMException(CAUSE.PERSISTENCY, " impossible to copy repository from " + uriSrc + " to "
                    + uriDest, e);
        }
    }

    /**
     * Opens the repository at uriSrc, asks it for its defragmentation rate and closes it. A
     * StatusException from the computation is rethrown as a USAGE PDOMException.
     */
    public final int getDefragmentationRate(String uriSrc) throws PDOMException {
        if (uriSrc == null || "".equals(uriSrc)) {
            throw new PDOMException(CAUSE.USAGE, "Cannot get fragmentation state on a null repository.");
        }

        // This repeats the check in getRepository so the message is specific to this operation.
        if (!repositoryExist(uriSrc)) {
            throw new PDOMException(CAUSE.USAGE, "Impossible to get fragmentation rate from " + uriSrc);
        }

        IPDOMRepository srcRepository = getRepository(uriSrc);

        srcRepository.open();
        int result = 0;
        try {
            // getRepository always builds a PDOMRepository, so this cast holds.
            result = ((PDOMRepository) srcRepository).getDefragmentationRate();
        } catch (StatusException e) {
            throw new PDOMException(CAUSE.USAGE, "impossible to compute defragmentation rate, check if repository \""
                    + uriSrc + "\" is open. Defragmentation rate computing is possible only on a closed repository!", e);

        } finally {
            srcRepository.close();
        }
        return result;
    }
}
