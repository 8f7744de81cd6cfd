/*
 * Represents one node in a tree of distinct element names, keyed by a "{uri}local" string and
 * identified by a numeric id. The id alone decides equality and hashing. Children live in a
 * name-sorted map that is created on the first append. Four next links chain this path to the
 * previous path that shares its full name, its namespace, its local name, or any name;
 * PathsTreeImpl sets these links. Static helpers build, escape and split the name strings.
 */
package com.briviza.pdom.index.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * This class represents a path in a document.
 */
public final class Path {
	public final static String START_NSURI = "{";
	public final static String END_NSURI = "}";
	private final static String START_NSURI_PATTERN = "\\{";
	private final static String END_NSURI_PATTERN = "\\}";
	private final static String CHILD_SEPARATOR = "/";
	private final String nsName;
	private final int id;
	/**
	 * Stays null until appendChild runs, which is why every reader tests for null first.
	 */
	private Map<String, Path> nsNamedChildren;
	private Path parent;
	private Path nextNSNamePath = null;
	private Path nextAnyPath = null;
	private Path nextLocalNamePath = null;
	private Path nextNSPath = null;

	public Path(final String nsName, final int id) {
		this.nsName = nsName;
		this.id = id;
	}

	public String getNSName() {
		return nsName;
	}

	public int getId() {
		return id;
	}

	public Path getNextNSNamePath() {
		return nextNSNamePath;
	}

	public void setNextNSNamePath(final Path nextPath) {
		nextNSNamePath = nextPath;
	}
	
	public void setNextNSPath(final Path nextPath) {
		nextNSPath = nextPath;
	}

	public Path getNextNSPath() {
		return nextNSPath;
	}
	
	public void setNextLocalNamePath(final Path nextPath) {
		nextLocalNamePath = nextPath;
	}

	public Path getNextLocalNamePath() {
		return nextLocalNamePath;
	}

	public void setNextAnyPath(final Path nextPath) {
		nextAnyPath = nextPath;
	}

	public Path getNextAnyPath() {
		return nextAnyPath;
	}

	public Path getChild(final String name) {
		if (nsNamedChildren == null)
			return null;
		return nsNamedChildren.get(name);
	}

	private void initChildrenForUpdate() {
		if (nsNamedChildren == null)
			nsNamedChildren = new TreeMap<String, Path>();
	}

	public List<Path> getChildren() {
		if (nsNamedChildren == null)
			return Collections.emptyList();
		// Returns a copy in name order, so callers can change the list without touching the tree.
		return new ArrayList<Path>(nsNamedChildren.values());
	}

	protected void appendChild(final Path child) {
		initChildrenForUpdate();
		// A child whose name is already present replaces the earlier child in the map, yet both
		// keep this path as their parent.
		nsNamedChildren.put(child.getNSName(), child);
		child.parent = this;
	}

	public boolean hasChildren() {
		return nsNamedChildren != null && nsNamedChildren.size() > 0;
	}

	public int getChildCount() {
		return (nsNamedChildren == null) ? 0 : nsNamedChildren.size();
	}

	public Path getParent() {
		return parent;
	}

	public String getFullPathString() {
		final Path parent = getParent();
		if (parent == null)
			return CHILD_SEPARATOR + getNSName();
		// Recurses up to the root; for root "{}a" with child "{u}b", the child's result is
		// "/{}a/{u}b".
		return parent.getFullPathString() + CHILD_SEPARATOR + getNSName();
	}

	public boolean isChildOf(final Path path) {
		// Checks only that the given path has a child with this name, not that the child is this
		// very object.
		return path.nsNamedChildren != null && path.nsNamedChildren.containsKey(getNSName());
	}

	@Override
	public String toString() {
		return "(id=" + getId() + ", ns-name=" + getNSName() + ", children-count=" + getChildren().size() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		return o != null && o instanceof Path && id == ((Path) o).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Method used to find the descendant pathIds of current pathId.
	 */
	public final static void addDescendants(final Path path, final List<Path> descendants) {
		for (Path child : path.getChildren()) {
			descendants.add(child);
			addDescendants(child, descendants);
		}
	}

	public final static String makeNSName(final String namespaceURI, final String localName) {
		return START_NSURI + (namespaceURI == null ? "" : namespaceURI) + END_NSURI + localName;
	}

	public final static String makeNSNamePattern(final String namespaceURI, final String localName) {
		// The braces are escaped for use in a regular expression, but the URI and local name are
		// inserted without escaping.
		return START_NSURI_PATTERN + (namespaceURI == null ? "" : namespaceURI) + END_NSURI_PATTERN + localName;
	}
	
	public final static String makeNSName(final Node n) {
		// Nodes built without namespace support have a null local name, so their full node name is
		// used instead.
		if (n.getLocalName() == null)
			return makeNSName(n.getNamespaceURI(), n.getNodeName());
		return makeNSName(n.getNamespaceURI(), n.getLocalName());
	}

	public final static String extractLocalName(final String nsName) {
		// Takes everything after the first closing brace, so "{u}b" yields "b"; a name with no
		// closing brace yields the whole string.
		return nsName.substring(nsName.indexOf(END_NSURI) + 1);
	}

	public final static String extractNSUri(final String nsName) {
		// Assumes the name starts with an opening brace; "{u}b" yields "u", and "{}b" yields an
		// empty string.
		return nsName.substring(START_NSURI.length(), nsName.indexOf(END_NSURI));
	}
}
