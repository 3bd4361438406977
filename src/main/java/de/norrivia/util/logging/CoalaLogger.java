package de.norrivia.util.logging;

import de.norrivia.util.intern.CoalaExceptionHandler;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * CoalaLogger is a helper class for simplify a standard logging approach. 
 */
public class CoalaLogger extends Logger implements Cloneable, java.beans.PropertyChangeListener {
	
	private static final String UNKNOWN_METHOD = "unknown function, check Logger calls";
	protected String sClass = "unknown Class, check Logger calls";
	protected String sFunc  = UNKNOWN_METHOD;
	/**
	 * Set by the first constructor call; while true every further constructor call throws, so new
	 * instances come from clone() until resetClassInitialized() clears it.
	 */
	private static boolean classInitialized = false;
	private String cloneName = null;
	private boolean isClone = false; 
	
	static Class norriviaClass;
	static Class managerClass;
	
	/**
	 * Constructor of CoalaLogger. It may be called only once, further instances 
	 * have to be created as clones.
	 *  Note: Use this "standard" Constructor for CoalaLogger
	 */
	CoalaLogger( String name, String resourceBundleName ) throws UnsupportedOperationException {
		super(name, resourceBundleName);
		String funcName = "#Constructor CoalaLogger";
		// The check runs after super(), so a rejected call has already built a Logger before the
		// exception is thrown.
		if ( classInitialized ) {
			throw new UnsupportedOperationException(
					CoalaExceptionHandler.constructClassInfos( getClass().getName(), funcName) +
					"Warning: No use of Constructor allowed. Use clones only. Recommended Usage:\r\n" +
					"Get a clone of CoalaLogger for each Class via the \"CoalaLogManager.getLogManager( String, String )\"-Method " +
					"and a clone of this \"ClassLogger\" for each Method via the \"CoalaLogger.clone()\"-Method"					
			);
		} else {
			classInitialized = true;
		}
	}

	/**
	 * private constructor for a cloned instance 
	 */
	private CoalaLogger (String name, String resourceBundleName, boolean isClone ) {
		// Bypasses the classInitialized guard, which is what lets clone() create any number of
		// instances.
		super(name, resourceBundleName);
		setClone(isClone);
	}
		
	/**
	 * sets Level to FINE and processes the initial start message "entering ...".
	 */
	public void entering() {
		super.logp(Level.FINE, this.sClass, this.sFunc, "entering...");
	}

	/**
	 * sets Level to FINEST and processes the initial start message "entering ...".
	 * @see java.util.logging.Level Level
	 */
	public void enteringFinest() {
		super.logp(Level.FINEST, this.sClass, this.sFunc, "entering...");
	}

	/**
	 * sets Level to FINE and processes the terminating message "exiting". 
	 */
	public void exiting() {
		super.logp(Level.FINE, this.sClass, this.sFunc, "exiting...");
	}

	/**
	 * sets Level to FINEST and  processes the terminating message "exiting".
	 * @see java.util.logging.Level Level 
	 */
	public void exitingFinest() {
		super.logp(Level.FINEST, this.sClass, this.sFunc, "exiting...");
	}

	/**
	 * @see java.util.logging.Level Level 
	 */	
	public void finest( String msg ) {
		logp(Level.FINEST, this.sClass, this.sFunc, msg );	
	}
	
	/**
	 * @see java.util.logging.Level Level 
	 */	
	public void fine( String msg ) {
		logp(Level.FINE, this.sClass, this.sFunc, msg );	
	}

	/**
	 * @see java.util.logging.Level Level 
	 */	
	public void finer( String msg ) {
		logp(Level.FINER, this.sClass, this.sFunc, msg );	
	}	
	
	/**
	 * sets Level to Level.SEVERE
	 * @see java.util.logging.Level Level.SEVERE 
	 */
	public void severe( String msg ) {
		logp(Level.SEVERE, this.sClass, this.sFunc, msg );	
	} 

	/**
	 * sets Level to Level.INFO
	 * @see java.util.logging.Level Level.INFO 
	 */
	public void info( String msg ) {
		logp(Level.INFO, this.sClass, this.sFunc, msg );	
	}
	
	/**
	 * sets Level to Level.WARNING
	 * @see java.util.logging.Level Level.WARNING 
	 */
	public void warning( String msg ) {
		logp(Level.WARNING, this.sClass, this.sFunc, msg );	
	} 

	/**
	 * Use that method for LogRecord construction without consideration of which method to be logged. 
	 * 
	 * As a default getLogRecord( Level, String ) sets function to be logged to "unknown function, check Logger calls"
	 */
	public LogRecord getLogRecord(Level level, String msg) {
		// Replaces a null class name in this logger itself, so later records from it show the
		// placeholder too.
		if (this.sClass == null) {
			this.sClass = "unknown Class, check Logger calls";
		}
		return getLogRecord(level, msg, UNKNOWN_METHOD);
	}	

	/**
	 * Creates a LogRecord for the class to be logged and the given method name.
	 */
	public LogRecord getLogRecord(Level level, String msg, String funcName) {
		LogRecord logRecord = new LogRecord(level, msg);
		logRecord.setSourceClassName(this.sClass);
		logRecord.setSourceMethodName(funcName);
		return logRecord;
	}	

	/**
	 * Creates a LogRecord for the given class and method name.
	 */
	public static LogRecord getLogRecord( Level level, String sClass, String funcName, String msg  ) {
		LogRecord logRecord = new LogRecord(level, msg);
		logRecord.setSourceClassName( sClass );
		logRecord.setSourceMethodName( funcName );
		return logRecord;
	}	
	
	public String getClassToBeLogged() {
		return sClass;
	}
	
	void setClassToBeLogged( String className ) {
		this.sClass = className;
	}
	
	public String getFunctionToBeLogged() {
		return sFunc;
	}
	
	public void setFunctionToBeLogged( String newFunc ) {
		final String funcName = "setFunctionToBeLogged";
		sFunc = newFunc;
		// The new function name is stored either way; a non-clone only gets a warning on standard
		// output.
		if( ! isClone() ) {
			System.out.println(
					CoalaExceptionHandler.constructClassInfos( getClass().getName(), funcName ) +
					"WARNING: Method allowed on clones only. Recommended Usage:\r\n" +
					"Get a instance of CoalaLogger for each Class via the \"CoalaLogManager.getLogManager( String, String)\"-Method\r\n" +
					"and a clone of this \"ClassLogger\" for each Method" +
					" via the \"CoalaLogger.clone()\"-Method\r\n" +
					"Check call of function \"" + this.sFunc + "\" in Class \"" + this.sClass + "\"\r\n"
					);
		}
	}
	
	public void throwing( Throwable e ) {
		super.throwing( this.sClass, this.sFunc, e );
	}	
		
	/**
	 * Clones current CoalaLogger.
	 * 
	 * A "standard" usage would be: 
	 * Create CoalaLogger per Class via a preconfigured CoalaLogManager and 
	 * after that clone it for further method logging.<br>
	 * Clones will automatically get all Handlers of current CoalaLogger.  
	 * @return The clone.
	 */
	public synchronized Object clone() {
		// A pending cloneName applies to one clone only and is cleared here, so the next clone
		// falls back to the logger name. The synchronized method keeps this read-and-clear from
		// interleaving with another clone() call.
		String nameOfClone = this.getName();     
		if( cloneName != null) {
			nameOfClone = new String( cloneName );
		}		
		cloneName = null;
		// Built with the clone flag already set, so the setFunctionToBeLogged call below prints no
		// warning.
		CoalaLogger clone = new CoalaLogger(nameOfClone, this.getResourceBundleName(), true);
		
		// The clone gets the same Handler instances, so closing or reconfiguring one affects this
		// logger as well.
		Handler[] handlers = getHandlers();
		if ( handlers != null ) {
			for( int i = 0; i<handlers.length; i++ ) {
				clone.addHandler(handlers[i]);
			}
		}
		clone.setClassToBeLogged( this.getClassToBeLogged() );
		clone.setFunctionToBeLogged( this.getFunctionToBeLogged() );
		clone.setParent(this.getParent());
		clone.setFilter(this.getFilter());
		clone.setLevel(this.getLevel());
		clone.setUseParentHandlers( this.getUseParentHandlers());
		
		return clone;
	}
	
	/**
	 * returns a clone that is not marked as clone <br>
	 * Clones will automatically get all Handlers of current CoalaLogger.  
	 * @return The unmarked clone.
	 */
	CoalaLogger cloneInternal() {
		CoalaLogger clone = (CoalaLogger) this.clone(); 
		// Cleared only after clone() has copied everything, so any later setFunctionToBeLogged on
		// this instance prints the warning.
		clone.setClone( false);
		return clone;
	}

	String getCloneName() {
		return cloneName;
	}
	
	void setCloneName( String cloneName ) {
		this.cloneName = cloneName;
	}
	
	private boolean isClone() {
		return isClone;
	}
	
	private void setClone( boolean isClone ) {
		this.isClone = isClone;
	}

	static void resetClassInitialized() {
		CoalaLogger.classInitialized = false;
	}
	
	/**
	 * Only the function name goes back to the placeholder; the class name is kept.
	 */
	void reset() {
		this.sFunc  = UNKNOWN_METHOD;
	}
	
	public SysConsoleHandler getSysConsoleHandler() {
	SysConsoleHandler ret = null;		
	Handler[] handlers = getHandlers();
		if ( handlers != null ) {
			for( int i = 0, n = handlers.length; i<n; i++ ) {
				Handler currentHandler = handlers[ i ];
				if ( currentHandler instanceof SysConsoleHandler ) {
					ret = (SysConsoleHandler) currentHandler;
					// Stops at the first SysConsoleHandler found; any others are ignored.
					i=n;
				}
			}
			return ret;	 
		} else {
			return ret;
		}
	}
	
	/**
	 * Forwards output stream changes of NorriviaCOALA to the current SysConsoleHandler and 
	 * replaces the current SysConsoleHandler on handler changes of CoalaLogManager.
	 * @see de.norrivia.util.logging.SysConsoleHandler, de.norrivia.util.logging.CoalaLogManager and de.norrivia.client.NorriviaCOALA
     * 
     */
	public void propertyChange(java.beans.PropertyChangeEvent evt) {

		// The Class objects are cached on first use. The cache is not synchronized, so a race only
		// repeats the lookup. If the class is missing, every event fails here, not just events
		// from that class.
		Class norriviaClassRef = norriviaClass;
		if (norriviaClassRef == null) {
			try {
				norriviaClassRef = Class
					.forName("de.norrivia.client.NorriviaCOALA");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			norriviaClass = norriviaClassRef;
		}
		// The event source must be the class name as a String; an event whose source is the object
		// itself never matches.
		if (norriviaClassRef.getName().equals(evt.getSource())
				&& (SysConsoleHandler.OUTPUTSTREAM_PROPERTY.equals(evt.getPropertyName()) || SysConsoleHandler.RESET_OUTPUTSTREAM_PROPERTY
						.equals(evt.getPropertyName()))) {
			try {
				SysConsoleHandler sysConsoleHandler = getSysConsoleHandler();
				if (sysConsoleHandler != null) {
					sysConsoleHandler.propertyChange(evt);
				}
			} catch (Exception e) {
				CoalaExceptionHandler handler = new CoalaExceptionHandler();
				handler.setLastException(e);
			}

		}
		Class managerClassRef = managerClass;
		if (managerClassRef == null) {
			try {
				managerClassRef = Class
						.forName("de.norrivia.util.logging.CoalaLogManager");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			managerClass = managerClassRef;
		}
		if (managerClassRef.getName().equals(evt.getSource())
				&& SysConsoleHandler.HANDLER_PROPERTY.equals(evt.getPropertyName())) {
			SysConsoleHandler oldHandler = getSysConsoleHandler();
			// The cast comes before the removal, so a new value of the wrong type throws and
			// leaves the old handler attached.
			SysConsoleHandler newHandler = (SysConsoleHandler) evt.getNewValue();
			if (oldHandler != null)
				removeHandler(oldHandler);
			addHandler(newHandler);
		}
	}	
}
