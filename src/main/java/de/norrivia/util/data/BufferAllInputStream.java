package de.norrivia.util.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * This stream reads completely an input stream
 * and stores it in an internal buffer.
 */
public class BufferAllInputStream extends FilterInputStream {
  /**
   * Creates an input stream from an other input stream.
   */
  public BufferAllInputStream( InputStream in) throws IOException {
	// Passes null first because the filter's source is only assigned after the input has been read
	// to its end.
	super(null);
	// read all from the input stream, and store all to a buffer  
 	byte[] buf = new byte[2048];
	ByteArrayAccessOutputStream baos = new ByteArrayAccessOutputStream(2048); 
 	int len;
	// read while there are more bytes
	while ((len = in.read(buf)) > 0) {
		baos.write(buf,0,len); 
	}
	// close the underlying stream
	in.close();	
	// use the ByteArrayInputStream as input
	this.in = new ByteArrayAccessInputStream(baos.getByteArray(),0,baos.size()); 
  }
  /**
   * Returns a byte array containing the bytes of the input stream
   */
  public synchronized byte[] toByteArray() {
   // the whole content, also after some of it has been read
   int count = ((ByteArrayAccessInputStream)in).size();
   byte[] newbuf = new byte[count];
   System.arraycopy(((ByteArrayAccessInputStream)in).getByteArray(),0,newbuf,0,count);
   return newbuf;   
  }
}
