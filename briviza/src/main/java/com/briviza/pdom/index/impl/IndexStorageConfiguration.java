/*
 * Builds the pair of B-tree settings used for index storage, one for the structural index and one
 * for the text index. Both use a 16384 block size and the 0.7 and 0.99 split ratios; only their
 * buffer capacities depend on how the instance is made. newCreateConfiguration gives both a
 * capacity of 128, while newOpenConfiguration takes each capacity from the optimisation strategy.
 * The constructors are package-private, so code in other packages goes through the two factories.
 */
package com.briviza.pdom.index.impl;

import com.briviza.pdom.configuration.enums.EOptimisationStrategy;

public class IndexStorageConfiguration {

	private static final int BUFFER_CREATION_DEFAULT_SIZE = 128;

	protected static final int STR_VAL_DICT_BLOCK_SIZE = 16384;
	protected static final int TEXT_INDEX_BLOCK_SIZE = 16384;

	/**
	 * These ratio fields are not final, so assigning one affects only configurations built
	 * afterwards; BTreeConfiguration objects already built keep the values they were given.
	 */
	protected static double TEXT_INDEX_SPLIT_MIN_RATIO = 0.7;

	protected static double STR_VAL_DICT_SPLIT_MIN_RATIO = 0.7;

	protected static double TEXT_INDEX_SPLIT_MAX_RATIO = 0.99;

	protected static double STR_VAL_DICT_SPLIT_MAX_RATIO = 0.99;

	private BTreeConfiguration strConfiguration;
	private BTreeConfiguration textConfiguration;

	public static IndexStorageConfiguration newCreateConfiguration() {
		return new IndexStorageConfiguration(IndexStorageConfiguration.BUFFER_CREATION_DEFAULT_SIZE,
				IndexStorageConfiguration.BUFFER_CREATION_DEFAULT_SIZE);
	}

	public static IndexStorageConfiguration newOpenConfiguration(EOptimisationStrategy optimisationStrategy) {
		return new IndexStorageConfiguration(optimisationStrategy);
	}
	
	// Getters
	public BTreeConfiguration getStructuralIndexConfiguration() {
		return strConfiguration;
	}

	public BTreeConfiguration getTextIndexConfiguration() {
		return textConfiguration;
	}

	/**
	 * The strategy must not be null, since both of its buffer sizes are read directly.
	 */
	IndexStorageConfiguration(final EOptimisationStrategy optimisationStrategy) {
		strConfiguration = new BTreeConfiguration(STR_VAL_DICT_BLOCK_SIZE,
				optimisationStrategy.getStructuralBufferSize(), STR_VAL_DICT_SPLIT_MIN_RATIO,
				STR_VAL_DICT_SPLIT_MAX_RATIO);
		textConfiguration = new BTreeConfiguration(TEXT_INDEX_BLOCK_SIZE, optimisationStrategy.getTextBufferSize(),
				TEXT_INDEX_SPLIT_MIN_RATIO, TEXT_INDEX_SPLIT_MAX_RATIO);
	}

	IndexStorageConfiguration(final int strBufferCapacity, final int textBufferCapacity) {
		strConfiguration = new BTreeConfiguration(STR_VAL_DICT_BLOCK_SIZE, strBufferCapacity, STR_VAL_DICT_SPLIT_MIN_RATIO,
				STR_VAL_DICT_SPLIT_MAX_RATIO);
		textConfiguration = new BTreeConfiguration(TEXT_INDEX_BLOCK_SIZE, textBufferCapacity, TEXT_INDEX_SPLIT_MIN_RATIO,
				TEXT_INDEX_SPLIT_MAX_RATIO);
	}
}
