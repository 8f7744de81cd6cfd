package com.briviza.pdom.index.impl.xxl;

/**
 * Contains the B+ trees parameters: block size, buffer capacity and the split ratios used to fill up the blocks.
 */
public final class BTreeConfiguration {

    /** Block size in bytes. */
    private final int blockSize;

    /** Buffer capacity. */
    private final int defaultBufferCapacity;

    /** Minimum percentage to fill up a block. */
    private final double splitMinRatio;

    /** Maximum percentage to fill up a block. */
    private final double splitMaxRatio;

    /**
     * Create new BTree configuration parameters holder.
     * 
     * @param blockSize
     *            Block size in bytes.
     * @param defaultBufferCapacity
     *            Buffer capacity.
     * @param splitMinRatio
     *            Minimum percentage to fill up a block.
     * @param splitMaxRatio
     *            Maximum percentage to fill up a block.
     */
    public BTreeConfiguration(int blockSize, int defaultBufferCapacity, double splitMinRatio,
            double splitMaxRatio) {
        super();
        // No values are checked; BTreeStorage derives underflow and overflow conditions from the
        // block size and ratios as given.
        this.blockSize = blockSize;
        this.defaultBufferCapacity = defaultBufferCapacity;
        this.splitMinRatio = splitMinRatio;
        this.splitMaxRatio = splitMaxRatio;
    }

    /**
     * Get the block size.
     * 
     * @return Block size in bytes.
     */
    public int getBlockSize() {
        // Also used as the block size of the dictionary's file container.
        return blockSize;
    }

    /**
     * Get the default buffer capacity.
     * 
     * @return Buffer capacity.
     */
    public int getDefaultBufferCapacity() {
        // Used only when BTreeStorage runs with XXL buffers, where it sizes the LRU buffer created
        // at each open.
        return defaultBufferCapacity;
    }

    /**
     * Get the splitting average for minimum block capacity.
     * 
     * @return Minimum percentage to fill up a block.
     */
    public double getSplitMinRatio() {
        return splitMinRatio;
    }

    /**
     * Get the splitting rule for splitting a block.
     * 
     * @return Maximum percentage to fill up a block.
     */
    public double getSplitMaxRatio() {
        return splitMaxRatio;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "block-size=" + blockSize + " split-min=" + splitMinRatio + " split-max="
                + splitMaxRatio + " default-buffer-capacity=" + defaultBufferCapacity;
    }

}
