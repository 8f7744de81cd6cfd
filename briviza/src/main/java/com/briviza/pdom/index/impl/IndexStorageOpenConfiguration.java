package com.briviza.pdom.index.impl;

/**
 * Class collecting initialization configuration of the different indexes files of a PDOM when opening it.
 */
public class IndexStorageOpenConfiguration extends IndexStorageConfiguration {
	
	/**
	 * Same block sizes and split ratios as IndexStorageCreateConfiguration; only the buffer
	 * capacities differ, 64 here against 128 at creation.
	 */
	private final static int ATTR_VAL_DICT_BLOCK_SIZE = 4096;
	private final static int STR_VAL_DICT_BLOCK_SIZE = 4096;
	private final static int ATTR_VAL_DICT_DEFAULT_BUFFER_CAPACITY = 64;
	private final static int STR_VAL_DICT_DEFAULT_BUFFER_CAPACITY = 64;
	private final static double STR_VAL_DICT_SPLIT_MIN_RATIO = 0.4;
	private final static double ATTR_VAL_DICT_SPLIT_MIN_RATIO = 0.7;
	private final static double STR_VAL_DICT_SPLIT_MAX_RATIO = 0.9;
	private final static double ATTR_VAL_DICT_SPLIT_MAX_RATIO = 0.9;
	
	/**
	 * Built once per instance; the getters return these same objects on every call.
	 */
	private BTreeConfiguration strConfiguration = new BTreeConfiguration(
			STR_VAL_DICT_BLOCK_SIZE, STR_VAL_DICT_DEFAULT_BUFFER_CAPACITY, STR_VAL_DICT_SPLIT_MIN_RATIO, STR_VAL_DICT_SPLIT_MAX_RATIO);
	private BTreeConfiguration attrConfiguration = new BTreeConfiguration(
			ATTR_VAL_DICT_BLOCK_SIZE, ATTR_VAL_DICT_DEFAULT_BUFFER_CAPACITY, ATTR_VAL_DICT_SPLIT_MIN_RATIO, ATTR_VAL_DICT_SPLIT_MAX_RATIO);
	
	
	/**
	 * Instances can only be created from within this package.
	 */	
	IndexStorageOpenConfiguration() {
		super(ATTR_VAL_DICT_DEFAULT_BUFFER_CAPACITY, STR_VAL_DICT_DEFAULT_BUFFER_CAPACITY);
	}


	/**
	 * Return the {@link BTreeConfiguration} of the attribute values dictionary.
	 * @return the {@link BTreeConfiguration} of the attribute values dictionary.
	 */
	public BTreeConfiguration getAttributeValuesDictionaryConfiguration() {
		return attrConfiguration;
	}


	/**
	 * Return the {@link BTreeConfiguration} of the structural index.
	 * @return the {@link BTreeConfiguration} of the structural index.
	 */
	public BTreeConfiguration getStructuralIndexConfiguration() {
		return strConfiguration;
	}
}
