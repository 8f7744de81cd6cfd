package com.briviza.pdom.repository;

import com.briviza.pdom.util.ProcessActionListener;

/**
 * Wrapper class of ProcessActionListener <br>
 * this class scales the reported progress by the number of documents treated before
 * notifying the delegate listener, and optionally forwards cancel requests to it
 * 
 */
public final class ProgressController implements ProcessActionListener {

    /**
     * The effective ProcessActionListener, instance of listener
     */
    private ProcessActionListener mProcessActionListener;

    /**
     * The total number of document treated
     */
    private int mNbDocs;

    /**
     * flag to know if cancel requests are forwarded to the delegate listener
     */
    private boolean mEnableCancel;

    /**
     * Accumulated progress not yet reported
     */
    private int mRemains;

    /**
     * current percentage reached
     */
    private int mCurrentProgress;

    /**
     * Full argument Constructor
     * 
     * @param processActionListener
     *            delegate ProcessActionListener
     * @param nbDocs
     *            number of document treated by this ProgressController
     * @param enableCancel
     *            flag to know if cancel requests are forwarded to the delegate
     */
    public ProgressController(ProcessActionListener processActionListener, int nbDocs, boolean enableCancel) {
        // processActionListener is dereferenced on every progress report without a null check.
        mProcessActionListener = processActionListener;
        mNbDocs = nbDocs;
        mEnableCancel = enableCancel;
        mCurrentProgress = 0;
        mRemains = 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.briviza.pdom.util.ProcessActionListener#progressStatusChanged(int)
     */
    public final void progressStatusChanged(int progress) {
        // Sub-progress is summed and turned into whole units by dividing by mNbDocs, and the
        // remainder carries over to the next call. With mNbDocs = 4, reports of 3, 3, 3 give
        // remains 3 (no notify), then 6 (progress 1, remains 2), then 5 (progress 2, remains 1).
        mRemains += progress;
        // mNbDocs must be positive: with 0 this test always holds and the division below throws
        // ArithmeticException.
        if (mRemains >= mNbDocs) {
            mCurrentProgress += mRemains / mNbDocs;
            mRemains = mRemains % mNbDocs;
            // Notify progress status
            mProcessActionListener.progressStatusChanged(mCurrentProgress);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.briviza.pdom.util.ProcessActionListener#isActionCancelRequested()
     */
    public final boolean isActionCancelRequested() {
        // Cancel action
        if (mEnableCancel) {
            // The delegate is consulted only when cancelling was enabled; otherwise a cancel
            // request is never reported.
            return mProcessActionListener.isActionCancelRequested();
        }
        return false;
    }

}
