package com.briviza.pdom.configuration.enums;

/**
 * <p>
 * This enum specifies different buffer sizes to be used when optimising read speed during
 * querying.
 * </p>
 */
public enum EOptimisationStrategy {

	/** Higher memory impact, highest read speed */
	BEST_SPEED( 300, 256, 256 ),

	/** Quite high memory impact, high read speed */
	SPEED( 250, 192, 192 ),

	/** Average memory impact, average read speed */
	AVERAGE( 200, 128, 128 ),

	/** Low memory impact, low read speed */
	MEMORY( 150, 96, 96 ),

	/** Very low memory impact, lowest read speed */
	BEST_MEMORY( 100, 64, 64 );

	private int structuralBufferSize;
	private int textBufferSize;
	private int nodePageCacheSize;

	/**
	 * Arguments run cache size, text buffer, structural buffer, the reverse of the field order.
	 * AVERAGE(200, 128, 128) gives a node page cache of 200.
	 */
	private EOptimisationStrategy( int nodePageCacheSize, int textBufferSize, int structuralBufferSize ) {
		this.nodePageCacheSize = nodePageCacheSize;
		this.textBufferSize = textBufferSize;
		this.structuralBufferSize = structuralBufferSize;
	}

	public int getStructuralBufferSize() {
		return structuralBufferSize;
	}

	public int getTextBufferSize() {
		return textBufferSize;
	}

	public int getNodePageCacheSize() {
		return nodePageCacheSize;
	}

	@Override
	public String toString() {
		// Uses name(), so AVERAGE prints "AVERAGE : nodePageCacheSize=200; textBufferSize=128;
		// structuralBufferSize=128.".
		StringBuffer strToDisplay = new StringBuffer( name() + " : " );
		strToDisplay.append( "nodePageCacheSize=" + nodePageCacheSize );
		strToDisplay.append( "; textBufferSize=" + textBufferSize );
		strToDisplay.append( "; structuralBufferSize=" + structuralBufferSize + "." );
		return strToDisplay.toString();
	}

}
