package com.briviza.pdom.index.impl;

/**
 * Class collecting initialization configuration of the different indexes files of a PDOM when creating it.
 */
public class IndexStorageCreateConfiguration extends IndexStorageConfiguration {

	/**
	 * These values match IndexStorageOpenConfiguration except the buffer capacities, which are 128
	 * here against 64 when opening.
	 */
	private final static int ATTR_VAL_DICT_BLOCK_SIZE = 4096;
	private final static int STR_VAL_DICT_BLOCK_SIZE = 4096;
	/**
	 * Public, unlike the other constants, so it can be read outside this class.
	 */
	public final static int ATTR_VAL_DICT_DEFAULT_BUFFER_CAPACITY = 128;
	private final static int STR_VAL_DICT_DEFAULT_BUFFER_CAPACITY = 128;
	private final static double STR_VAL_DICT_SPLIT_MIN_RATIO = 0.4;
	private final static double ATTR_VAL_DICT_SPLIT_MIN_RATIO = 0.7;
	private final static double STR_VAL_DICT_SPLIT_MAX_RATIO = 0.9;
	private final static double ATTR_VAL_DICT_SPLIT_MAX_RATIO = 0.9;
	
	/**
	 * The structural index splits at a lower minimum ratio (0.4) than the attribute values
	 * dictionary (0.7); both use a maximum of 0.9.
	 */
	private BTreeConfiguration strConfiguration = new BTreeConfiguration(
			STR_VAL_DICT_BLOCK_SIZE, STR_VAL_DICT_DEFAULT_BUFFER_CAPACITY, STR_VAL_DICT_SPLIT_MIN_RATIO, STR_VAL_DICT_SPLIT_MAX_RATIO);
	private BTreeConfiguration attrConfiguration = new BTreeConfiguration(
			ATTR_VAL_DICT_BLOCK_SIZE, ATTR_VAL_DICT_DEFAULT_BUFFER_CAPACITY, ATTR_VAL_DICT_SPLIT_MIN_RATIO, ATTR_VAL_DICT_SPLIT_MAX_RATIO);
	
	
	/**
	 * Instances can only be created from within this package.
	 */	
	IndexStorageCreateConfiguration() {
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
