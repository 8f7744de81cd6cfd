package com.briviza.pdom.repository;

import com.briviza.pdom.ExceptionSource.CAUSE;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.repository.report.IDocumentReport;
import com.briviza.pdom.repository.report.IRepositoryUpdateReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of the Repository update report.
 * This class can be only instantiated in this package.
 * 
 */

public final class RepositoryUpdateReport implements IRepositoryUpdateReport {
    
    /**
     * List of the success update reports.
     */
    private List<IDocumentReport> mSuccessList;
    
    /**
     * List of the error update reports.
     */
    private List<IDocumentReport> mErrorList;
    
    /**
     * Persistency error instance.
     */
    private static PDOMException mPersistencyError = null;
    
    /**
     * Define if the repository was corrupted. 
     */
    private boolean mCorrupted;
    
    //================================================      CONSTRUCTOR    ====================================================
    /**
     * Construct a repository update report.
     */
    protected RepositoryUpdateReport() {
        // The constructor is protected and the class is final, so only code in this package can
        // create a report.
        this.mSuccessList = new ArrayList<IDocumentReport>();
        this.mErrorList = new ArrayList<IDocumentReport>();
        this.mCorrupted = false;
    }
    
    //================================================      PUBLIC METHODS    ====================================================
    /**
     * Add a document update report, depending of the return status added in the success or error list.
     * @param pDocumentReport the new entry.
     */
    public final void addEntry(IDocumentReport pDocumentReport) {
        // Reports with any status other than SUCCESS or ERROR are dropped and appear in neither
        // list.
        switch (pDocumentReport.getUpdateStatus()) {
        case SUCCESS:
            this.mSuccessList.add(pDocumentReport);
            break;

        case ERROR:
            this.mErrorList.add(pDocumentReport);
            break;

            default:
                // Nothing to do 
        }
    }
    
    /** (non-Javadoc)
     * @see com.briviza.pdom.repository.report.IRepositoryUpdateReport#getSuccessList()
     */
    public final List<IDocumentReport> getSuccessList() {
        // The internal list is returned itself, so changes made by a caller alter this report.
        return this.mSuccessList;
    }
    

    /**
     * @see com.briviza.pdom.repository.report.IRepositoryUpdateReport#getErrorList()
     */
    public final List<IDocumentReport> getErrorList() {
        return this.mErrorList;
    }

    /** (non-Javadoc)
     * @see com.briviza.pdom.repository.report.IRepositoryUpdateReport#isCorrupted()
     */
    public final boolean isCorrupted() {
        return this.mCorrupted;
    }

    /**
     * Set repository corruption property.
     * @param pCorrupted corruption value 
     */
    public final void setCorrupted(boolean pCorrupted) {
        this.mCorrupted = pCorrupted;
    }
    
    //================================================      STATIC METHODS    ====================================================
    /**
     * Get a PDOM Exception giving the information that the persistency is already corrupt.
     * @return The Exception
     */
    public static final PDOMException getAlreadyCorruptedException() {
        // The field is static, so a single exception instance is created on first use and the same
        // one is returned to every report and caller.
        if (mPersistencyError == null) {
            mPersistencyError = new PDOMException(CAUSE.PERSISTENCY, 
                    "Persistency is already corrupted." 
                    + " Document cannot be add to repository");
        }
        return mPersistencyError;
    }
}
