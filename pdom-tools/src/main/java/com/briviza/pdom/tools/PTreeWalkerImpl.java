package com.briviza.pdom.tools;

import java.lang.reflect.Field;

import org.apache.xerces.dom.TreeWalkerImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * PDOM specific tree walker which can also be used as a NodeIterator and
 * whose detach() method does nothing.
 */
public class PTreeWalkerImpl extends TreeWalkerImpl implements NodeIterator{

	/**
	 * NodeFilter to use to allow or disallow certain node to be returned by the
	 * TreeWalker.
	 */
	private final NodeFilter mNodeFilter;

	/**
	 * Create new PTreeWalkerImpl according to specified root, whatToshow and
	 * filters mask.
	 * 
	 * @param aRoot
	 *            root node to start iteration with
	 * @param aWhatToShow
	 *            filters mask specifying what types of node are to be returned
	 *            by this Treewalker
	 * @param aNodeFilter
	 *            node filter to allow or disallow certain node to be returned
	 *            by this Treewalker
	 * @param aEntityReferenceExpansion
	 *            flag indicating if we should expand the entity reference nodes
	 *            of if we should treat them as leaf nodes.
	 * @see org.w3c.dom.traversal.TreeWalker
	 */
	public PTreeWalkerImpl(Node aRoot, int aWhatToShow, NodeFilter aNodeFilter,
			boolean aEntityReferenceExpansion) {
		super(aRoot, aWhatToShow, aNodeFilter, aEntityReferenceExpansion);
		// Kept here because acceptNode below consults this field rather than the superclass
		// filter.
		mNodeFilter = aNodeFilter;
	}

	/**
	 * Create new PTree Walker starting from the specified root with the
	 * specified what to show mask and the specified entity reference expansion
	 * flag. All nodes matching the mask are accepted.
	 * 
	 * @param aRoot
	 *            the node from which this PTreeWalkerImpl has to be started
	 * @param aWhatToShow
	 *            mask indicating what type of node should be returned by this
	 *            PTreeWalker.
	 * @param aEntityReferenceExpansion
	 *            flags indicating if entity expansion on a node should be
	 *            maintain by this PTreeWalker.
	 */
	public PTreeWalkerImpl(Node aRoot, int aWhatToShow,
			boolean aEntityReferenceExpansion) {
		// Nodes are then filtered by the whatToShow mask alone.
		super(aRoot, aWhatToShow, ACCEPT_ALL_FILTER, aEntityReferenceExpansion);
		mNodeFilter = ACCEPT_ALL_FILTER;
	}

	/**
	 * Move to and returns the next sibling of the current Node. If current Node
	 * is Null then NULL is returned. Current Node is moved to the first
	 * accessible node in the Node's sibling axis. This is how it traverses:
	 * <ol>
	 * <li>The next sibling node is fetched and it's accessible then it's moved
	 * to and returned
	 * <li>If the sibling node isn't accessible but it's has children and it
	 * needs to be skipped then the first child is considered using
	 * getFirstChild(par).
	 * <li>If the sibling node is rejected and hasn't any children the above 2
	 * steps are repeated for the next sibling.
	 * </ol>
	 * 
	 * @return the next accepted sibling of the current Node. If the current
	 *         Node is Null then NULL is returned.
	 */
	public Node nextSibling() {
		Node iNewNode;
		if (getCurrentNode() == null)
			return null;
		iNewNode = this.getNextSibling(getCurrentNode());
		if (iNewNode != null) {
			// The current node moves only on success; on null it stays where it was.
			setCurrentNode(iNewNode);
		}
		return iNewNode;
	}

	/**
	 * The real work of searching for a accessible next sibling of the
	 * parameter.
	 * 
	 * @param aNode
	 *            the node which siblings are searches
	 * @return will return the next sibling of that node, based on the
	 *         whatToshow criteria
	 * @throws DOMException
	 *             if the node is in an invalid state.
	 * @see org.w3c.dom.traversal.NodeIterator
	 * */
	Node getNextSibling(Node aNode) {
		return getNextSibling(aNode, getRoot());
	}

	/**
	 * The real work of searching for a accessible next sibling of the
	 * parameter.
	 * 
	 * @param aNode
	 *            the node which siblings are searches
	 * @return will return the next sibling of that node, based on the
	 *         whatToshow criteria
	 * @throws DOMException
	 *             if the node is in an invalid state.
	 * @see org.w3c.dom.traversal.NodeIterator
	 * */
	Node getNextSibling(Node aNode, Node aRoot) throws DOMException {
		Node iNewNode;
		// The search never leaves aRoot: the root has no siblings in this walker's view.
		if (aNode == null || aNode.isSameNode(aRoot))
			return null;
		iNewNode = aNode.getNextSibling();
		if (iNewNode != null) {
			int iAccept = acceptNode(iNewNode);
			if (iAccept == NodeFilter.FILTER_ACCEPT) {
				return iNewNode;
			} else if (iAccept == NodeFilter.FILTER_SKIP) {
				// try first child of the sibling
				Node fChild = getFirstChild(iNewNode);
				if (fChild == null) {
					// try next sibling of the sibling
					return getNextSibling(iNewNode, aRoot);
				} else {
					return fChild;
				}
			} else {
				// FILTER_REJECT drops the sibling together with its whole subtree.
				return getNextSibling(iNewNode, aRoot);
			}
		} else { // has no next sibling
			// With no further sibling, the search climbs only through a skipped parent, whose
			// siblings count as siblings of aNode. An accepted or rejected parent ends the search
			// with null.
			iNewNode = aNode.getParentNode();
			// check if the parent is beyond the root
			if (iNewNode == null || iNewNode.isSameNode(aRoot)) {
				return null;
			}
			// a skipped parent lets the search continue with its siblings
			int parentAccept = acceptNode(iNewNode);
			if (parentAccept == NodeFilter.FILTER_SKIP) {
				return getNextSibling(iNewNode, aRoot);
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the previous sibling of the specified node contained by the root
	 * Node of this Traversal object.
	 * 
	 * @param aNode
	 *            the node which siblings are searches
	 * @return will return the previous sibling of the parameter node
	 ***/
	Node getPreviousSibling(Node aNode) {
		return getPreviousSibling(aNode, getRoot());
	}

	/**
	 * Returns the previous sibling of the specified node contained by the
	 * specified root Node.
	 * 
	 * @param aNode
	 *            the node which siblings are searches
	 * @param aRoot
	 *            the root of the tree
	 * @return will return the previous sibling of the parameter node
	 ***/
	Node getPreviousSibling(Node aNode, Node aRoot) {
		Node iNewNode;
		if (aNode == null || aNode == aRoot) {
			return null;
		}
		iNewNode = aNode.getPreviousSibling();
		if (iNewNode != null) {
			int iAccept = acceptNode(iNewNode);
			if (iAccept == NodeFilter.FILTER_ACCEPT) {
				return iNewNode;
			} else if (iAccept == NodeFilter.FILTER_SKIP) {
				// try last child of the sibling
				Node iChild = getLastChild(iNewNode);
				if (iChild == null) {
					// try previous sibling of the sibling
					return getPreviousSibling(iNewNode, aRoot);
				} else {
					return iChild;
				}
			} else {
				// FILTER_REJECT drops the sibling together with its whole subtree.
				return getPreviousSibling(iNewNode, aRoot);
			}
		} else { // has no previous sibling
			// With no earlier sibling, the search climbs only through a skipped parent; an
			// accepted or rejected parent ends it with null.
			iNewNode = aNode.getParentNode();
			// check if the parent is beyond the root
			if (iNewNode == null || iNewNode == aRoot) {
				return null;
			}
			// a skipped parent lets the search continue with its siblings
			int parentAccept = acceptNode(iNewNode);
			if (parentAccept == NodeFilter.FILTER_SKIP) {
				return getPreviousSibling(iNewNode, aRoot);
			} else {
				return null;
			}
		}
	}

	/**
	 * Will traverse the children of the node in reverse document order. The
	 * semantics are similar to those of getFirstChild()
	 * 
	 * @param aNode
	 *            the node which last accessible node will be returned.
	 * **/
	Node getLastChild(Node aNode) {
		if (aNode == null) {
			return null;
		}
		// Check if the manager is expanding entities.
		if (!getExpandEntityReferences()
				&& aNode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
			return null;
		}
		Node iNewNode = aNode.getLastChild();
		if (iNewNode == null) {
			return null;
		}
		int iAccept = acceptNode(iNewNode);
		if (iAccept == NodeFilter.FILTER_ACCEPT) {
			return iNewNode;
		} else if (iAccept == NodeFilter.FILTER_SKIP && iNewNode.hasChildNodes()) {
			// try last child of the last child
			Node lChild = getLastChild(iNewNode);
			if (lChild == null) {
				// try previous sibling of the last child
				return getPreviousSibling(iNewNode, aNode);
			} else {
				return lChild;
			}
		} else {
			// Passing aNode as the root keeps the sibling search inside aNode's children, so it
			// cannot climb past aNode.
			return getPreviousSibling(iNewNode, aNode);
		}
	}

	/***
	 * Transversal of the first child of the parameter node.
	 * 
	 * @param aNode
	 *            the node which first accessible node will be returned.
	 * ***/
	Node getFirstChild(Node aNode) throws DOMException {
		if (aNode == null) {
			return null;
		}
		// Check if the manager is expanding entities.
		if (!getExpandEntityReferences()
				&& aNode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
			return null;
		}
		Node iNewNode = aNode.getFirstChild();
		if (iNewNode == null) {
			return null;
		}
		int iAccept = acceptNode(iNewNode);
		if (iAccept == NodeFilter.FILTER_ACCEPT) {
			return iNewNode;
		} else if (iAccept == NodeFilter.FILTER_SKIP && iNewNode.hasChildNodes()) {
			// try first child of the first child
			Node fChild = getFirstChild(iNewNode);
			if (fChild == null) {
				// try next sibling of the first child
				return getNextSibling(iNewNode, aNode);
			} else {
				return fChild;
			}
		} else {
			// Passing aNode as the root keeps the sibling search inside aNode's children, so it
			// cannot climb past aNode.
			return getNextSibling(iNewNode, aNode);
		}
	}

	/**
	 * look if a node is acceptable, based on the what to show filters and
	 * validation routines.
	 * 
	 * @param aNode
	 *            The node to check.
	 * @return FILTER_SKIP if the node type is not shown, otherwise the result
	 *         of the node filter (FILTER_ACCEPT when there is no filter)
	 * @see org.w3c.dom.traversal.NodeFilter#FILTER_ACCEPT
	 * @see org.w3c.dom.traversal.NodeFilter#FILTER_SKIP
	 * */
	short acceptNode(Node aNode) {
		// Only the first constructor can leave this null; then every node shown by the mask is
		// accepted.
		if (mNodeFilter == null) {
			// Node type n maps to whatToShow bit n-1, since the subtraction binds tighter than the
			// shift: an element (type 1) tests 0x1, a text node (type 3) tests 0x4. A type outside
			// the mask gives FILTER_SKIP, not FILTER_REJECT, so its children stay reachable.
			if ((getWhatToShow() & (1 << aNode.getNodeType() - 1)) != 0)
				return NodeFilter.FILTER_ACCEPT;
			else
				return NodeFilter.FILTER_SKIP;
		} else {
			if ((getWhatToShow() & (1 << aNode.getNodeType() - 1)) != 0) {
				return mNodeFilter.acceptNode(aNode);
			} else {
				return NodeFilter.FILTER_SKIP;
			}
		}
	}

	/**
	 * Traverse from the current node to the previous one in the traversal model
	 * of the Dom.
	 * **/
	@Override
	public Node previousNode() {
		Node iResult;
		if (getCurrentNode() == null) {
			return null;
		}
		// Without a previous sibling the walker moves up to the nearest accepted ancestor; at the
		// root it returns null and the current node is unchanged.
		iResult = getPreviousSibling(getCurrentNode());
		if (iResult == null) {
			// check is it's the root
			iResult = getParentNode(getCurrentNode());
			if (iResult != null) {
				setCurrentNode(iResult);
				return getCurrentNode();
			} else {// it's the root
				return null;
			}
		} else {
			// Now go down the tree to where it leads
			Node lastChild = getLastChild(iResult);
			Node prev = lastChild;
			// find the right most leaf
			while (lastChild != null) {
				prev = lastChild;
				lastChild = getLastChild(prev);
			}
			lastChild = prev;
			if (lastChild != null) {
				setCurrentNode(lastChild);
				return getCurrentNode();
			} else {
				setCurrentNode(iResult);
				return getCurrentNode();
			}
		}
	}

	/***
	 * Jumps to the next Node in the Traversal order. If the current node has
	 * an accessible child, the first one is returned; otherwise the next
	 * accessible sibling of the current node or of one of its parents.
	 * 
	 * @return the next node, or null if there is none
	 * @throws DOMException
	 * **/
	public Node nextNode() throws DOMException {
		if (getCurrentNode() == null) {
			return null;
		}
		// Document order: first accessible child, then next sibling, then the next sibling of the
		// nearest accepted ancestor.
		Node iResult = getFirstChild(getCurrentNode());
		if (iResult != null) {
			setCurrentNode(iResult);
			return iResult;
		}
		iResult = getNextSibling(getCurrentNode());
		if (iResult != null) {
			setCurrentNode(iResult);
			return iResult;
		}
		// Otherwise follow the parents until it hits root, or returns.
		// This is like getNextSibling but doesn't check for
		// children.
		Node parent;
		// Only accepted ancestors below the root are visited; the loop ends once the root is
		// reached and null comes back.
		for (parent = getParentNode(getCurrentNode()); parent != null; parent = getParentNode(parent)) {
			iResult = getNextSibling(parent);
			if (iResult != null) {
				setCurrentNode(iResult);
				return iResult;
			}
		}
		return null;
	}

	/**
	 * Searches the parents of Node starting at getCurrentNode until it hits the
	 * root. If a parent is found that is accepted by the NodeFilter then the
	 * parent is returned otherwise null is returned.
	 * 
	 * @param aNode
	 *            as the starting point for the search in the tree up to the
	 *            root.
	 **/
	Node getParentNode(Node aNode) {
		// The walker root is never left: asking for its parent gives null. Skipped and rejected
		// ancestors are both passed over until an accepted one is found.
		if (aNode == null || aNode == getRoot()) {
			return null;
		}
		Node newNode = aNode.getParentNode();
		if (newNode == null) {
			return null;
		}
		int iAccept = acceptNode(newNode);
		if (iAccept == NodeFilter.FILTER_ACCEPT) {
			return newNode;
		}
		return getParentNode(newNode);
	}

	/**
	 * A NodeFilter implementation that accepts any Node.
	 */
	public final static NodeFilter ACCEPT_ALL_FILTER = new NodeFilter() {

		// Accepts every node, so results depend on whatToShow alone.
		public short acceptNode(Node aAnyNode) {
			return FILTER_ACCEPT;
		}
	};

	/**
	 * Does nothing, so that this walker stays usable.
	 */
	@Override
	public void detach() {
	}

	/**
	 * Returns the value of the NodeFilter field having the given name.
	 * 
	 * @param aNodeFilterName
	 *            The name of the field specifying a mask allowing certain nodes
	 *            to be returned.
	 * 
	 * 
	 * @return the value of a NodeFilter's field having the given name
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static int getWhatToShow(String aNodeFilterName)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException, IllegalArgumentException {
		// Reads a public constant of NodeFilter by name; the instance argument is ignored for
		// static fields. "SHOW_ELEMENT" gives 1 and "SHOW_ALL" gives -1 (0xFFFFFFFF). An unknown
		// name throws NoSuchFieldException.
		return NodeFilter.class.getField(aNodeFilterName).getInt(
				ACCEPT_ALL_FILTER);
	}

	/**
	 * Returns the name of the NodeFilter SHOW_ field having the given value.
	 * 
	 * @param aNodeFilterCode
	 *            The value of a the field specifying a mask allowing certain
	 *            nodes to be returned.
	 * 
	 * @return the name of a NodeFilter's field having the given value
	 * @throws NoSuchFieldException
	 *             If there isn't fields with given value suitable for use as
	 *             white list mask
	 */
	public static String getWhatToShow(int aNodeFilterCode)
			throws NoSuchFieldException {
		// Only SHOW_ names qualify, so 1 yields "SHOW_ELEMENT" and never "FILTER_ACCEPT", which
		// has the same value. A combined mask such as 0x5 matches no field and ends in
		// NoSuchFieldException.
		Field[] iFields = NodeFilter.class.getFields();
		for (int iFieldIndex = 0; iFieldIndex < iFields.length; iFieldIndex++) {
			// A field whose value cannot be read as an int is passed over.
			try {
				if (iFields[iFieldIndex].getInt(ACCEPT_ALL_FILTER) == aNodeFilterCode
						&& iFields[iFieldIndex].getName().startsWith("SHOW_")) {
					return iFields[iFieldIndex].getName();
				}
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			}
		}
		throw new NoSuchFieldException("There is no field which value is "
				+ aNodeFilterCode);
	}
}
