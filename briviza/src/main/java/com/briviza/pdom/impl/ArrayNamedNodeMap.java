package com.briviza.pdom.impl;

import com.briviza.pdom.util.Validator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of a NamedNodeMap relying on an {@link ArrayList} of {@link Node}s, which can be restricted
 * to a single {@link Node} type.
 */
@SuppressWarnings("boxing")
public class ArrayNamedNodeMap<T_Node extends Node> implements NamedNodeMap {
	protected List<T_Node> mNodes = null;
	public static final int INDEX_NOT_FOUND = -1;
	/**
	 * Shared read-only map. Every mutator throws NO_MODIFICATION_ALLOWED_ERR, and every lookup
	 * gives null or 0. Raw, so that it stands for an empty map of any node type.
	 */
	@SuppressWarnings("rawtypes")
	public static final ArrayNamedNodeMap EMPTY_MAP = new ArrayNamedNodeMap<Node>(0, ArrayNamedNodeMap.ANY_NODE_TYPE) {
		/**
		 * @see org.w3c.dom.NamedNodeMap#setNamedItem(org.w3c.dom.Node)
		 */
		@Override
		public Node setNamedItem(Node aArg) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not set item " + aArg.getNodeName());
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#removeNamedItem(java.lang.String)
		 */
		@Override
		public Node removeNamedItem(String aArg) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not remove item " + aArg);
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#setNamedItemNS(org.w3c.dom.Node)
		 */
		@Override
		public Node setNamedItemNS(Node aArg) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not remove item " + aArg.getNodeName());
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#removeNamedItemNS(java.lang.String, java.lang.String)
		 */
		@Override
		public Node removeNamedItemNS(String aURI, String aLocalName) {
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not remove item " + aURI + ", local name "
					+ aLocalName);
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#getNamedItem(java.lang.String)
		 */
		@Override
		public Node getNamedItem(String aName) {
			return null;
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#getNamedItemNS(java.lang.String, java.lang.String)
		 */
		@Override
		public Node getNamedItemNS(String aNsURI, String aLocalName) {
			return null;
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#item(int)
		 */
		@Override
		public Node item(int aIndex) {
			return null;
		}

		/**
		 * @see org.w3c.dom.NamedNodeMap#getLength()
		 */
		@Override
		public int getLength() {
			return 0;
		}
	};

	/**
	 * DOM node type constants start at 1, so 0 can mean "no type restriction".
	 */
	public static final short ANY_NODE_TYPE = 0;
	private final short mNodeType;

	/**
	 * Constructs a new empty ArrayNamedNodeMap with the given capacity and node type.
	 */
	public ArrayNamedNodeMap(int aDefaultCapacity, short aNodeType) {
		super();
		mNodes = new ArrayList<T_Node>(aDefaultCapacity);
		mNodeType = aNodeType;
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#getNamedItem(java.lang.String)
	 */
	@Override
	public T_Node getNamedItem(String aArg) {
		T_Node result = null;
		int index = getIndex(aArg);

		if (index != INDEX_NOT_FOUND) {
			result = mNodes.get(index);
		}

		return result;
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#setNamedItem(org.w3c.dom.Node)
	 */
	@Override
	public Node setNamedItem(Node aArg) throws DOMException {
		checkNodeType(aArg, mNodeType);
		// getIndex(Node) reports not-found for nodes lacking the persistent feature, so such a
		// node is appended even if a same-named entry exists.
		return setNode((T_Node)aArg, getIndex(aArg));
	}

	private Node setNode(T_Node aArg, int aIndex) {
		Node removedNode = null;

		if (aIndex != INDEX_NOT_FOUND) {
			// The returned node is a deep clone of the replaced entry, not the instance that was
			// in the list.
			removedNode = mNodes.get(aIndex).cloneNode(true);
			mNodes.set(aIndex, aArg);
		} else {
			add(aArg);
		}
		return removedNode;
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#removeNamedItem(java.lang.String)
	 */
	@Override
	public T_Node removeNamedItem(String aName) throws DOMException {
		int index = getIndex(aName);
		if (index == INDEX_NOT_FOUND) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "No item named " + aName +
																 " has been found in this object");
		}
		Node removedNode = mNodes.get(index);
		mNodes.remove(index);
		return (T_Node)removedNode;
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#item(int)
	 */
	@Override
	public T_Node item(int aArg) {
		T_Node result = null;
		// Out-of-range indexes, negatives included, return null rather than throwing.
		if (aArg >= 0 && aArg < mNodes.size()) {
			result = mNodes.get(aArg);
		}

		return result;
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#getLength()
	 */
	@Override
	public int getLength() {
		return mNodes.size();
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#getNamedItemNS(java.lang.String, java.lang.String)
	 */
	@Override
	public T_Node getNamedItemNS(String aNsURI, String aLocalName) {
		T_Node result;
		int index = getIndexNS(aNsURI, aLocalName);
		if (index != INDEX_NOT_FOUND) {
			result = mNodes.get(index);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#setNamedItemNS(org.w3c.dom.Node)
	 */
	@Override
	public Node setNamedItemNS(Node aArg) throws DOMException {
		checkNodeType(aArg, mNodeType);
		// Matching uses namespace URI and local name, so an entry with the same qualified name but
		// another prefix is replaced.
		return setNode((T_Node)aArg, getIndexNS(aArg.getNamespaceURI(), aArg.getLocalName()));
	}

	/**
	 * @see org.w3c.dom.NamedNodeMap#removeNamedItemNS(java.lang.String, java.lang.String)
	 */
	@Override
	public T_Node removeNamedItemNS(String aNamespaceURI, String aLocalName) throws DOMException {
		int index = getIndexNS(aNamespaceURI, aLocalName);
		if (index == INDEX_NOT_FOUND) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "No item matching namespace " + aNamespaceURI + " and local name " +
																 aLocalName + " has been found in the NamedNodeMap");
		}
		// A missing entry throws NOT_FOUND_ERR instead of returning null.
		return mNodes.remove(index);
	}

	/**
	 * Adds the given <code>Node</code> to this <code>ArrayNamedNodeMap</code> at the given index.
	 * The index must not be out of the range <code>[0, size of this object]</code>; Since the given
	 * {@link Node} is not checked for compatibility with the type of this {@link ArrayNamedNodeMap}'s nodes, 
	 * use with care.
	 * 
	 * @param aNode
	 *            The node to add.
	 * @param aIndex
	 *            The needed index at which the given <code>Node</code> should be added to this
	 *            <code>ArrayNamedNodeMap</code>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void add(Node aNode, int aIndex) {
		((List) mNodes).add(aIndex, aNode);
	}

	/**
	 * Adds the given <code>Node</code> to this <code>ArrayNamedNodeMap</code>. Since the given
	 * {@link Node} is not checked for compatibility with the type of this {@link ArrayNamedNodeMap}'s nodes, 
	 * use with care.
	 * 
	 * @param aNode
	 *            The node to add.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void add(Node aNode) {
		((List) mNodes).add(aNode);
	}

	/**
	 * Searches the index of the {@link Node} with the given namespace URI and local name.
	 * 
	 * @param aNamespaceURI
	 *            The namespace URI which the {@link Node} should have to which the index is returned.
	 * 
	 * @param aLocalName
	 *            The local name of the {@link Node} to which the index is to be returned.
	 * 
	 * @return {@link #INDEX_NOT_FOUND}, if there is no {@link Node} in this {@link ArrayNamedNodeMap} with the
	 *         given information in {@link Node#getNamespaceURI()} and {@link Node#getLocalName()}, or the
	 *         corresponding index if a {@link Node} could be found.
	 */
	public int getIndexNS(String aNamespaceURI, String aLocalName) {
		int result = -1;
		int i = 0;
		Node current = null;
		// Linear scan in which the first matching entry wins.
		while (i < getLength() && result == INDEX_NOT_FOUND) {
			current = mNodes.get(i);
			if (Validator.areEqualOrNull(aLocalName, current.getLocalName()) &&
					Validator.areEqualOrNull(aNamespaceURI, current.getNamespaceURI())) {
				result = i;
			} else {
				i++;
			}
		}
		return result;
	}

	/**
	 * Searches the index of the {@link Node} with the given name.
	 * 
	 * @param aName
	 *            The name <code>String</code> which the {@link Node} should have to which the index is
	 *            returned.
	 * 
	 * @return {@link #INDEX_NOT_FOUND}, if there is no {@link Node} in this {@link ArrayNamedNodeMap} with the
	 *         given information in {@link Node#getNodeName()}, or the corresponding index if a {@link Node}
	 *         could be found.
	 */
	public int getIndex(String aName) {
		int result = INDEX_NOT_FOUND;
		int i = 0;
		Node current = null;
		while (i < getLength() && result == INDEX_NOT_FOUND) {
			current = mNodes.get(i);
			// aName must not be null. Names compare case-sensitively.
			if (aName.equals(current.getNodeName())) {
				result = i;
			} else {
				i++;
			}
		}
		return result;
	}

	/**
	 * @param aNode
	 *            The {@link Node} for which the internal index should be returned, optimizing calls to
	 *            {@link #getIndex(String)} and {@link #getIndexNS(String, String)}.
	 * @return The {@link #getIndex(String)}, if the {@link Node} has no local name, and
	 *         {@link #getIndexNS(String, String)}, if the {@link Node} has a local name defined.
	 */
	public int getIndex(Node aNode) {
		// Nodes without the persistent feature are never found, whatever their name.
		if (!aNode.isSupported("+" + PDOMImplementation.PERSISTENT_FEATURE, null)) {
			return INDEX_NOT_FOUND;
		}
		// A node with a local name is looked up by namespace, and otherwise by its plain node
		// name.
		if (aNode.getLocalName() != null) {
			return getIndexNS(aNode.getNamespaceURI(), aNode.getLocalName());
		} else {
			return getIndex(aNode.getNodeName());
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return toString(this);
	}

	public static String toString(NamedNodeMap aNamedNodeMap) {
		StringBuffer result = new StringBuffer();
		int length = aNamedNodeMap.getLength();

		for (int i = 0; i < length; i++) {
			// One line per entry, e.g. "#0 id=42".
			result.append("#").append(i).append(" ").append(aNamedNodeMap.item(i).getNodeName()).append("=").
				   append(aNamedNodeMap.item(i).getNodeValue()).append("\n");
		}

		return result.toString();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object aObj) {
		// Any NamedNodeMap implementation can compare equal to this one, since the comparison only
		// goes through the interface.
		return (aObj != null) && (aObj instanceof NamedNodeMap) && equals(this, (NamedNodeMap)aObj);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode() {
		// Equal maps always have the same length, whatever the order of their nodes.
		return getLength();
	}

	/**
	 * Equal when both have the same length and every node of the first has an equal node under the
	 * same name in the other. Order does not matter, and a null map equals only an empty one.
	 */
	public static boolean equals(NamedNodeMap aNamedNodeMap, NamedNodeMap aOtherMap) {
		boolean result = true;

		if (aOtherMap != null) {
			NamedNodeMap otherNM = aOtherMap;
			int length = aNamedNodeMap.getLength();
			if (otherNM.getLength() == length) {
				int i = 0;
				Node otherNode;
				Node node;
				while (result && i < length) {
					node = aNamedNodeMap.item(i);
					otherNode = null;

					// Nodes with a namespace are matched by namespace and local name, the rest by
					// node name.
					if (node.getNamespaceURI() != null) {
						otherNode = otherNM.getNamedItemNS(node.getNamespaceURI(), node.getLocalName());
					} else {
						otherNode = otherNM.getNamedItem(node.getNodeName());
					}

					if (otherNode != null && node.isEqualNode(otherNode)) {
						i++;
					} else {
						result = false;
					}
				}
			} else {
				result = false;
			}
		} else if (aNamedNodeMap.getLength() != 0) {
			// A missing map only equals a map without any node.
			result = false;
		}

		return result;
	}

	/**
	 * Checks that the given {@link Node} has the given type, unless the type is {@link #ANY_NODE_TYPE}.
	 * 
	 * @param aNode
	 *            A <code>Node</code>.
	 * @param aNodeType
	 *            The expected node type.
	 * 
	 * @throws DOMException if the node type does not match.
	 */
	public static void checkNodeType(Node aNode, short aNodeType) throws DOMException {
		// Nothing is inserted when the check fails, since callers check before changing the list.
		if (aNodeType != ANY_NODE_TYPE && aNode.getNodeType() != aNodeType) {
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Can not insert an " + PNodeImpl.nodeTypeName(aNode.getNodeType()) +
																	" Node into this NamedNodeMap because it contains only " +  PNodeImpl.nodeTypeName(aNodeType) + " Nodes.");
		}
	}
}
