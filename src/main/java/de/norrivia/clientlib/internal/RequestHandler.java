/*
 * Sends a request string to one of the configured servlet URLs over HTTP and returns the response
 * body as a string. The executeOperation overloads all lead to the five-argument form. That form
 * reads the procedure name from the request and starts at a random URL from Env. It tries each URL
 * once in ring order, adding the path that getUrlVerfahren chooses. communicateXML does a single
 * exchange: it may set JVM-wide proxy and timeout system properties, writes the request in the
 * NorriviaCOALA encoding and reads the reply line by line. The class logger is built lazily by
 * initClassLogger on the first communicateXML call and is shared through clones.
 */
package de.norrivia.clientlib.internal;

import de.norrivia.client.NorriviaCOALA;

/**
 *
 * Die Klasse RequestHandler stellt eine Verbindung zwischen dem Client und dem Java Server Servlet her.
 * Nutzt den Indetification X-Header als String.
 *
 */

public class RequestHandler {

	/**
	 * Copied once when the class is initialised, so later changes to NorriviaCOALA.m_DEBUG_ON have
	 * no effect here.
	 */
	private static boolean m_DEBUG_ON = NorriviaCOALA.m_DEBUG_ON;
	/**
	 * Shared logger template, null until initClassLogger has succeeded; communicateXML clones it
	 * on every call.
	 */
	private static de.norrivia.util.logging.CoalaLogger classLogger = null;

	/**
	 * Cached Class objects for the logger class and this class, filled on first use so each
	 * Class.forName lookup runs only once.
	 */
	static java.lang.Class coalaLoggerClass,requestHandlerClass;

	/**
	 * Builds classLogger once from the log manager, keyed by the logger class name and this
	 * class's name; later calls return at once. A RuntimeException is printed and rethrown, so
	 * communicateXML fails before any connection is opened.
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
			java.lang.Class ownerClass = requestHandlerClass;
			if (ownerClass == null)
			{
				try	{
					ownerClass = java.lang.Class.forName("de.norrivia.clientlib.internal.RequestHandler");
				}
				catch (java.lang.ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				requestHandlerClass = ownerClass;
			}
			classLogger = ((de.norrivia.util.logging.CoalaLogger)(logManager.getClassLogger(name,ownerClass.getName()) ) );
		}
		return;
		} catch (RuntimeException e)
		{
			System.out.println("Fatal Error: could not get CoalaLogger, NullPointerExceptions will follow. Check Logger.properties and coala.config");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Liefert Ergebnis des Java Servlet Aufrufs
	 */
	public static Object executeOperation(Object params){
    	// Same as the full form with no proxy and no credentials; the empty strings make
    	// communicateXML skip the proxy branch.
    	return executeOperation(params,"","","","");
	}
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Liefert Ergebnis des Java Servlet Aufrufs und setzt Proxy Eigenschaften     *
	 */
	public static Object executeOperation(Object params,String strIPProxi,String strPortProxi){
    	// Empty username and password mean a proxy is set but no Proxy-Authorization header is
    	// sent.
    	return executeOperation(params,strIPProxi,strPortProxi,"","");
	}
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Liefert Ergebnis des Java Servlet Aufrufs und setzt Proxy Eigenschaften     *
	 */
	public static Object executeOperation(Object params,String strIPProxi,String strPortProxi,String username,String password){
		String  SFUNC ="executeOperation"; 
    	// The cast happens before the try, so a non-String params throws ClassCastException
    	// directly instead of the wrapped data-transfer error.
    	final String strPara = (String) params;
		String ergebnis = "Error";
		try {
			de.norrivia.util.xml.Norrivia_THeader th = new de.norrivia.util.xml.Norrivia_THeader((String) params);		
			// die einzelnen urls fuer den Zugriff ab einer zufaelligen Startposition durchlaufen
			String[] urls = de.norrivia.client.Env.getInstance().getUrl();		
			java.util.Random rnd = new java.util.Random();
			// Random start index in 0..length-1; nextInt throws for an empty URL array, and the
			// outer catch wraps that.
			int zufall = rnd.nextInt(urls.length);
			String fehler = "";
			int n=0;
			String verfahren = th.getVerfahren();
			String strUrl = urls[zufall];


	for (n=0; n<urls.length; n++) {
		// The modulo walks the URLs as a ring: with 3 URLs and zufall 2, n = 0, 1, 2 tries indexes
		// 2, 0, 1.
		strUrl = urls[(n+zufall)%urls.length];
		// An unknown procedure name adds no suffix, so the request goes to the bare base URL.
		strUrl = strUrl + getUrlVerfahren(verfahren);

        try{
        	ergebnis = communicateXML(strPara,strUrl,strIPProxi,strPortProxi,username,password);
        	fehler = "";		// wenn eins klappt dann immer raus.
        	break;
        }
        // bei Fehlern die naechste url probieren
        catch(Exception ex){
			// Only the text of the latest failure is kept; earlier errors are overwritten.
			fehler = ex.toString();
		}
	}
	// fehler is non-empty only if every URL failed, because a success clears it and leaves the
	// loop.
	if (!fehler.equalsIgnoreCase(""))
		throw new RuntimeException("Servlet not reachable: "+fehler);
	
		return ergebnis;
		}
		
		catch(Exception e){
			// This also wraps the "Servlet not reachable" exception thrown just above, so callers
			// see both prefixes in the message.
			throw new RuntimeException("Fehler beim Datentransfer: "+e.getMessage());
		}
	}
	////////////////////////////////////////////////////////////////////////////////

	private static String getUrlVerfahren(String verfahren){
		String urlVerfahren = "";
		// Matching ignores case, but the returned path has fixed casing: "norrivialohn" yields
		// "/NorriviaLohn", and any other name yields "".
		if (verfahren.equalsIgnoreCase("NorriviaAnmeldung"))
			urlVerfahren = "/NorriviaAnmeldung";
		else if (verfahren.equalsIgnoreCase("NorriviaLohn"))
			urlVerfahren = "/NorriviaLohn";
		else if (verfahren.equalsIgnoreCase("NorriviaExtern"))
			urlVerfahren = "/NorriviaExtern";
		else if (verfahren.equalsIgnoreCase("NorriviaKontoabfrage"))
			urlVerfahren = "/NorriviaKontoabfrage";						
			
		return urlVerfahren;
	}
	////////////////////////////////////////////////////////////////////////////////

	private static String communicateXML(String str,String strUrl,String strIPProxi,String strPortProxi,String username,String password)
 	 throws Exception {
 	 
		String  SFUNC ="#function"; 		
		initClassLogger();
		// Each call logs through its own clone, so the function name is set on the copy and not on
		// classLogger.
		final de.norrivia.util.logging.CoalaLogger logger = (de.norrivia.util.logging.CoalaLogger)classLogger.clone();		
		logger.setFunctionToBeLogged(SFUNC);
 		// A fresh NorriviaCOALA supplies the timeouts and the encoding for this call.
 		final de.norrivia.client.NorriviaCOALA NorriviaCoala = new NorriviaCOALA();

 	    if (m_DEBUG_ON)
		{
		 	logger.
	               	fine("URL: "+strUrl+"\n"+
	                     "ProxyIp: "+strIPProxi+"\n"+
	                     "ProxyPort: "+strPortProxi+"\n"+
	                     "Username: "+username);
 	       	logger.finest("Timout-Einstellungen: \nConnect: "+NorriviaCoala.getConnectTimeout()+"\n"+
 	       					 "Read: "+NorriviaCoala.getReadTimeout());
		}    	

     	boolean authentIt=false;
 		String encodedAuthentInfo = null;
 
		// A proxy is used only when both host and port are non-empty. The values go into JVM-wide
		// system properties and stay there for every later connection in the process.
		if((!strIPProxi.equalsIgnoreCase(""))
		&& (!strPortProxi.equalsIgnoreCase("")))  {

			java.util.Properties props= System.getProperties();
		 	// Die Proxieieinstellungen benutzen
			props.put("http.proxyHost", strIPProxi);
		 	props.put("http.proxyPort", strPortProxi);

		  	// Credentials are encoded only when both are non-empty; for example, user "a" and
		  	// password "b" become the Base64 form of the bytes of "a:b", sent as Basic proxy
		  	// authentication.
		  	if((!username.equalsIgnoreCase(""))
		  	 &&(!password.equalsIgnoreCase(""))) {

				try {
					java.io.ByteArrayOutputStream by =
							 new java.io.ByteArrayOutputStream();
			 		iaik.utils.Base64OutputStream b64 =
					  		new iaik.utils.Base64OutputStream(by);
			 	 	b64.write((
			  		 username+":"+
			  		 password
			  		 ).getBytes());
			 	 	b64.flush();
			 	 	encodedAuthentInfo = new String(by.toByteArray());
					authentIt = true;
				}
				catch (Exception ex) {
			 		throw new Exception(
				 			"Ihr Passwort, Benutzername "+
				 			"konnte nicht Base64 codiert "+
				 			"werden: "+ex.toString());
		  		}
			}
		}

 		java.net.URL url = null;

 	  	java.net.URLConnection urlConn = null;
 		String anfrage="";
 		String result="Error";

		try {
		  	url = new java.net.URL(strUrl);

		  	anfrage = str + "  ";

			// Apply time out defined by user
		  	java.util.Properties p = System.getProperties();

 	        // setting the connect Timeout so we won't wait forever
 	     p.setProperty("sun.net.client.defaultConnectTimeout",NorriviaCoala.getConnectTimeout());
 	
 	     // settingthe read Timeout so we won't wait forever
 	     if (NorriviaCoala.getReadTimeout()!= null) {
 	    	 p.setProperty("sun.net.client.defaultReadTimeout",NorriviaCoala.getReadTimeout());
 	     }
 	
			urlConn = url.openConnection();
			// the JDK reads the properties above only at its first connection, so set them here too
			urlConn.setConnectTimeout(Integer.parseInt(NorriviaCoala.getConnectTimeout()));
			if (NorriviaCoala.getReadTimeout()!= null) urlConn.setReadTimeout(Integer.parseInt(NorriviaCoala.getReadTimeout()));
  			urlConn.setDoInput(true);
  			// Output must be enabled before getOutputStream is called; writing the body turns an
  			// HTTP request into a POST.
  			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			
			urlConn.setRequestProperty("Content-type","application/x-www-form-urlencoded");

      		if(authentIt)  {
 	      		urlConn.setRequestProperty("Proxy-Authorization","Basic "+ 
  	      		   encodedAuthentInfo);
  		    }
    	  	
			java.io.OutputStream os = null;
 	    	try {
      			// Opening the output stream connects. A failure becomes a "Servlet not reachable"
      			// RuntimeException, which the outer catch rethrows unchanged, so executeOperation
      			// moves on to the next URL.
      			os = urlConn.getOutputStream();
			    if (m_DEBUG_ON)
			    {
			    	logger.
			    	info("## urlConnection ist:   >>>"+
 	     				  urlConn.toString()+"<<<");
			    }
 	     	}

			catch (Exception ex) {
				if (m_DEBUG_ON)
				  	{
					  System.err.println(ex.toString());
 	     	      	  ex.printStackTrace(System.err);
				  }
  		    	  throw new RuntimeException(
  		    	     "Servlet not reachable: "+
  		    	    ex.toString());
  		    }
  		    java.util.Properties p2 = System.getProperties();
		    // Connection Timeout unset
             p2.remove("sun.net.client.defaultConnectTimeout");
  
			// das Anfrage-String an den Servlet-Server senden.
			byte[] sendByte = anfrage.getBytes(
 										NorriviaCoala.getEncoding());
			os.write(sendByte);
 			os.flush();
 			os.close();

  		    java.io.BufferedReader in = null;
		 	// getInputStream sends the request and waits for the reply, bounded by the read
		 	// timeout when one is set.
		 	java.io.InputStream is = urlConn.getInputStream();  
 	    
  			java.io.InputStreamReader isr =
  				new java.io.InputStreamReader(is,
				NorriviaCoala.getEncoding());

			in = new java.io.BufferedReader(isr);
 			String contents = null;
  		    StringBuffer temp = new StringBuffer();
  		    int counter=0;
		    // readLine drops line breaks, so a multi-line reply is joined into one string without
		    // separators.
		    while ((contents = in.readLine()) != null) {
		      counter++;
  		      temp.append(contents);
  		    }
			result = temp.toString();

  		    in.close();
            if (NorriviaCoala.getReadTimeout()!= null) {
         	    java.util.Properties p3 = System.getProperties();
                // reset the timeout to default mode
                p3.remove("sun.net.client.defaultReadTimeout");
            }

			return result;

		} catch (Exception ex) {
			// RuntimeExceptions pass through unchanged; checked ones such as IOException are
			// rewrapped using their toString text.
			if (ex instanceof RuntimeException)
		  		throw (RuntimeException)ex;
		  	  
				if (m_DEBUG_ON)
				  	{
				  	System.err.println("RequestHandler: " +
						      ex.toString());
 	     	      		ex.printStackTrace(System.err);
				  }
			throw new RuntimeException(ex.toString());
		}
	}
}
