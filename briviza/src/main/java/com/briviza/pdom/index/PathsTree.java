package com.briviza.pdom.index;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.index.impl.Path;

import java.util.Iterator;

/**
 * Tree of Path objects below getRootPath. Each path has an integer id and can also be found by its
 * namespaced name.
 */
public interface PathsTree {

	/**
	 * @return the root path
	 */
	public Path getRootPath();

	/**
	 * Creates a path as a child of given parent 
	 * @param parent must not be null
	 * @param qualifiedName must not be null
	 * @return the created path
	 * @throws PDOMException
	 */
	public Path createPath(Path parent, String qualifiedName) throws PDOMException;

	/**
	 * Get and return the Path object of the specified id.
	 * @param id
	 * @return the path ({@link Path}) object
	 */
	public Path getPath(int id);

	/**
	 * Initializes the root element with given nsName
	 */
	public void initRoot(String nsName);

	/**
	 * Get and return the iterator for nsName-ed Path.
	 * @param nsName namespace-ed name
	 * @return the iterator ({@link Iterator}) object
	 */
	public Iterator<Path> getNSNamedPathsIterator(String nsName);

}
