package com.briviza.pdom.ds;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.data.StorableData;

import java.util.EnumSet;

/**
 * Interface for any page of data manageable by the caches.
 * 
 * @param <T_Stored>
 *          the type of data managed by this page
 * 
 */
public interface DataPage<T_Stored extends StorableData> extends Readable, Writable {

	/**
	 * Type of data stored in a Page.
	 * 
	 */
	public static enum Type {
		/**
		 * NonFullPage containing: table of text, char, comment, cdata, commented out attr node .
		 */
		TEXT_NODE,

		/**
		 * NonFullPage containing: elements,
		 * not attributes, not declaration attributes
		 */
		ANY_NODE,

		/**
		 * NonFullPage containing ordpath references.
		 */
		ORDPATH,
		
		/**
		 * NonFullPage containing attribute maps ( sets of bytes ).
		 */
		ATTR_MAP	  	
	}

	/**
	 * The number of different types
	 */
	public static final int	TYPES_COUNT	= EnumSet.allOf(DataPage.Type.class).size();

	/**
	 * @return the type of this page
	 */
	Type getType();

	/**
	 * 
	 * @return the absolute index of this page
	 */
	int getIndex();

	/**
	 * @return the context
	 */
	Context getContext();

	/**
	 * Get data for an oid in the page.
	 * 
	 * @param oid
	 *          the oid to get
	 * @return data
	 */
	T_Stored get(long oid);

	/**
	 * Check if a page contains some PDOM index.
	 * 
	 * @param oid
	 *          the oid to test
	 * @return true if <code>this</code> contains <code>oid</code>
	 */
	boolean contains(long oid);

	/**
	 * Build last written oid.
	 * 
	 * @return the last used oid in a page
	 */
	long buildLastOid();

	/**
	 * Check if the page can store more data.
	 * 
	 * @return true if it is full
	 */
	boolean isFull();

	/**
	 * @return true if this page has changed
	 */
	boolean getHasChanged();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.briviza.pdom.ds.Writable#setHasChanged()
	 */
	void setHasChanged() throws PDOMException;

	/**
	 * Set the data at PDOM index.
	 * 
	 * @param oid
	 *          position
	 * @param data
	 *          data to store
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	void set(long oid, T_Stored data) throws PDOMException;

	/**
	 * Delete the data at PDOM index.
	 * 
	 * @param oid
	 *          position
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	void remove(long oid) throws PDOMException;

	/**
	 * Add data into the page.
	 * 
	 * @param data
	 *          data to add
	 * @return the oid of the data
	 * @throws PDOMException wrapping any cause if necessary 
	 */
	long add(T_Stored data) throws PDOMException;
}
