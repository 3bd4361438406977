package de.norrivia.util.data;

import de.norrivia.client.NorriviaCOALA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.Vector;

public class FileAccess {

  //--------------------------------------------------------------------------
  // Konstanten:
  //--------------------------------------------------------------------------
  public final static String m_LINESEP = System.getProperty("line.separator");
	public final static String m_FILESEP = System.getProperty("file.separator");

  //--------------------------------------------------------------------------
  // Konstruktoren:
  //--------------------------------------------------------------------------
  /**
   * Erstellt eine neue FileAccess Instanz
   */
  public FileAccess(){
  	// initClassLogger swallows failures, so classLogger can still be null here and clone then
  	// throws NullPointerException.
  	if(classLogger==null){
  		initClassLogger();
		}
  	de.norrivia.util.logging.CoalaLogger logger =
	(de.norrivia.util.logging.CoalaLogger)classLogger.clone();
	}

  //--------------------------------------------------------------------------
  // Methoden:
  //--------------------------------------------------------------------------

  /**
   * Lege Directory an
   *
   * @param fileName    Name des Verzeichnisses
   *
   */
  public static void makeDir(String fileName)
   throws Exception{

   	 File myFile = new File(fileName);
   	 // mkdirs also creates missing parents. An existing path, even a plain file, is left as it is.
   	 if(new Boolean(myFile.exists()).equals(Boolean.FALSE)){
   	 	myFile.mkdirs();
   	 }
  }

  /**
   * Liest eine Datei und schreibt Inhalt in einen String 
   *
   * @param fileName    Dateiname
   *
   * @return    Inhalt der Datei als String
   */
  public static String readFileToString(String fileName)
   throws Exception{
	// An empty name returns "" and a missing file throws FileNotFoundException. Each byte becomes
	// one char, so only single-byte text is read unchanged.
	String strFile = "";
   	 // read file 
   	 try
   	 {
   	 	if(!fileName.equalsIgnoreCase("")){
			File myFile = new File( fileName);
			if(new Boolean(myFile.exists()).equals(Boolean.FALSE)){
			throw new FileNotFoundException();
			}
			java.io.BufferedInputStream myBis = 
						new java.io.BufferedInputStream(
									new java.io.FileInputStream(
										myFile.getAbsolutePath()));
			while(myBis.available()>0){
			strFile += String.valueOf((char)myBis.read());
			}
			myBis.close();
   	 	}	
  	 
    	return strFile;		
   	 }
	 catch (Exception e)
	  {
	  throw e;
	  }
 }

	private static de.norrivia.util.logging.CoalaLogger classLogger = null;
	static java.lang.Class coalaLoggerClass,fileAccessClass;
	
	/**
	 * Unlike RequestHandler, this catches Throwable and does not rethrow, so callers go on with a
	 * null logger.
	 */
	private static void initClassLogger()
	{
		try {
		if (classLogger == null)
		{
			de.norrivia.util.logging.CoalaLogManager logManager = de.norrivia.util.logging.CoalaLogManager.getLogManager();
			java.lang.Class loggerClass = coalaLoggerClass;
			if (loggerClass == null)
			{
				try	{
					loggerClass = java.lang.Class.forName("de.norrivia.util.logging.CoalaLogger");
				}
				catch (java.lang.ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				coalaLoggerClass = loggerClass;
			}
			String name = loggerClass.getName();
			java.lang.Class ownerClass = fileAccessClass;
			if (ownerClass == null)
			{
				try	{
					ownerClass = java.lang.Class.forName("de.norrivia.util.data.FileAccess");
				}
				catch (java.lang.ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				fileAccessClass = ownerClass;
			}
			classLogger = ((de.norrivia.util.logging.CoalaLogger)(logManager.getClassLogger(name,ownerClass.getName()) ) );
		}
		return;
		} catch (Throwable e) 
		{
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
		}
	}

  /**
   * Liest eine Datei in der eingestellten Kodierung und schreibt Inhalt in einen String 
   *
   * @param fileName    Dateiname
   *
   * @return    Inhalt der Datei als String
   */
	public static String readFileToString2(String fileName)
	   throws Exception{
		   
		String  SFUNC ="readFileToString2";
		if(classLogger==null){
			initClassLogger();
		}
		final de.norrivia.util.logging.CoalaLogger logger =
		(de.norrivia.util.logging.CoalaLogger)classLogger.clone();
		logger.setFunctionToBeLogged(SFUNC);
		if (NorriviaCOALA.m_DEBUG_ON)
			logger.entering();
	   
	   	String line = null;
		StringBuffer strBuf = new StringBuffer("");
		try	{
			// This compares references, so an empty name that is not the interned literal still
			// goes on to open a file.
			if(fileName != ""){
				File file = new File(fileName);
				if (NorriviaCOALA.m_DEBUG_ON)
				    logger.finest("open InputStream for file:"+fileName);
	     
	     	java.io.InputStream is = file.toURL().openStream();
	     	
	     	de.norrivia.client.NorriviaCOALA coala = new de.norrivia.client.NorriviaCOALA();
	     	 
			// Decoded with the configured encoding; readFileToVector uses the platform default
			// instead.
			String encoding = coala.getEncoding();
			java.io.InputStreamReader isr = new java.io.InputStreamReader(is,encoding);           	
 	     	java.io.BufferedReader reader = new java.io.BufferedReader(isr);
 	     	
			if (NorriviaCOALA.m_DEBUG_ON)
			    logger.finest("got InputStream...");
    	    
    	  	// wiederholt pruefen, bis der Reader bereit ist
        	for(int versuchsZaehler=0;
        		versuchsZaehler<100000;
        		versuchsZaehler++){
   			if(reader.ready() || file.length() == 0){
        		versuchsZaehler = 100001; 
        	    for(line = reader.readLine(); line != null; 
        		   						line = reader.readLine()){
	 	        	// Lines are joined with no separators.
	 	        	strBuf.append(line);
   		     	}
   	    		reader.close();
   			}
   			if(versuchsZaehler == 99999){
   		        throw new Exception("Einlesen von "+ fileName
   		                               +" nicht möglich.");
   			}
			}

				is.close();        

				}
				if (NorriviaCOALA.m_DEBUG_ON)
				    logger.finest("file read:"+fileName);
				
				if (NorriviaCOALA.m_DEBUG_ON)
					logger.exiting();
				
				return strBuf.toString();
				
    } catch (Exception e) {
    	e.printStackTrace();
	    throw e;
   	 }
  }
  
  /**
   * Liest eine Datei und schreibt jede Zeile als Element in einen Vektor 
   *
   * @param fileName    Dateiname
   *
   * @return    Inhalt der Datei zeilenweise als Vektor
   */
  public static Vector readFileToVector(String fileName)
   throws Exception{

   	String line = null;
   	// read file 
   	Vector listed = new Vector();
   	try
   	 {
   	 // An empty name gives an empty vector. A missing file makes openStream throw
   	 // FileNotFoundException, which getIniValue turns into its default value.
   	 if(!fileName.equalsIgnoreCase("")){
   	     File file = new File(fileName);
   	     
	     	java.io.InputStream is = file.toURL().openStream();
			java.io.BufferedReader reader = 
				new java.io.BufferedReader( 
					new java.io.InputStreamReader(is));
    	    
    	  // wiederholt pruefen, bis der Reader bereit ist
		 for(int versuchsZaehler=0;versuchsZaehler<100000;versuchsZaehler++){
   			if(reader.ready() || file.length() == 0){
        		versuchsZaehler = 100001; 
        		for(line = reader.readLine(); line != null; 
                                        line = reader.readLine()){
					listed.addElement(line);
					}
   		    	reader.close();
   			}
   			if(versuchsZaehler == 99999){
   		        throw new Exception("Einlesen von "+ fileName
   		                               +" nicht möglich.");
   			}
	   }
				is.close();        
				
	    return listed;
		}
		else
	    return listed;

    }
   	 catch (Exception e)
	  {
	  throw e;
	  }
  }

  /**
   * Schreibt Vektor Inhalte zeilenweise in eine Datei
   *
   * @param fileName    FileName
   * @param vector      Vektor Objekt
   *
   */
  public static void writeVectorToFile(String fileName, Vector vector)
  throws Exception{
	try
	 {
	 	// Overwrites any existing file and writes in the platform default charset.
	 	FileWriter out = new FileWriter(fileName);
	 	int anzahl = vector.size();
	 	for(int i=0;i<anzahl;i++)
	 	{
		 // Every element, the last one too, gets a line separator. A null element is written as
		 // "null".
		 out.write(""+vector.get(i)+m_LINESEP);
		}
		out.close();
	 }
	 catch (Exception e)
	 {
	 	throw e;
	 }
  }

  /**
   * Schreibt String in eine Datei
   *
   * @param fileName    FileName
   * @param string 		String
   *
   */
  public static void writeStringToFile(String fileName, String string)
  throws Exception{
	try
	 {
	 	FileWriter out = new FileWriter(fileName);
		out.write(string);
		out.close();
	 }
	 catch (Exception e)
	 {
	 	throw e;
	 }
  }

  /**
   * Schreibt String in eine Datei
   *
   * @param fileName    FileName
   * @param string 		String
   *
   */
  public static void writeStringToFile2(String fileName, String string)
  throws Exception{
	try
	 {
	 	// Deleted and recreated so the new content fully replaces the old. The platform default
	 	// charset is used.
	 	File file = new File(fileName);
		if(file.exists()){
			file.delete();
		}
		file.createNewFile();
		java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
		java.io.OutputStreamWriter osw = new java.io.OutputStreamWriter(fos);
		osw.write(string);
		osw.flush();
		osw.close();
	 }
	 catch (Exception e)
	 {
	 	throw e;
	 }
  }
//###########################################################################################################
	public static void copyFile(String src, String destPfad, String DestName)throws java.io.IOException {
		
		java.io.FileInputStream is = null;
		java.io.FileOutputStream os = null;
		
		try	{
			File file = new File(src);
			File destDir = new File(destPfad);		
			// Creates the target directory and its parents before the output file is opened.
			destDir.mkdirs();
			is = new java.io.FileInputStream(file);
			os = new java.io.FileOutputStream(destPfad + m_FILESEP + DestName);
			
			byte[] buf = new byte[4096];
			int read;
			while ((read = is.read(buf)) != -1)			{
			os.write(buf, 0, read);
			os.flush();
			}
			System.out.println("file "+src + " copied successfully to: " + destPfad + m_FILESEP + DestName);
	
		} catch (Exception ex)
		{
				System.out.println("copy file, exception occured: " + ex.getMessage());
				// The cause is only printed; callers get a fixed message.
				throw new java.io.IOException("unable to copy file");
			}finally	{
				try	
				{
					// If opening failed, is or os can be null; the resulting NullPointerException
					// is ignored here.
					is.close();
				}catch (Exception e){/* ignore */}
				try{
					os.close();
	
				}catch(Exception e2){/* ignore*/}
			}
		}
	//################################################################
	/**
	  * get value from iniFile by key and section Key 
		* if Section Key + Key not exist  return defaultValue
	  * same for iniFile not exist
		* exception if the file does not start with a section entry
		* @param section key
		* @param key
		* @param defaultValue
		* @param iniFile filename of iniFile 
	  */
		public static String getIniValue(String section, String key, String defaultValue, String iniFile) throws Exception
		{
			// Section and key are matched case-insensitively after trimming. The loop does not
			// stop at a match, so the last matching entry wins. For "[a]" followed by "x = 1", the
			// call ("a","x",d,file) returns "1". A key with an empty value, an empty file or a
			// missing file all give defaultValue.
			String rc = defaultValue;
			try
			{
				Vector iniVector = readFileToVector(iniFile);
				if ( iniVector.isEmpty() ) rc = defaultValue;
				
				int anz = iniVector.size();
				String sectV = "";
				String keyV = "";
				String valueV = "";
				String inhV = "";
				
				int indexIst = -1;
				
				for ( int i = 0; i < anz; i++)
				{
					keyV = "";
					valueV = "";
					inhV = iniVector.get(i).toString().trim();
					
					if ( inhV.startsWith("[" ) )
					{
						sectV = iniVector.get(i).toString().trim();
					} else {
						// The first line must be a section header. A blank first line also fails,
						// because it does not start with "[".
						if (i == 0) throw new Exception("fehlerhafter Aufbau der iniDatei " + iniFile);
						
						indexIst = inhV.indexOf("=");
						if ( indexIst == -1)
						{
							keyV = inhV.trim();
							valueV = "";
						} else {
							keyV = inhV.substring(0,indexIst).trim();
							valueV = inhV.substring(indexIst + 1).trim();
						}
						
						if (sectV.equalsIgnoreCase( "[" + section + "]") )
						{
							if ( keyV.equalsIgnoreCase( key ) )
							//match
							{
								if ( valueV.equals("") )
								// key but no value
								{
									rc = defaultValue;
								} else {
									rc = valueV;
								}
							}
						}
					}
				}
				return rc;
			} catch (FileNotFoundException e)
			{
				return defaultValue;
			} catch (Exception e)
			{
				throw e;
			}
		}
		//###############################################
		/**
		  *set value in iniFile by key and section Key 
		* if Section Key + Key not exist  set the new key value entry
		* exist key in section then existing entry will be overwritten 
		* exception if file not exist or does not start with a section entry
		* @param section key
		* @param key
		* @param value for key
		* @param iniFile filename of iniFile 
		  */
		  	public static void setIniValue(String section, String key, String value, String iniFile) throws Exception
			{
				boolean sectionGefunden = false;
				boolean keyValueExistieren = false;
				// Every matching key in the section is rewritten as key=value using the caller's
				// spelling of key. A missing file propagates FileNotFoundException, while an empty
				// file receives the new section.
				int indexOfRightSection = -1;
				
				try
				{
					Vector iniVector = readFileToVector(iniFile);
					if ( !iniVector.isEmpty() )
					{
						
						int anz = iniVector.size();
						String sectV = "";
						String keyV = "";
						String valueV = "";
						String inhV = "";
						
						int indexIst = -1;
						
						for (int i = 0; i < anz; i++ )
						{
							keyV = "";
							valueV = "";
							inhV = iniVector.get(i).toString().trim();
							if ( inhV.startsWith("[") )
							{
								sectV = iniVector.get(i).toString().trim();
								if (sectV.equalsIgnoreCase( "[" + section + "]") )
								{
									sectionGefunden = true;
									// Overwritten for each matching header, so a new key goes
									// after the last header with that section name.
									indexOfRightSection = i;
								}
							} else {
								if (i == 0) throw new Exception("fehlerhafter Aufbau der iniDatei " + iniFile);
								
								if ( sectV.equalsIgnoreCase( "[" + section + "]") )
								//match section
								{
									indexIst = inhV.indexOf("=");
									if ( indexIst == -1 )
									{
										keyV = inhV.trim();
									} else {
										keyV = inhV.substring(0,indexIst).trim();
									}
									
									if ( keyV.equalsIgnoreCase( key ) )
									// key match
									{
										iniVector.setElementAt(key+"="+value, i ); 
										//change value
										keyValueExistieren = true;
										
									}
								}
							}
						}
						
					} else {
						iniVector.addElement("[" + section + "]");
						iniVector.addElement(key + "=" + value);
						keyValueExistieren = true;
					}
					
					if ( !keyValueExistieren )
					{
						if (sectionGefunden)
						{
							iniVector.insertElementAt(key + "=" + value, indexOfRightSection + 1);
							//insert directly after the section header
							keyValueExistieren = true;
						} else {
							iniVector.addElement("[" + section + "]");
							iniVector.addElement(key + "=" + value);
							keyValueExistieren = true;
						}
					}
					// Rewrites the whole file with platform line separators.
					writeVectorToFile(iniFile, iniVector);
				} catch (Exception e)
				{
					throw e;
				}
			}
}
