/*
 * Holds an ordered list of DOM nodes behind the NodeList interface, hiding nodes that have been
 * deleted from persistence. The static equals, toString and areSame helpers work on any NodeList
 * or List, and the instance methods delegate to them. EMPTY_NODE_LIST is a shared, fixed list of
 * length zero.
 */
package com.briviza.pdom.impl;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.PDOMRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PNodeListImpl implements NodeList {
	private final List<org.w3c.dom.Node> tmNodes;


	public PNodeListImpl() {
		this.tmNodes = new ArrayList<org.w3c.dom.Node>();
	}

	public PNodeListImpl( int pCapacity ){
		this.tmNodes = new ArrayList<org.w3c.dom.Node>( pCapacity );
	}

	@Override
	public org.w3c.dom.Node item(int index) {
		org.w3c.dom.Node r = null;
		// An index at or beyond the size yields null instead of an exception.
		if( index < this.tmNodes.size() ){
			r = tmNodes.get( index );
			try {
				// The node's persistent view is checked on every access, so a node deleted after
				// being added reads back as null.
				if( r != null && ((PNodeImpl)r.getFeature( PDOMImplementation.PERSISTENT_FEATURE, null ) ).isDeleted() ){
					r=null; // deleted nodes are reported as null
				}
			} catch( PDOMException eee ){
				throw new PDOMRuntimeException( eee );
			}
		}
		return r;
	}

	@Override
	public int getLength() {
		return tmNodes.size();
	}

	public void add(org.w3c.dom.Node pNode ) {
		tmNodes.add( pNode );
	}

	/**
	 * Copies through item(), so nodes already deleted in the source are added here as null
	 * entries.
	 */
	public void addAll(NodeList pAllNodes ) {
		for( int index = 0; index < pAllNodes.getLength(); index++ ){
			add( pAllNodes.item( index ) );
		}
	}

	@Override
	public String toString() {
		return PNodeListImpl.toString( this );
	}
	public static String toString( NodeList pNodeList ) {
		final StringBuilder result = new StringBuilder();
		for( int index = 0; index < pNodeList.getLength(); index++ ){
			result.append( "node #" ).append( index ).append( " " ).append( pNodeList.item( index ) ).append( "\n" );
		}

		return result.toString();
	}

	@Override
	public boolean equals( Object pO ){
		return (pO != null) && (pO instanceof NodeList) && PNodeListImpl.equals( this, (NodeList)pO );
	}

	/**
	 * A null second list equals the first only when the first is empty. Otherwise the lengths must
	 * match and each position must hold equal nodes, with two nulls counting as equal.
	 */
	public static boolean equals( NodeList pNodeList, NodeList pNodeListToCompare )
	{
		boolean same=true;
		if( pNodeListToCompare != null ){
			NodeList currentNodeList = pNodeListToCompare;
			int length = pNodeList.getLength();
			if( length == currentNodeList.getLength() ){
				for( int i = 0; same && (i < length); i++ ){
					org.w3c.dom.Node n = pNodeList.item( i );
					org.w3c.dom.Node m = currentNodeList.item( i );
					if( (n == null || m == null) ? n != m : !(n.isEqualNode( m )) ){ // position i only
						same = false;
					}
				}
			} else {
				same=false;
			}
		} else {
			same=(pNodeList.getLength()==0);
		}
		return same;
	}

	@Override
	public int hashCode()
	{
		// The length is consistent with equals, because equal lists always have the same length;
		// an empty list hashes to 0, like EMPTY_NODE_LIST.
		return getLength();
	}

	/**
	 * Compares by identity (isSameNode) and in order, unlike equals, which uses isEqualNode.
	 */
	public static boolean areSame(List<org.w3c.dom.Node> pEffectiveParameterNodes, List<org.w3c.dom.Node> pCompatibleNodes)
	{
		if( pEffectiveParameterNodes.size() == pCompatibleNodes.size() ){
			Iterator<Node> pci = pEffectiveParameterNodes.iterator();
			for( org.w3c.dom.Node cn : pCompatibleNodes ){
				if( !( cn.isSameNode( pci.next() ) ) ){
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}



	/**
	 * Returns a NodeList that contains no nodes.
	 * Nodes added to this list will throw an UnsupportedOperationException.
	 * Objects can only be equal to this one if the given object is a NodeList of length 0.
	 * Property 'EMPTY_NODE_LIST.getLength()==0'*/
	public static final NodeList EMPTY_NODE_LIST= new org.w3c.dom.NodeList(){
		public org.w3c.dom.Node item(int index){
			return null;
		}
		public int getLength(){
			return 0;
		}
		public void add( org.w3c.dom.Node n)
				throws UnsupportedOperationException
		{
			throw  new UnsupportedOperationException("This object is read-only. ");
		}
		public boolean equals( Object pO ){
			// Equal to any empty NodeList, which mirrors the static equals when it is given an
			// empty list.
			return (pO != null) && (pO instanceof NodeList) && (((NodeList)pO).getLength()==0);
		}
		public int hashCode(){
			return 0;
		}
	};

	
}
