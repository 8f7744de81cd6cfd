package com.briviza.pdom.ds;

import com.briviza.pdom.configuration.StorageConfiguration;

/**
 * Four one-byte sub-versions, one per storage component. A value of 0 (ANY_SUB_VERSION) acts as a
 * wildcard in matches().
 */
public final class Version implements Cloneable {

	public static final int SUB_VERSIONS_COUNT = 4;
	
	// sub-version indexes
	public static final int PREAMBLE_INDEX            = 0;
	public static final int STORAGE_INDEX             = 1;
	public static final int STORAGE_CONFIGURATION_INDEX = 2;
	public static final int INDEX_STORAGE_INDEX       = 3;
	
	public static final int LAST_BYTE_MASK = 0xFF;
	
	protected final byte[] subVersions;

	public static final byte   ANY_SUB_VERSION = 0;
	public static final String ANY_SUB_VERSION_STRING = "*";
	
	public static final String STRING_SEPARATOR = "_";
	
	
	/**
	 * Each component fills only its own slot and leaves the others at the wildcard, so matches()
	 * compares that slot alone. Any other object type throws IllegalArgumentException.
	 */
	public static Version makeSubVersion (Object component) throws IllegalArgumentException {
		if (component instanceof Preamble) {
			return Preamble.subVersion();
		} else if (component instanceof Storage) {
			return new Version(new byte[] {ANY_SUB_VERSION, 27, ANY_SUB_VERSION, ANY_SUB_VERSION});
		} else if (component instanceof StorageConfiguration) {
			return new Version(new byte[] {ANY_SUB_VERSION, ANY_SUB_VERSION, 13, ANY_SUB_VERSION});
		} else if (component instanceof IndexStorage) {
			return new Version(new byte[] {ANY_SUB_VERSION, ANY_SUB_VERSION, ANY_SUB_VERSION, 24});
		} else  {
			throw new IllegalArgumentException("The given object (" + component+ ") is not used in the current " + Version.class.getName()+" implementation");
		}
	}
	

	/**
	 * Constructor with an integer  number. The given integer should be the subversions concatenation result. 
	 */
	public Version (int packedVersion) {
		// Unpacks the value big-endian, the highest byte being the preamble, e.g. 0x0D1B0D18 gives
		// {13, 27, 13, 24}.
		this (new byte[] {
			(byte) ((packedVersion >> 24) & 0xFF), 
			(byte) ((packedVersion >> 16) & 0xFF), 
			(byte) ((packedVersion >> 8)  & 0xFF),
			(byte) ((packedVersion >> 0)  & 0xFF)});
	}
		
	/**
	 * Default constructor. Create an object with the default values for sub-versions.
	 */
	public Version () {
		this(new byte[] {13,27,13,24});
	}

	/**
	 * Constructor with the sub-version numbers list
	 * @param subVersionBytes
	 */
	public Version (byte[] subVersionBytes) {
		this.subVersions = new byte[Version.SUB_VERSIONS_COUNT];
		// Only the first four bytes are copied, and later bytes are ignored. A shorter array makes
		// arraycopy throw.
		System.arraycopy(subVersionBytes, 0, subVersions, 0, Version.SUB_VERSIONS_COUNT);
		
		// After this check every slot is in 0..127, so the object never holds a negative byte.
		checkSubVersions();
	}

	/**
	 * @return this object as an integer number
	 */
	public int intValue () {
		// The bytes are never negative, so sign extension cannot spill into higher bits, e.g. {13,
		// 27, 13, 24} gives 0x0D1B0D18.
		return (subVersions[PREAMBLE_INDEX] << 24) | (subVersions[STORAGE_INDEX] << 16) | (subVersions[STORAGE_CONFIGURATION_INDEX] << 8) | (subVersions[INDEX_STORAGE_INDEX] << 0);
	}
	
	
	/**
	 * @return the byte array this object represent (a copy of the internal buffer)
	 */
	protected byte[] toByteArray () {
		return subVersions.clone();
	}
	
	/**
	 * Internal method for testing the object against the given object. 
	 * Wildcard is allowed for sub-version numbers (ANY_SUB_VERSION)
	 * @param version
	 * @return true if the object is fully compatible with the other object 
	 */
	public boolean matches (Version version) {
		boolean result = true;
		byte[] otherSubVersions = version.toByteArray();

		for (int i = 0; i < subVersions.length; i++) {
			// Slots differ only when neither side is 0 and the values are unequal, so {13, 0, 0,
			// 0} matches {0, 27, 0, 0}.
			if ((otherSubVersions[i] != ANY_SUB_VERSION) &&
					(subVersions[i] != ANY_SUB_VERSION) &&
					(subVersions[i] != otherSubVersions[i])) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		boolean result = false;
		
		if (other != null) {
			result = true;
			byte[] otherSubVersions = ((Version) other).toByteArray();

			for (int i = 0; i < subVersions.length; i++) {
				if (subVersions[i] != otherSubVersions[i]) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Equal versions OR the same bytes, so they always get the same hash.
		return subVersions[0] | subVersions[1] | subVersions[2] | subVersions[3] ;
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer(Preamble.class.getSimpleName() + STRING_SEPARATOR + Storage.class.getSimpleName() + STRING_SEPARATOR + StorageConfiguration.class.getSimpleName() + STRING_SEPARATOR + IndexStorage.class.getSimpleName()+"=");
		
		for (int i = 0; i < subVersions.length; i++) {
			// A wildcard prints as "*", e.g.
			// "Preamble_Storage_StorageConfiguration_IndexStorage=*_27_*_*".
			if (subVersions[i] == 0) {
				result.append(ANY_SUB_VERSION_STRING) ;
			} else {
				result.append(subVersions[i]);
			}
			if (i < (subVersions.length - 1)) {
				result.append(STRING_SEPARATOR);					
			}
		}
		
		return result.toString();
	}


	/**
	 * Test that a given sub-version is out of range, and raise an exception it is the case 
	 */
	private void checkSubVersions () {
		for (byte c : subVersions) {
			// Bytes 128..255 read back as negative values, so this also rejects any packed int
			// with a high bit set in a byte.
			if (c < 0) {
				throw new IllegalArgumentException("Out Of Range preamble sub-version: " + c + " is not a valid  sub-version value (-1< value <128)");
			}
		}
	}
	
}
