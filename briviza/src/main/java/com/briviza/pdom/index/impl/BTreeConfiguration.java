/*
 * Immutable holder of the four settings for one B-tree: block size, default buffer capacity, and
 * the minimum and maximum split ratios. Values are stored as given, with no range checks, and
 * toString lists all four.
 */
package com.briviza.pdom.index.impl;

public final class BTreeConfiguration {
	private final int blockSize;
	private final double splitMinRatio;
	private final double splitMaxRatio;
	private final int defaultBufferCapacity;

	/**
	 * Argument order differs from field order: buffer capacity comes second and the two ratios
	 * come last.
	 */
	public BTreeConfiguration(final int blockSize, final int defaultBufferCapacity, final double splitMinRatio,
			final double splitMaxRatio) {
		this.blockSize = blockSize;
		this.defaultBufferCapacity = defaultBufferCapacity;
		this.splitMinRatio = splitMinRatio;
		this.splitMaxRatio = splitMaxRatio;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getDefaultBufferCapacity() {
		return defaultBufferCapacity;
	}

	public double getSplitMinRatio() {
		return splitMinRatio;
	}

	public double getSplitMaxRatio() {
		return splitMaxRatio;
	}

	@Override
	public String toString() {
		return "block-size=" + blockSize + " split-min=" + splitMinRatio + " split-max=" + splitMaxRatio
				+ " default-buffer-capacity=" + defaultBufferCapacity;
	}
}
