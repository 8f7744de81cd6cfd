package com.briviza.pdom.data;

/**
 * A node header is important to be able to know the node type of uninstantiate nodes (nodes uninstantiate before a get
 * or a set). The node header is a byte, which is composed as follows :
 * 
 * <pre>
 *  bit -|7|6|5|4|3|2|1|0|   
 *       | |1| | |
 *          | |1| |
 *            | |1|  
 *             xxxx
 * </pre>
 * 
 * Where :
 * <ul>
 * <li>the 0-3 bits encode the node type</li>
 * <li>the bit 4 is a flag which indicates if whether the node has a namespace or not</li>
 * <li>the bit 5 is a flag which indicates if whether the node has attributes or not</li>
 * <li>the bit 6 is a flag which indicates if whether the node has child nodes or note</li>
 * </ul>
 */
public final class NodeHeader {
	private static final int HAS_NAMESPACE_BIT_MASK = 1 << 4;

	/**
	 * 15 keeps the low four bits, enough for the DOM node types 1 to 12.
	 */
	private static final int NODE_TYPE_BIT_MASK = 15;

	private static final int HAS_ATTRIBUTES_BIT_MASK = 1 << 5;
	
	/**
	 * Bit 7 is never set.
	 */
	private static final int HAS_CHILD_NODES_BIT_MASK = 1 << 6;

	/**
	 * Represents the number of bytes occupied by a node header
	 */
	public static final int NODE_HEADER_SIZE = 1;


	public static byte toByte(short nodeType, boolean hasNamespace, boolean hasAttributes, boolean hasChildNodes) {
		// The type is stored as is, so it must fit in four bits or it would overlap the flags.
		// Example: toByte(1, true, false, true) gives 1 | 16 | 64 = 81.
		byte headerByte = (byte) nodeType;
		if (hasNamespace) {
			headerByte |= HAS_NAMESPACE_BIT_MASK;
		}
		if (hasAttributes) {
			headerByte |= HAS_ATTRIBUTES_BIT_MASK;
		}
		if (hasChildNodes) {
			headerByte |= HAS_CHILD_NODES_BIT_MASK;
		}
		return headerByte;
	}

	/**
	 * Extracts the node type from a node header byte
	 * @param nodeByte
	 * @return the node type from a node header byte
	 */
	public static short getNodeType(byte nodeByte) {
		// The flags are masked off: 81 & 15 = 1.
		return (short) (nodeByte & NODE_TYPE_BIT_MASK);
	}

	/**
	 * Tells if the node has a namespace or not, from its header byte
	 * @param headerByte
	 * @return {@code true} if the node has a namespace, {@code false} otherwise.
	 */
	public static boolean hasNamespace(byte headerByte) {
		return (headerByte & HAS_NAMESPACE_BIT_MASK) != 0;
	}
	
	/**
	 * Tells if the node has attributes or not, from its header byte
	 * @param headerByte
	 * @return {@code true} if the node has attributes, {@code false} otherwise.
	 */
	public static boolean hasAttribute(byte headerByte) {
		return (headerByte & HAS_ATTRIBUTES_BIT_MASK) != 0;
	}

	/**
	 * Tells if the node has child nodes or not, from its header byte
	 * @param headerByte
	 * @return {@code true} if the node has child nodes, {@code false} otherwise.
	 */
	public static boolean hasChildNode(byte headerByte) {
		return (headerByte & HAS_CHILD_NODES_BIT_MASK) != 0;
	}


}
