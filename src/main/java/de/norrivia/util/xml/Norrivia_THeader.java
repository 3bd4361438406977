package de.norrivia.util.xml;

import de.norrivia.client.NorriviaCOALAAlg;
import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import org.w3c.dom.Document;

/**
 *
 *<br>
 * Klasse, die einen TransferHeader darstellt. Basisinformationen über den Transferheader: <br>
 * <ul><li>Die Standardversion des TransferHeaders ist 8, beim Parsen wird sie aus dem Attribut version übernommen.</li>
 *     <li>Das Element Zusatz, welches leer sein würde,wird nie übertragen.</li>
 * </ul>
 */

public class Norrivia_THeader implements NorriviaI_Header
{
  /** Version vom Transferheader
  */
  private String version = "8";  //aktuelle Versionsnummer von NORRIVIA TransferHeader

  /** Verfahren (Element Verfahren)
  */
  private String verfahren = "";

  /** Datenart (Element DatenArt)
  */
  private String datenart = "";

  /** Vorgang (Element Vorgang)
  */
  private String vorgang = "";

  /** Identifikation des Transfers (Element TransferTicket)
  */
  private String transferticket = "";

  /** Testmerker, ohne Wert wird "0" ausgegeben
  */
  private String testmerker = "";

  /** Hersteller-ID (Element HerstellerID)
  */
  private String herstellerid = "";

  /** Datenlieferant (Element DatenLieferant)
  */
  private String datenlieferant = "";

  /** Eingangsdatum (Element EingangsDatum)
  */
  private String eingangsdatum = "";

  /** Verschlüsselung der Nutzdaten, ohne Wert wird "none" ausgegeben
  */
  private String verschluesselung = "";

  /** Kompression der Nutzdaten, ohne Wert wird "none" ausgegeben
  */
  private String komprimierung = "";

  /** Datengröße, ohne Wert wird "1" ausgegeben
  */
  private String datengroesse = "";

  /** <u>Transportschlüssel</u><br>
  */
  private String transportschluessel = "";

  /** Return Code | THeader
   *
  */
   private Norrivia_ReturnCode rc = null;

  /** Version des Clients
  */
  private String versionclient = NorriviaCOALAAlg.getM_COALAVERSION();

  /** SigUser, wird unverändert übernommen.
  */
   private String sigUser = "";

  /** Zusatz, wird unverändert übernommen.
  */
   private String zusatz;



   /**
   * Konstruktor, erstellt das aktuelle Objekt ...
   */
   public Norrivia_THeader()
   {
   }

   /**
   * Konstruktor, geparst wird anschließend gleich mit
   * @param thXML XML String
   */
   public Norrivia_THeader(String thXML)  throws NorriviaException
   {
      //parse it
      setTHeader(thXML);
   }

   /**
    * get version vom NORRIVIA-T-Header
    * @return version, String
    */
	public String getVersion()
	{
	  // Getters return "" in place of null, so toXML and the IsEmpty checks can compare without
	  // null checks.
	  return version!=null?version:"";
	}

   /**
    * setzt Version vom NORRIVIA-T-Header
    * @param aVersion, String
    */
	public void setVersion(String aVersion)
        {
		// May store null when the version attribute is absent from the lookup; getVersion then
		// returns "".
		this.version = aVersion;
	}

  //************************************** Norrivia **************************************************************************

   /**
    * get Version vom TransferHeader-Client
    * @return versionclient, String
    */
	public String getVersionclient()
	{
		return versionclient!=null?versionclient:"";
	}

   /**
    * get Datenart vom TransferHeader
    * @return datenart, String
    */
	public String getDatenart()
	{
		return datenart!=null?datenart:"";
	}


   /**
    * get Datengroesse vom TransferHeader
    * @return datengroesse, String
    */
	public String getDatengroesse()
	{
		return datengroesse!=null?datengroesse:"";
	}

    /**
    * get Datenlieferant vom TransferHeader
    * @return datenlieferant, String
    */
	public String getDatenlieferant()
	{
	  return datenlieferant!=null?datenlieferant:"";
	}

   /**
    * get Eingangsdatum vom TransferHeader
    * @return eingangsdatum, String
    */
	public String getEingangsdatum()
	{
		return eingangsdatum!=null?eingangsdatum:"";
	}

   /**
    * get Herstellerid vom TransferHeader
    * @return herstellerid, String
    */
	public String getHerstellerid()
	{
		return herstellerid!=null?herstellerid:"";
	}

   /**
    * get Komprimierung vom TransferHeader
    * @return  komprimierung, String
    */
	public String getKompression()
	{
		return komprimierung!=null?komprimierung:"";
	}

   /**
    * get Testmerker vom TransferHeader
    * @return testmerker, String
    */
	public String getTestmerker()
	{
		return testmerker!=null?testmerker:"";
	}

   /**
    * get Transferticket vom TransferHeader
    * @return transferticket, String
    */
	public String getTransferticket()
	{
		return transferticket!=null?transferticket:"";
	}

   /**
    * get Transportschluessel vom TransferHeader
    * @return transportschluessel, String
    */
	public String getTransportschluessel()
	{
      return transportschluessel!=null?transportschluessel:"";
	}

   /**
    * get Verfahren vom TransferHeader
    * @return verfahren, String
    */
	public String getVerfahren()
	{
		return verfahren!=null?verfahren:"";
	}


   /**
    * get Verschluesselung vom TransferHeader
    * @return verschluesselung, String
    */
	public String getVerschluesselung()
	{
      return verschluesselung!=null?verschluesselung:"";
	}

   /**
    * get Vorgang vom TransferHeader
    * @return vorgang, String
    */
	public String getVorgang()
	{
     return vorgang!=null?vorgang:"";
	}

   /**
    * get ReturnCode vom TransferHeader
    * @return rc, Norrivia_ReturnCode
    */
	public Norrivia_ReturnCode getRc()
	{
	  // When no return code is set, each call returns a new empty Norrivia_ReturnCode, and changes
	  // to it are not kept.
	  return rc!=null?rc:new Norrivia_ReturnCode();
	}


   /**
    * get SigUser vom TransferHeader
    * @return sigUser, String
    */
	public String getSigUser()
	{
	  return sigUser!=null?sigUser:"";
	}

   /**
    * get Zusatz vom TransferHeader
    * @return zusatz, String
    */
	public String getZusatz()
	{
	  // zusatz is the only field that starts as null; this getter maps it to "".
	  return zusatz!=null?zusatz:"";
	}

   /**
    * set Datenart vom TransferHeader
    * @param datenart, String
    */
	public void setDatenart(String datenart)
	{
		// The setters pass values through entityToString and toXML passes them through toEntity.
		// Transportschluessel, SigUser and Zusatz skip both.
		this.datenart =NorriviaXMLWorker.entityToString(datenart);
	}


   /**
    * set Datengroesse vom TransferHeader
    * @param datengroesse, String
    */
	public void setDatengroesse(String datengroesse)
	{
		this.datengroesse =NorriviaXMLWorker.entityToString(datengroesse);
	}

   /**
    * set Datenlieferant vom TransferHeader
    * @param datenlieferant, String
    */
	public void setDatenlieferant(String datenlieferant)
	{
		this.datenlieferant =NorriviaXMLWorker.entityToString(datenlieferant);
	}

   /**
    * set Eingangsdatum vom TransferHeader
    * @param eingangsdatum, String
    */
	public void setEingangsdatum(String eingangsdatum)
	{
		this.eingangsdatum =NorriviaXMLWorker.entityToString(eingangsdatum);
	}

   /**
    * set HErstellerID vom TransferHeader
    * @param herstellerid, String
    */
	public void setHerstellerid(String herstellerid)
	{
		this.herstellerid =NorriviaXMLWorker.entityToString(herstellerid);
	}

   /**
    * set Kompression vom TransferHeader
    * @param komprimierung, String
    */
	public void setKompression(String komprimierung)
	{
		this.komprimierung =NorriviaXMLWorker.entityToString(komprimierung);
	}

   /**
    * set ReturnCode vom TransferHeader
    * @param rc, Norrivia_ReturnCode
    */
	public void setRc(Norrivia_ReturnCode rc)
	{
		this.rc =rc;
	}


   /**
    * set Testmerker vom TransferHeader
    * @param testmerker, String
    */
	public void setTestmerker(String testmerker)
	{
		this.testmerker =NorriviaXMLWorker.entityToString(testmerker);
	}

   /**
    * set Transferticket vom TransferHeader
    * @param transferticket, String
    */
	public void setTransferticket(String transferticket)
	{
		this.transferticket =NorriviaXMLWorker.entityToString(transferticket);
	}

   /**
    * set Transportschluessel vom TransferHeader
    * @param  transportschluessel, String
    */
	public void setTransportschluessel(String transportschluessel)
	{
		//wird unverändert übernommen
		this.transportschluessel =transportschluessel;
	}


   /**
    * set Verfahren des TransferHeader
    * @param  verfahren, String
    */
	public void setVerfahren(String verfahren)
	{
		this.verfahren =NorriviaXMLWorker.entityToString(verfahren);
	}


   /**
    * set Verschluesselung des TransferHeader
    * @param verschluesselung, String
    */
	public void setVerschluesselung(String verschluesselung)
	{
		this.verschluesselung =NorriviaXMLWorker.entityToString(verschluesselung);
	}

   /**
    * set Versionclient vom TransferHeader
    * @param versionclient, String
    */
	public void setVersionclient(String versionclient)
	{
		this.versionclient =NorriviaXMLWorker.entityToString(versionclient);
	}

   /**
    * set Vorgang vom TransferHeader
    * @param vorgang, String
    */
	public void setVorgang(String vorgang)
	{
		this.vorgang =NorriviaXMLWorker.entityToString(vorgang);
	}


   /**
    * set SigUser vom TransferHeader
    * @param sigUser, String
    */
	public void setSigUser(String sigUser)
	{
		// Stored without entity conversion and written back unescaped.
		this.sigUser =sigUser;
	}

   /**
    * set Zusatz vom TransferHeader
    * @param zusatz, String
    */
	public void setZusatz(String zusatz)
	{
		//wird unverändert übernommen
		this.zusatz =zusatz;
	}


   /**
    * pruefe Verschluesselung des TransferHeader
    * @return true wenn verschluesselung leer, false wenn nicht leer
    */
	private boolean verschluesselungIsEmpty()
        {
	   // These emptiness tests decide whether toXML emits the Datei block.
	   if (getVerschluesselung().equalsIgnoreCase("")) return true;
	   return false;
	}

   /**
    * pruefe Komprimierung des TransferHeader
    * @return true wenn komprimierung leer, false wenn nicht leer
    */
	private boolean kompressionIsEmpty()
        {
	   if (getKompression().equalsIgnoreCase("")) return true;
	   return false;
	}

   /**
    * pruefe Datengroesse des TransferHeader
    * @return true wenn datengroesse leer, false wenn nicht leer
    */
	private boolean datengroesseIsEmpty()
        {
	   if (getDatengroesse().equalsIgnoreCase("")) return true;
	   return false;
	}

   /**
    * pruefe Transportschluessel des TransferHeader
    * @return true wenn transportschluessel leer, false wenn nicht leer
    */
	private boolean transportschluesselIsEmpty()
        {
	   if (getTransportschluessel().equalsIgnoreCase("")) return true;
	   return false;
	}

   /**
    * setzt gleich den gesaminten THeader, wirft gleichzeitig Parserexceptions ...
    * @param thXML, String
    */
   public void setTHeader(String thXML) throws NorriviaException
   {
      //TransferHeader herausloesen
      String TransferHeader = NorriviaXMLWorker.tag2tag(thXML,"TransferHeader",0);
      // Only the first TransferHeader (index 0) is used. If it is missing, the error code 08001001
      // is raised.
      if (TransferHeader.equalsIgnoreCase(""))
      {
         throw new NorriviaException("XML-Struktur fehlerhaft: TransferHeader fehlt.","08001001");
      }
      // parsed die Daten vom String in ein Document.
      Document domTHeader=NorriviaXMLWorker.XMLStringToDOM(TransferHeader);
      //Verfahrenskennung auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("Verfahren",domTHeader,this);
      //Datenart auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("DatenArt",domTHeader,this);
      //Vorgang auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("Vorgang",domTHeader,this);
      //Transferticket auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("TransferTicket",domTHeader,this);
      //Testmerker auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("Testmerker",domTHeader,this);
      //HerstellerID auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("HerstellerID",domTHeader,this);
      //DatenLieferant auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("DatenLieferant",domTHeader,this);
      //EingangsDatum auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("EingangsDatum",domTHeader,this);
      //Verschlüsselung auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("Verschluesselung",domTHeader,this);
      //Komprimierung auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("Kompression",domTHeader,this);
      //DatenGroesse auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("DatenGroesse",domTHeader,this);
      //TransportSchluessel auslesen
      Norrivia_XMLStruktur.setHeaderMembersEle("TransportSchluessel",domTHeader,this);
      //Ist irgendwo ein SigUser
      if (TransferHeader.indexOf("<SigUser>")!=-1)
      {
         // Detected by the literal "<SigUser>" and taken as raw inner text, not from the DOM.
         setSigUser(NorriviaXMLWorker.tag2tagBetween(TransferHeader,"SigUser"));
      }
      //Version des Headers:
      setVersion(Norrivia_XMLStruktur.getValueOfSimpleAttributes("version", "TransferHeader",domTHeader));
      // The return code is parsed from the header string, not from the DOM.
      setRc(new Norrivia_ReturnCode(TransferHeader));
      //VersionClient
      Norrivia_XMLStruktur.setHeaderMembersEle("VersionClient",domTHeader,this);
      //Ist irgendwo ein Zusatz
      if (TransferHeader.indexOf("<Zusatz>")!=-1)
      {
         // Taken as raw inner text, so any nested elements inside Zusatz are kept and written back
         // verbatim by toXML.
         setZusatz(NorriviaXMLWorker.tag2tagBetween(TransferHeader,"Zusatz"));
      }
  }



   /**
    * setzt Transfer-Header als ein XML String-Ergebnis um -> XML
    * @return XML as String, was erzeigt wird
    */
   public String toXML()
   {
      StringBuffer xml = new StringBuffer("");
      // kopf
      xml.append("<TransferHeader version=\"");
      // The order of the appends below fixes the element order of the output, so moving a block
      // reorders the document.
      xml.append(NorriviaXMLWorker.toEntity(getVersion()));
      xml.append("\">");
      //member
      //Verfahren
      xml.append("<Verfahren>");
      // Verfahren, DatenArt and Vorgang are always written, even when empty.
      xml.append(NorriviaXMLWorker.toEntity(getVerfahren()));
      xml.append("</Verfahren>");
      //Datenart
      xml.append("<DatenArt>");
      //hole aus setter
      xml.append(NorriviaXMLWorker.toEntity(getDatenart()));
      xml.append("</DatenArt>");
      //Vorgang
      xml.append("<Vorgang>");
      xml.append(NorriviaXMLWorker.toEntity(getVorgang()));
      xml.append("</Vorgang>");
      //TransferTicket nur wenn gesetzt
      if (!(getTransferticket().equalsIgnoreCase("")))
      {
          // TransferTicket is omitted entirely when empty.
          xml.append("<TransferTicket>");
          xml.append(NorriviaXMLWorker.toEntity(getTransferticket()));
          xml.append("</TransferTicket>");
      }
      // Testmerker is always written, and an empty value becomes "0".
      if (getTestmerker().equalsIgnoreCase("")) {
          xml.append("<Testmerker>");
          xml.append("0"); //kann 0 oder 1 sein
          xml.append("</Testmerker>");
      }
      else {
          if (getTestmerker()!="0") {
             xml.append("<Testmerker>");
             xml.append(NorriviaXMLWorker.toEntity(getTestmerker())); //kann 0 oder 1 sein
             xml.append("</Testmerker>");
          }
          else {
             xml.append("<Testmerker>");
             xml.append("0"); //kann 0 oder 1 sein
             xml.append("</Testmerker>");
          }
      }
      //SigUser
      if (!getSigUser().equalsIgnoreCase(""))
      {
          xml.append("<SigUser>");
          // Appended raw, matching the unconverted value stored by setSigUser.
          xml.append(getSigUser());
          xml.append("</SigUser>");
      }

      // HerstellerID and DatenLieferant are always written, even when empty.
      xml.append("<HerstellerID>");
      xml.append(NorriviaXMLWorker.toEntity(getHerstellerid()));
      xml.append("</HerstellerID>");
      xml.append("<DatenLieferant>");
      xml.append(NorriviaXMLWorker.toEntity(getDatenlieferant()));
      xml.append("</DatenLieferant>");

      //EingangsDatum nur wenn gesetzt
      if (!(getEingangsdatum().equalsIgnoreCase("")))
      {
          // EingangsDatum is omitted entirely when empty.
          xml.append("<EingangsDatum>");
          xml.append(NorriviaXMLWorker.toEntity(getEingangsdatum()));
          xml.append("</EingangsDatum>");
      }

      //Datei, nur wenn eines der Dateifelder gesetzt ist
      if (!verschluesselungIsEmpty() || !kompressionIsEmpty() || !datengroesseIsEmpty() || !transportschluesselIsEmpty())
      {
          // Once any one of the four file fields is set, all four child elements are written and
          // the empty ones get defaults. For example, with only komprimierung "GZIP" set, the
          // output holds Verschluesselung "none", Kompression "GZIP", DatenGroesse "1" and an
          // empty TransportSchluessel.
          xml.append("<Datei>");
          xml.append("<Verschluesselung>");
          if (getVerschluesselung().equalsIgnoreCase(""))
                xml.append("none");
          else
              xml.append(NorriviaXMLWorker.toEntity(getVerschluesselung()));
          xml.append("</Verschluesselung>");
          xml.append("<Kompression>");
          if (getKompression().equalsIgnoreCase(""))
              xml.append("none");
          else
              xml.append(NorriviaXMLWorker.toEntity(getKompression()));
          xml.append("</Kompression>");
          xml.append("<DatenGroesse>");
          if (getDatengroesse().equalsIgnoreCase(""))
              xml.append("1");
          else
              xml.append(NorriviaXMLWorker.toEntity(getDatengroesse()));
           xml.append("</DatenGroesse>");
           xml.append("<TransportSchluessel>");
           // Written without toEntity, matching the unconverted value stored by
           // setTransportschluessel.
           xml.append(getTransportschluessel());
           xml.append("</TransportSchluessel>");
           xml.append("</Datei>");
      }
      //wurde schon in der Methode erzeugt
      if (getRc()!=null)
        if (!(getRc().toXML().equalsIgnoreCase("")))
              xml.append(getRc().toXML());


      //Version
      xml.append("<VersionClient>");
      // Always written. Unless parsing or setVersionclient replaced it, the value is the client
      // version taken from NorriviaCOALAAlg when the object was created.
      xml.append(NorriviaXMLWorker.toEntity(getVersionclient()));
      xml.append("</VersionClient>");
      //Zusatz nur wenn gesetzt
      if (getZusatz()!=null)
        if ((!getZusatz().equalsIgnoreCase("")))
           {
             xml.append("<Zusatz>");
             // Appended raw so that nested elements taken over by setTHeader survive the round
             // trip.
             xml.append(getZusatz());
             xml.append("</Zusatz>");
           }
      //ende
      xml.append("</TransferHeader>");
      return xml.toString();
   }


  //************************************** Ende - Norrivia **************************************************************************

}
