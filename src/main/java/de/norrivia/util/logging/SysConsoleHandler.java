package de.norrivia.util.logging;

import de.norrivia.client.NorriviaCOALA;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.OutputStream;
import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;

/** Uses System.out as default stream.
    The output can be redirected to another stream by a property change event from NorriviaCOALA
    (OUTPUTSTREAM_PROPERTY) and reset again (RESET_OUTPUTSTREAM_PROPERTY).
*/

public class SysConsoleHandler extends java.util.logging.ConsoleHandler implements PropertyChangeListener
{
	public static final String OUTPUTSTREAM_PROPERTY="OUTPUTSTREAM_PROPERTY";
	public static final String HANDLER_PROPERTY="HANDLER_PROPERTY";
	public static final String RESET_OUTPUTSTREAM_PROPERTY="RESET_OUTPUTSTREAM_PROPERTY"; 
		
    private boolean headerWritten = false;
    
    private OutputStream redirectedOutputStream = null;
    private java.io.Writer myWriter=null;
    private boolean redirected=false;

  /**
   * Construct a default SysConsoleHandler object. This will be configured
   * entirely from LogManager properties (or their default values).
   * <p>
   */
  public SysConsoleHandler()
  {
    super();
    // ConsoleHandler writes to System.err by default; this switches the base stream to System.out.
    // It calls super so the override below is bypassed, which keeps myWriter null until a redirect
    // arrives.
    super.setOutputStream(System.out);
    setFormatter(new CoalaFormatter());
  }
  
  /**
   * Method: propertyChange
   * <br>Description: property change is placed on off by setting property.
   *                  if property of name OUTPUTSTREAM_PROPERTY is received 
   *                  then should be of type java.io.OutputStream
   */      
 
  static Class norriviaCoalaClass;
  public void propertyChange(PropertyChangeEvent evt) {

		 //get class using name (this way is independent )
					 
		if (norriviaCoalaClass ==null ) {
			 try{
	 	 	 	norriviaCoalaClass = Class.forName("de.norrivia.client.NorriviaCOALA");
			 } catch (ClassNotFoundException e) {
			    // Turned into an Error so propertyChange needs no checked exception. The lookup
			    // result is cached in a static field shared by all instances.
			    throw new NoClassDefFoundError(e.getMessage());
			 }
	 	 } 
	 
		 // Only events whose source is the String holding the fully qualified class name are acted
		 // on. Any other source, including an NorriviaCOALA instance, is ignored.
		 if (norriviaCoalaClass.getName().equals(evt.getSource())) { 
        	
			if (OUTPUTSTREAM_PROPERTY.equals(evt.getPropertyName())) {
                // The new value must be an OutputStream, otherwise this throws ClassCastException.
                OutputStream newOS = (OutputStream)evt.getNewValue();
                // Once this is set, publish routes records to publishInternal instead of the base
                // System.out stream.
                redirected=true;
                setOutputStream(newOS);
            }
        }
        if (norriviaCoalaClass ==null ) {
			 try{
	 	 	 	norriviaCoalaClass = Class.forName("de.norrivia.client.NorriviaCOALA");
			 } catch (ClassNotFoundException e) {
			    throw new NoClassDefFoundError(e.getMessage());
			 }
	 	 } 
	 
		 if (norriviaCoalaClass.getName().equals(evt.getSource())) { 
        	
			if (RESET_OUTPUTSTREAM_PROPERTY.equals(evt.getPropertyName())) {
                OutputStream newOS = (OutputStream)evt.getNewValue();
                redirected=false;
                // Writes the tail, closes the redirected stream and clears myWriter. Because
                // redirected is now false, publish falls back to the base handler's System.out
                // stream.
                flushAndCloseInternal();
            }
        }
    }
    
  public void publish(LogRecord record) {
    /** Depend upon turning debug on and off in NorriviaCOALA rather than toggling the Level of SysConsoleHander.
     *  Having to toggle Logging level not only takes up extra cycles it also changes "states" of the logging.
     *  i.e toggling can reset the level that is specified in the Logging.prp config file
    */
    if (NorriviaCOALA.m_DEBUG_ON) {
		if (!redirected) {
			super.publish(record);
		} else {
        	publishInternal(record);
		}
	}
  }
    
  public boolean isLoggable(LogRecord record) {
    if (redirected) {
        // While redirected with no writer, nothing is loggable. publishInternal depends on this so
        // it never writes to a null myWriter.
        if (myWriter==null) return false;
    }
    return super.isLoggable(record);
  }

  /**
   * Format and publish a <tt>LogRecord</tt>.
   *
   * @param  record  Description of the log event
   */
  public synchronized void publishInternal(LogRecord record) {
    if (!isLoggable(record)) {
      return;
    }
    String msg;
    try {
      msg = getFormatter().format(record);
    } catch (Exception ex) {
      // We don't want to throw an exception here, but we
      // report the exception to any registered ErrorManager.
      reportError(null, ex, ErrorManager.FORMAT_FAILURE);
      return;
    }

    try {
      // The head goes out once per stream. setOutputStream resets headerWritten, so every new
      // stream gets its own head.
      if (!headerWritten) {
	myWriter.write(getFormatter().getHead(this));
	headerWritten = true;
      }
      myWriter.write(msg);
      // Flushed after each record so output reaches the redirected stream at once.
      myWriter.flush();
    } catch (Exception ex) {
      // We don't want to throw an exception here, but we
      // report the exception to any registered ErrorManager.
      reportError(null, ex, ErrorManager.WRITE_FAILURE);
    }
  }

  /**
   * Set the character encoding used by this <tt>Handler</tt>.
   */
  public void setEncoding(String encoding)
		throws SecurityException, java.io.UnsupportedEncodingException {
    super.setEncoding(encoding);
    // Before any redirect, only the base handler's encoding changes.
    if (redirectedOutputStream == null) {
	return;
    }
    // Replace MyWriter so the new encoding get's used
    flush();
    if (encoding==null) {
        myWriter = new java.io.OutputStreamWriter(redirectedOutputStream);
    } else {
        myWriter = new java.io.OutputStreamWriter(redirectedOutputStream, encoding);
    }
  }

  /**
   * Change the output stream.
   * <P>
   * If there is a current output stream then the Formatter's tail string
   * is written and the stream is flushed and closed.
   * Then the output stream is replaced with the new output stream.
   *
   * @param  out         New output stream.  May not be null.
   */
  protected synchronized void setOutputStream(OutputStream out)
							throws SecurityException {
    if (out == null) {
      throw new NullPointerException();
    }
    // The previous stream gets its tail and is closed before the new one takes over.
    flushAndCloseInternal();
    redirectedOutputStream = out;
    headerWritten = false;
    String encoding=getEncoding();
    if (encoding==null) {
        myWriter = new java.io.OutputStreamWriter(redirectedOutputStream);
    } else {
        try {
            myWriter = new java.io.OutputStreamWriter(redirectedOutputStream, encoding);
        } catch (java.io.UnsupportedEncodingException ex) {
            // This shouldn't happen.  The setEncoding method should have
            // validated that the encoding is OK.
            throw new Error("Unexpected exception " + ex);
        }
    }
  }

  
  /** Close all the streams 
   */
  private synchronized void flushAndCloseInternal()
                        throws SecurityException {
    if (myWriter != null) {
      try {
        // Flush any pending output and close the stream.
        if (!headerWritten) {
	      // A stream that never received a record still gets its head before the tail, so head and
	      // tail always appear as a pair.
	      myWriter.write(getFormatter().getHead(this));
	      headerWritten = true;
	    }
	    myWriter.write(getFormatter().getTail(this));
        myWriter.flush();
        myWriter.close();
      } catch (Exception ex) {
		// We don't want to throw an exception here, but we
		// report the exception to any registered ErrorManager.
		reportError(null, ex, ErrorManager.CLOSE_FAILURE);
      }
      // Cleared even when closing failed, so a broken writer is not reused and isLoggable then
      // rejects records.
      myWriter = null;
      redirectedOutputStream = null;
    }
  }

  /**
   * Flush any buffered messages.
   */
  public synchronized void flush() {
    if (redirected) {
	if (myWriter != null) {
	  try {
	    myWriter.flush();
	  } catch (Exception ex) {
	    // We don't want to throw an exception here, but we
	    // report the exception to any registered ErrorManager.
	    reportError(null, ex, ErrorManager.FLUSH_FAILURE);
	  }
	}
      }
      super.flush();
  }

   /**
    * Close the currently redirected stream.
    */
   public void close() {
       if (redirected) flushAndCloseInternal();
       // ConsoleHandler.close only flushes, so System.out itself stays open.
       super.close();
   }

}
