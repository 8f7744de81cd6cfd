package com.briviza.pdom.ds;

import com.briviza.pdom.ExceptionSource;
import com.briviza.pdom.PDOMException;
import com.briviza.pdom.util.LongHashMap;
import com.briviza.pdom.util.Ordpath;
import com.briviza.pdom.util.VariableLengthNumber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Allow to manage a list of documents into a container.
 * 
 */
public class DocumentsList implements Readable, Writable {

	/**
	 * List of documents.
	 */
	private Map<Integer, PDOMDocument>		documents;

	/**
	 * oid to document
	 */
	private LongHashMap oidToDocuments;

	/**
	 * Container owning the list.
	 */
	private Context													mContext;

	/**
	 * last ordpath.
	 */
	private Ordpath												  lastOrdpath;
	
	/**
	 * Marker of 8 bytes written after the byte count. read compares it byte for byte and rejects
	 * the buffer on any mismatch.
	 */
	private static final byte[]							DOCUMENTS_LIST	= "doc-list".getBytes();

	/**
	 * Build a documentList with default state.
	 * @param context the context to use
	 */
	public DocumentsList(Context context) {
		super();
	
		// TreeMap keeps documents sorted by code, so write emits entries in ascending code order.
		documents = new TreeMap<>(); 
		oidToDocuments = new LongHashMap();
		mContext = context;
	}

	


	/**
	 * Retrieve a document data.
	 *
	 * @param documentCode the document code to look for
	 * @return data or null if document code is unknown
	 */
	public PDOMDocument getDocumentByCode( int documentCode ) {		
		return documents.get( documentCode );
	}
	
	
	
	/**
	 * Retrieve a document data.
	 *
	 * @param documentOid the document oid to look for
	 * @return data or null if document oid is unknown
	 */
	public PDOMDocument getDocument( long documentOid ) {		
		return (PDOMDocument) oidToDocuments.get( documentOid );
	}



	/**
	 * Add a new document.
	 * 
	 * @param doc document data
	 * @throws PDOMException if Document already exists
	 */
	public void addDocument( PDOMDocument doc ) throws PDOMException {

		// A duplicate code is rejected before either map or the ordpath counter changes.
		if( documents.containsKey( doc.getDocumentCode() ) ) {
			throw new PDOMException( ExceptionSource.CAUSE.PERSISTENCY,
				"This document '" + doc.getDocumentCode() + "' already exists in this persistency." );
		}

		// put
		documents.put( doc.getDocumentCode(), doc );
				
		// react to state
		if (doc.getState() == PDOMDocument.State.OK) {
			// Only documents in state OK can be looked up by oid. The other states are reachable
			// by code only.
			this.oidToDocuments.put( doc.getDocumentOid() ,doc );
		}
		
		if( mContext.isWithNodeIdentification() ){												
  		// The first document gets ordpath 1.1, and each later one gets the next sibling of the
  		// last assigned. After read, lastOrdpath is the greatest read, so new documents sort after
  		// existing ones.
  		if (this.lastOrdpath == null) {
  			this.lastOrdpath = new Ordpath( new long[]{ 1L, 1L} );
  		}
  		else {
  			this.lastOrdpath = this.lastOrdpath.createNextSibling();			
  		}				
  					
  		// document ordpath
  		doc.setOrdpath( this.lastOrdpath );		
		}
	}

	

	/**
	 * Remove document entry.
	 * 
	 * @param documentCode document Code
	 * @return the old document data.
	 */
	public PDOMDocument removeDocument( int documentCode ) {
		
		// An unknown code returns null. lastOrdpath is not lowered, so a removed document's
		// ordpath is not handed out again.
		PDOMDocument doc = documents.remove( Integer.valueOf( documentCode ) );
		if (doc != null) {
			if (doc.getState() == PDOMDocument.State.OK) {
				oidToDocuments.remove( doc.getDocumentOid() );				
			}			
		}

		return doc;
	}

	
	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Readable#read(java.nio.ByteBuffer)
	 */
	public void read( ByteBuffer bb ) throws PDOMException {
		// Replaces the list contents; lastOrdpath is kept and can only be raised below.
		this.documents.clear();
		this.oidToDocuments.clear();

		// document list ordpath not used
		long documentListOrdpathStartPos = bb.position();
		      
		// The stored byte count is skipped. Entries are read until the buffer limit, so bb must
		// end at this structure's end.
		readByteCount( bb );
		byte[] buf = new byte[VariableLengthNumber.readInt( bb )];
		bb.get( buf );
		if (!Arrays.equals( DOCUMENTS_LIST, buf )) {
			throw new PDOMException( ExceptionSource.CAUSE.PERSISTENCY,
				"Expected to read '" + new String( DOCUMENTS_LIST ) + "' but read '" + new String( buf ) + "'" );
		}
		
		//loop on documents
		while (bb.hasRemaining()) {
			byte docOrdinal = bb.get();
			// The state is stored as its enum ordinal. Reordering or inserting PDOMDocument.State
			// constants changes how existing data is read.
			PDOMDocument.State state = PDOMDocument.State.values()[docOrdinal];
			int code = VariableLengthNumber.readInt( bb );
			long oid = VariableLengthNumber.read( bb );
			
			PDOMDocument doc = new PDOMDocument( code );
			doc.setState( state );
			doc.setDocumentOid( oid );
			
			// will contain ordpath if we have any node identification 
			Ordpath docPathOrNull = null;
			
			// The entry layout depends on isWithNodeIdentification. It must give the same answer
			// at read time as it did when the data was written.
			if( mContext.isWithNodeIdentification() ){
				// read ordpath
				byte[] ordpathBuffer = new byte[ bb.get() ];
				bb.get( ordpathBuffer );
				docPathOrNull = new Ordpath( ordpathBuffer );

				doc.setOrdpath( docPathOrNull );
			}			
			
			this.documents.put( doc.getDocumentCode(), doc );
			
			if( doc.getState() == PDOMDocument.State.OK ){
				this.oidToDocuments.put( doc.getDocumentOid() , doc );
			}
			
			if( doc.getOrdpath() != null ){
			  // Tracks the greatest ordpath seen, whatever the order entries are stored in.
			  if( (this.lastOrdpath == null) || (this.lastOrdpath.compareTo( doc.getOrdpath() ) < 0 ) ){
			  	this.lastOrdpath = doc.getOrdpath();
			  }
			}
		}		
	}

	
	
	/*(non-Javadoc)
	 * @see com.briviza.pdom.ds.Readable#readByteCount(java.nio.ByteBuffer)
	 */
	public int readByteCount( ByteBuffer bb ) {

		return bb.getInt();
	}

	
	/*(non-Javadoc)
	 * @see com.briviza.pdom.ds.Writable#getByteCount()
	 */
	public int getByteCount() {
		
		// Must equal what write emits: 4 for the count, the marker length prefix plus 8 marker
		// bytes, then per document 1 state byte plus the encoded code and oid, and, with node
		// identification, 1 length byte plus the ordpath bytes.
		int sum = 0;
		//bytecount
		sum += 4;
		//documentslist identifier bytes
		sum += VariableLengthNumber.getByteCount( DOCUMENTS_LIST.length ) + DOCUMENTS_LIST.length;
		
		//IDocument info
		for (PDOMDocument doc : documents.values()) {
			sum += VariableLengthNumber.getByteCount( doc.getDocumentCode() )
						 + VariableLengthNumber.getByteCount( doc.getDocumentOid() );
		}
		//states
		sum += documents.size() * 1;
		
		
		// if node identification 
		if( mContext.isWithNodeIdentification() ){
			 // add documents ordpaths
			for (PDOMDocument doc : documents.values()) {				
				
				// encoded ordpath bytes
				sum += doc.getOrdpath().getEncodedBytes().length ;
				
				// add 1 byte for the length of ordpath used for documents
				sum += 1;
			}		
		}
		
		return sum;
	}


	/*(non-Javadoc)
	 * @see com.briviza.pdom.ds.Writable#notifyFlushed()
	 */
	public void notifyFlushed() {
	}


	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Writable#write(java.nio.ByteBuffer)
	 */
	public void write( ByteBuffer bb ) throws IOException {
		//bytecount
		int byteCount = this.getByteCount();
		long documentListOrdpathStartPos = bb.position();
		bb.putInt( byteCount );
		
		//document code list identifier
		byte[] buf = DOCUMENTS_LIST;
		VariableLengthNumber.write( bb,buf.length );
		bb.put( buf );
		
		//fill datas
		for (PDOMDocument doc : documents.values()) {
			// Field order here must match read: state, code, oid, then the optional ordpath.
			bb.put( (byte) doc.getState().ordinal() );
			VariableLengthNumber.write( bb, doc.getDocumentCode() );
			VariableLengthNumber.write( bb, doc.getDocumentOid() );
			
			if( mContext.isWithNodeIdentification() ){				
			  // write doc ordpath
				byte[] ordpath = doc.getOrdpath().getEncodedBytes();
				// The length is stored in a single byte ahead of the ordpath bytes, matching the
				// single-byte length read back in read.
				bb.put( (byte) ordpath.length );
				bb.put( ordpath );
			}
		}
		
	}

	/**
	 * Update a document data in this list.
	 * @param doc document's data to replace.
	 */
	public void updateDocument(PDOMDocument doc) {
		// An unknown code is ignored. For a known one, the oid index drops the old entry and
		// indexes the new one only if its state is OK.
		PDOMDocument oldDoc = documents.get( doc.getDocumentCode() );
		if (oldDoc != null) {
			documents.put( doc.getDocumentCode(), doc );		
			
			if (oldDoc.getState() == PDOMDocument.State.OK) {
				this.oidToDocuments.remove( oldDoc.getDocumentOid() );
			}
			if( doc.getState() == PDOMDocument.State.OK){
			  this.oidToDocuments.put( doc.getDocumentOid(), doc );
			}			
		}
	}

	
	/* (non-Javadoc)
	 * @see com.briviza.pdom.ds.Writable#setHasChanged()
	 */
	@Override
	public void setHasChanged() {
	}

	/**
	 * set the context manager
	 * @param contextManager context manager
	 */
	void setContext(ContextManager contextManager) {
		// Replaces the context whose isWithNodeIdentification decides the layout in read, write
		// and getByteCount.
		this.mContext = contextManager;
	}

}
