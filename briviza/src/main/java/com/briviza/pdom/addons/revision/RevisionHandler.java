package com.briviza.pdom.addons.revision;

import com.briviza.pdom.ds.Context;
import com.briviza.pdom.util.BitSetByteBufferHelper;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates the revision handling capabilities of the indexing
 * strategy.
 * 
 * Each node is associated with a revision flag array, representing the
 * revisions associated. Each revision flag is stored in a bitset of fixed
 * rank.
 */
public class RevisionHandler {

    /**
     * One bitset per revision key; bit n is the flag of node n.
     */
    private final Map<String, BitSet> revisionsBitSet;
    private final int bitSetLength;
    private final Context mContext;
    private final List<RevisionDefinition> revisions;

    /**
     * Creates a new Revision Handler based on the given pContext. This implies
     * that the revision definitions have already been defined by the user.
     * 
     * @param pContext
     *            the context of the PDOM
     * @param pBitSetLength
     *            length of each bitset needed (size of node collection)
     */
    public RevisionHandler(Context pContext, int pBitSetLength) {
        mContext = pContext;
        bitSetLength = pBitSetLength;

        // get the revision definitions in the context
        revisions = mContext.getStorageConfiguration()
                .getRevisionDefinitions();

        revisionsBitSet = new HashMap<String, BitSet>(revisions.size());

        // initialise my bitsets for revisions
        for (RevisionDefinition rev : revisions) {
            // Every defined revision starts with an all-clear bitset, so getByteCount and
            // writeRevisionInfo cover all of them from the start.
            revisionsBitSet.put(rev.getRevisionKey(),
                    new BitSet(bitSetLength));
        }
    }

    /**
     * Returns true if the node associated with pNodeIndex has the revision
     * flagged on.
     * 
     * @param pKey
     *            the revision key
     * @param pNodeIndex
     *            the index of the node in question
     * @return true if the revision is present, false otherwise
     */
    public boolean getIsRevised(String pKey, int pNodeIndex) {
        BitSet revBitSet = revisionsBitSet.get(pKey);
        boolean result = false;
        if (null != revBitSet) {
            // An unknown key reads as not revised rather than failing.
            result = revBitSet.get(pNodeIndex);
        }
        return result;
    }

    /**
     * Sets the revision flag of the node pNodeIndex to pIsRev.
     * 
     * @param pKey
     *            the revision key
     * @param pNodeIndex
     *            the node index to set
     * @param pIsRev
     *            true if it is in the revision, false otherwise
     */
    public void setIsRevised(String pKey, int pNodeIndex, boolean pIsRev) {
        // The key must be a defined revision key; for any other key the lookup gives null and this
        // throws NullPointerException.
        revisionsBitSet.get(pKey).set(pNodeIndex, pIsRev);
    }

    /**
     * Sets the revision flags of the node associated with pNodeIndex following
     * the indication of the revision counters.
     * 
     * @param pNodeIndex
     *            the node index to set
     * @param pNodeForRevision
     *            the node for revision node
     */
    public void setIsRevised(int pNodeIndex, String pNodeForRevision) {
        for (RevisionDefinition rev : revisions) {
            BitSet b = revisionsBitSet.get(rev.getRevisionKey());
            if (null == b) {
                b = new BitSet(bitSetLength);
                revisionsBitSet.put(rev.getRevisionKey(), b);
            }
            // The flag is overwritten, not combined: a node outside the open branch clears a bit
            // set earlier at the same index.
            b.set(pNodeIndex, rev.isInsideRevision(pNodeForRevision));
        }
    }

    /**
     * Increments or decrements associated revisions counters following a
     * start or end tag.
     * 
     * @param pTagName
     *            the tag being processed
     * @param pRevisionForTag
     *            the parent
     */
    public void beginOrEndRevision(String pTagName,
            String pRevisionForTag) {
        // Tags that belong to no definition are ignored; the counters changed live in the returned
        // definition, not in this handler.
        RevisionDefinition lRevDef = mContext
                .getStorageConfiguration()
                .getRevisionConfiguration()
                .getRevisionDefinitionByTag(pTagName);
        if (null != lRevDef) {
            lRevDef.startOrEndRevision(pTagName, pRevisionForTag);
        }
    }

    /**
     * Reads the revision information from the given byte buffer.
     * 
     * @param pBB
     *            the byte buffer
     */
    public void readRevisionInfo(ByteBuffer pBB) {
        // Reads one bitset per definition in list order; the order and bitSetLength must match
        // those used when writing, or flags land under the wrong key.
        for (RevisionDefinition rev : revisions) {
            BitSet b = BitSetByteBufferHelper.read(pBB, bitSetLength);
            revisionsBitSet.put(rev.getRevisionKey(), b);
        }
    }

    /**
     * Writes each new revision flags as BitSets into the given ByteBuffer
     * 
     * @param pBB
     *            the byte buffer to write in
     */
    public void writeRevisionInfo(ByteBuffer pBB) {
        for (RevisionDefinition rev : revisions) {
            BitSet b = revisionsBitSet.get(rev.getRevisionKey());
            // Written in the order of the revisions list, which readRevisionInfo relies on.
            BitSetByteBufferHelper.write(pBB, b, bitSetLength);
        }
    }

    public int getByteCount() {
        // Every bitset takes the same number of bytes for bitSetLength bits, so with three
        // revisions the total is three times one bitset's size.
        return (revisionsBitSet.size() * BitSetByteBufferHelper
                .getByteCount(bitSetLength));
    }
}
