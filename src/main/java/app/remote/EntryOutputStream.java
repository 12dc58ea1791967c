package app.remote;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Maintains the state needed to write a stream of data to an output stream,
 * i.e., the destination stream, and provide state data such as the number of
 * total bytes written to the stream and the CRC.
 * <p>
 * At any one time, the stream is associated with a specific archive entry.
 * This must be set explicitly before writing the data associated with the
 * entry. When this is done, it is possible to obtain the total number of bytes
 * written to the stream since this time.
 * <p>
 * If the declared length of the content associated with the entry is specified,
 * then the stream refuses to write more than that number of bytes. If more are
 * attempted, an exception is thrown. 
 */

class EntryOutputStream extends OutputStream {
	private OutputStream out;
	private CRC32        crc;
	/**
	 * Null when the compression level is 0, in which case entries are written uncompressed.
	 */
	private Deflater     deflater;
	private boolean      deflating;
	private long         entryBytes;
	/**
	 * -1 means no limit. endEntry resets it to -1.
	 */
	private long         declaredLength;
	/**
	 * Counts every byte sent to out across all entries, including varints, booleans and compressed
	 * output. setTotalBytes lets a caller rebase it.
	 */
	private long         totalBytes;
	/**
	 * Scratch space shared by varint encoding and deflater output, so only one
	 * thread may use the stream at a time.
	 */
	private byte[]       buffer;
	
	/**
	 * Constructs a stream
	 * 
	 * @param out Output stream where data needs to be written.
	 * @param cmLevel Compression level (0 = no compression, otherwise the deflater level).
	 */
	
	public EntryOutputStream(OutputStream out,int cmLevel) {
		
		this.out=out;
		
		this.declaredLength=-1L;
		this.totalBytes=0;
		
		this.crc=new CRC32();

		if (cmLevel==0)
			this.deflater=null;
		else
			this.deflater=new Deflater(cmLevel);
		
		this.deflating=false;
		
		this.buffer=new byte[1024];
	}
	
	public void writeInt(int i)
		throws IOException{
		
		int count=VarIntWriter.writeInt(buffer,0,i);
		out.write(buffer,0,count);
		
		this.totalBytes+=count;
	}
	
	public long getTotalBytes() {
		
		return totalBytes;
	}
	
	public void setTotalBytes(long totalBytes) {
		
		this.totalBytes=totalBytes;
	}
	
	public void writeBoolean(boolean b)
		throws IOException{

		if (b) {
			out.write(1);
		} else {
			out.write(0);
		}
		
		this.totalBytes++;
	}
	
    public void writeString(String s)
    	throws IOException{

    	if (s==null) {
    		
	    	// Zero length
	    	
    		writeInt(0);
    	} else {
    		// Strings are a varint length followed by UTF-8 bytes. Null and empty both encode as
    		// length 0.
    		byte[] bytes=s.getBytes("UTF-8");
    		
    		writeInt(bytes.length);
    		
    		if (bytes.length>0) {
    			out.write(bytes,0,bytes.length);
    			this.totalBytes+=bytes.length;
    		}
    	}
    }
    
	public void writeLong(long l)
		throws IOException{
		
		int count=VarIntWriter.writeLong(buffer,0,l);
		out.write(buffer,0,count);
		
		this.totalBytes+=count;
	}
	
	/**
	 * Returns the CRC associated with the current entry
	 */
	
	public long getCrc() {
		
		return crc.getValue();
	}
	
	/**
	 * Begins the writing of an archive entry
	 * 
	 * @param declaredLength Length of the data, or -1 to allow an indefinite number of
	 * bytes to be appended to the entry.
	 */
	
	public void begin(long declaredLength) {
		
		// The entry counter and CRC restart for each entry, and the deflater is reset so no state
		// carries over from the previous entry.
		this.entryBytes=0;
		this.declaredLength=declaredLength;
		
		this.crc.reset();

		if (deflater!=null) {
			this.deflating=true;
			this.deflater.reset();
		}
	}
	
	/**
	 * Returns the number of bytes so far written into the entry.
	 */
	
	public long getEntryBytes() {
		
		return entryBytes;
	}
	
	/**
	 * Ends the writing of the entry
	 * 
	 * @throws IOException
	 */
	
	public void endEntry() 
		throws IOException{
		
		// Clear the declared length
		
		declaredLength=-1L;
		
		// Flush the data in the deflater
		
		if (deflating) {
			// finish() makes the deflater emit its remaining compressed data. Skipping it would
			// cut off the tail of the entry.
			deflater.finish();
			drainDeflater();
			deflating=false;
		}
	}
	
	@Override
	public void write(int i) 
		throws IOException{
		
		// Not through buffer: the deflater writes its output there while reading this byte.
		this.write(new byte[] {(byte)i},0,1);
	}
	
	/**
	 * Drains the deflater
	 */
	
	private long drainDeflater()
		throws IOException{

		long bytes=0;
		int count=deflater.deflate(buffer,0,buffer.length);
		
		while (count>0) {
			
			out.write(buffer,0,count);
			
			this.totalBytes+=count;
			bytes+=count;

			count=deflater.deflate(buffer,0,buffer.length);
		}
		
		return bytes;
	}

	/**
	 * Writes a block of data to the stream, and updates the stream fields to
	 * reflect the space.
	 */

	@Override
	public void write(byte[] bytes,int offset,int length)
		throws IOException {
		
		if (length==0)
			return;
		
		// If a maximum number of byte has been set, ensure it is not exceeded.
		
		if (declaredLength!=-1 && entryBytes+length>declaredLength) {
			// For example, with a declared length of 100 and 90 bytes already written, a 20-byte
			// write is refused whole and none of it reaches the stream.
			throw new IOException("Attempt to write past the declared length for archive entry - declared length is: "+declaredLength);
		}
		
		// Update the CRC with the data
		
		crc.update(bytes,offset,length);
		
		// Send the data to the output stream, and update the entry length summary
		// information.
		
		if (deflating) {
			
			// The CRC above is taken over the uncompressed bytes, before they reach the deflater.
			deflater.setInput(bytes,offset,length);
			drainDeflater();
			
			// The entry counts content bytes, as the declared length does; drainDeflater has
			// already counted the compressed bytes in totalBytes.
			this.entryBytes+=length;
		} else {
			out.write(bytes,offset,length);
			
			this.entryBytes+=length;
			this.totalBytes+=length;
		}
	}
	
	/**
	 * Closes the underlying stream.
	 * 
	 * @throws IOException If any internal operation caused an exception.
	 */
	
	@Override
	public void close() 
		throws IOException{
		
		// Does not finish a pending deflate, so endEntry must be called first.
		out.close();
	}
}
