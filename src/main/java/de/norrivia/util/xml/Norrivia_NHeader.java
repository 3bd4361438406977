package de.norrivia.util.xml;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.intern.Norrivia_XMLStruktur;

import org.w3c.dom.Document;

/**
 *
 * Klasse, die einen Nutzdatenheader (N-Header) darstellt. Basisinformation über den Nutzdatenheader:<br>
 * <ul><li>Die Version wird beim Parsen aus dem Attribut version übernommen, Standard ist 10.</li>
 *     <li>Das Element Zusatz, welches leer sein würde,wird nie übertragen.</li>
 * </ul>
 */

public class Norrivia_NHeader implements NorriviaI_Header
{
  /** Version vom Nutzdatenheader
  */
  private String version = "10";  //aktuelle Versionsnummer von NORRIVIA NutzdatenHeader

  /** Nutzdatenticket (Element NutzdatenTicket)
  */
  private String nutzdatenticket = "";

  /** Empfänger (Inhalt des Elements Empfaenger)
  */
  private String empfaenger = "";

  /** Empfänger-ID (Attribut id des Elements Empfaenger)
  */
  private String empfaengerid = "";

  /** String - <u>Tag Version:</u> Produktname<br>
  */
  private String produktname = "";

  /** String - <u>Tag Version:</u> Produktversion<br>
  */
  private String produktversion = "";

  /** Datenlieferant<br>
   *
  */
  private String datenlieferant = "";

  /** <u>Return Code des Nutzdatenheaders</u>
   *
  */
   private Norrivia_ReturnCode rc = null;

  /** Zusatzinformationen (Elemente Info im Element Zusatz)
   *
  */
   private java.util.Vector info = null;

  /** SigUser, wird unverändert übernommen.
  */
   private String sigUser = "";



   /**
   * Konstruktor, erstellt das aktuelle Objekt ...
   */
   public Norrivia_NHeader()
   {
   }


   /**
   * Konstruktor, geparst wird anschließend gleich mit
   * @param nhXML XML String
   */
   public Norrivia_NHeader(String nhXML)  throws NorriviaException
   {
      // Parses immediately. Throws NorriviaException when the string holds no NutzdatenHeader
      // element.
      setNHeader(nhXML);
   }
  //************************************* Norrivia ***********************************************************


   /**
    * get version vom N-Header
    * @return version, String
    */
	public String getVersion()
	{
	  // Most getters return "" in place of null, so toXML and the IsEmpty checks can call
	  // equalsIgnoreCase without null checks. setVersion can store null from the attribute lookup.
	  return version!=null?version:"";
	}

   /**
    * get Datenlieferanten vom N-Header
    * @return Datenlieferant, String
    */
	public String getDatenlieferant()
	{
	  // Unlike most getters, this one returns the field as stored, with no null substitute;
	  // getProduktname and getProduktversion behave the same way.
	  return datenlieferant;
	}

   /**
    * get Empfänger vom N-Header
    * @return empfaenger, String
    */

	public String getEmpfaenger()
	{
	  return  empfaenger!=null?empfaenger:"";
	}

   /**
    * get Empfänger-ID vom N-Header
    * @return empfaengerid, String
    */

	public String getEmpfaengerid()
	{
	  return empfaengerid!=null?empfaengerid:"";
	}

   /**
    * get Nutzdaten Header - Ticket
    * @return nutzdatenticket, String
    */

	public String getNutzdatenticket()
	{
	  return nutzdatenticket!=null?nutzdatenticket:"";
	}

   /**
    * get ReturnCode vom N-Header - Norrivia_ReturnCode
    * @return rc als ReturnCode
    */
	public Norrivia_ReturnCode getRc()
	{
	  // When no return code is set, each call returns a new empty Norrivia_ReturnCode, so changes
	  // made to it are not kept.
	  return rc!=null?rc:new Norrivia_ReturnCode();
	}

   /**
    * get Zusatzinformation mit Info dazu - Norrivia_NHeader
    * @return info ,Vector
    */

	public java.util.Vector getInfo()
	{
	  // Same rule as getRc: an unset list yields a new empty Vector on each call, and adding to it
	  // has no effect on the header.
	  return info!=null?info:new java.util.Vector();
	}

   /**
    * get Produktname vom ProduktName im N-Header
    * @return produktname, String
    */
	public String getProduktname()
	{
		return produktname; 
	}

   /**
    * get Produktversion vom ProduktVersion im N-Header
    * @return produktversion, String
    */
	public String getProduktversion()
	{
		return produktversion;
	}

   /**
    * get SigUser vom N-Header
    * @return sigUser , String
    */
	public String getSigUser()
	{
		return sigUser!=null?sigUser:"";
	}

   /**
    * set Datenlieferant vom N-Header
    * @param datenlieferant , String
    */
	public void setDatenlieferant(String datenlieferant)
	{
		// The setters pass values through entityToString and toXML passes them through toEntity,
		// so a parse followed by serialisation goes through that pair.
		this.datenlieferant =NorriviaXMLWorker.entityToString(datenlieferant);
	}

   /**
    * set Empfänger vom N-Header
    * @param empfaenger , String
    */
	public void setEmpfaenger(String empfaenger)
	{
		this.empfaenger =NorriviaXMLWorker.entityToString(empfaenger);
	}

   /**
    * set Empfängerid vom N-Header
    * @param empfaengerid , String
    */
	public void setEmpfaengerid(String empfaengerid)
	{
		this.empfaengerid =NorriviaXMLWorker.entityToString(empfaengerid);
	}

   /**
    * set Return Code vom N-Header
    * @param rc , Norrivia_ReturnCode
    */
	public void setRc(Norrivia_ReturnCode rc)
	{
		this.rc =rc;
	}

   /**
    * set Nutzdaten Header - Ticket vom N-Header
    * @param nutzdatenticket , String
    */
	public void setNutzdatenticket(String nutzdatenticket)
	{
		this.nutzdatenticket =NorriviaXMLWorker.entityToString(nutzdatenticket);
	}

   /**
    * set Zusatzinformationen vom N-Header
    * @param info , java.util.Vector
    */
	public void setInfo(java.util.Vector info)
	{
                // Builds a new Vector, so the caller's list is not kept. Every element must be a
                // String, or the cast fails; a null argument throws NullPointerException.
                this.info =new java.util.Vector();
                this.info.setSize(info.size());
                for (int j=0;j<info.size();j++)
                {
                   this.info.setElementAt(NorriviaXMLWorker.entityToString((String)info.get(j)),j);
                }
	}

   /**
    * set SigUser vom N-Header
    * @param sigUser , String
    */
	public void setSigUser(String sigUser)
	{
		// Stored without entity conversion, and toXML writes it back unescaped.
		this.sigUser =sigUser;
	}
	
   /**
    * set Produktname vom N-Header
    * @param produktname , String
    */
	public void setProduktname(String produktname)
	{
		this.produktname=NorriviaXMLWorker.entityToString(produktname);
	}
	
   /**
    * set Produktversion vom N-Header
    * @param produktversion , String
    */
	public void setProduktversion(String produktversion)
	{
		this.produktversion=NorriviaXMLWorker.entityToString(produktversion);
	}
   //************************************* Ende von Norrivia ***********************************************************

   /**
    * prüft ob empfaenger leer ist
    * @return true wenn leer, false wenn nicht leer
    */
	private boolean empfaengerIsEmpty()
	{
	   // equalsIgnoreCase("") is only an emptiness test here; case plays no part.
	   if (getEmpfaenger().equalsIgnoreCase("")) return true;
	   return false;
	}

	/**
    * prüft ob empfaengerid leer ist
    * @return true wenn leer, false wenn nicht leer
    */
	private boolean empfaengeridIsEmpty()
	{
	   if (getEmpfaengerid().equalsIgnoreCase("")) return true;
	   return false;
	}


   /**
    * setzt gleich den gesaminten NHeader, wirft gleichzeitig Parserexceptions ...
    * @param nhXML, String
    */
   public void setNHeader(String nhXML) throws NorriviaException
   {
      // Only the first NutzdatenHeader (index 0) is used. If it is missing, the error code
      // 07001001 is raised.
      String NutzdatenHeader = NorriviaXMLWorker.tag2tag(nhXML,"NutzdatenHeader",0);
      if (NutzdatenHeader.equalsIgnoreCase(""))
      {
         throw new NorriviaException("XML-Struktur fehlerhaft: NutzdatenHeader fehlt.","07001001");
      }
      // parsed die Daten vom String in ein Document.
      Document domNHeader = NorriviaXMLWorker.XMLStringToDOM(NutzdatenHeader);
      Norrivia_XMLStruktur.setHeaderMembersEle("NutzdatenTicket",domNHeader,this);      
      Norrivia_XMLStruktur.setHeaderMembersEle("Empfaenger",domNHeader,this);
      // gleich mal Attribute abholen
      if (((!empfaenger.equalsIgnoreCase("")) && (empfaenger !=null)))
      {
         // The id attribute is read only when Empfaenger has content; otherwise empfaengerid keeps
         // its previous value.
         setEmpfaengerid(Norrivia_XMLStruktur.getValueOfSimpleAttributes("id","Empfaenger",domNHeader));
      }
      //was besonderes
      if (NutzdatenHeader.indexOf("<SigUser>")!=-1)
      {
         // Detected by the literal "<SigUser>", so a SigUser start tag that carries attributes is
         // not found. The content is taken from the raw string, not from the DOM.
         setSigUser(NorriviaXMLWorker.tag2tagBetween(NutzdatenHeader,"SigUser"));
      }
      Norrivia_XMLStruktur.setHeaderMembersEle("ProduktName",domNHeader,this);
      Norrivia_XMLStruktur.setHeaderMembersEle("ProduktVersion",domNHeader,this);
      Norrivia_XMLStruktur.setHeaderMembersEle("DatenLieferant",domNHeader,this, "setDatenlieferant");
      //Version des Headers:
      setVersion(Norrivia_XMLStruktur.getValueOfSimpleAttributes("version", "NutzdatenHeader",domNHeader));

      // The return code is parsed from the header string, not from the DOM.
      setRc(new Norrivia_ReturnCode(NutzdatenHeader));
      //Zusatzinformationen
      setInfo(Norrivia_XMLStruktur.getListOfElementValues("Info",domNHeader));
  }

   /**
    * setzt Version vom N-Header
    * @param aVersion, String
    */
	public void setVersion(String aVersion)
	{
	  this.version = aVersion;
	}

   /**
    * setzt Nutzdaten-Header als ein XML String-Worker-Ergebnis um->XML
    * @return XML as String
    */
	public String toXML()
	{
	  StringBuffer xml = new StringBuffer("");
	  // kopf
	  xml.append("<NutzdatenHeader version=\"");
	  // Written without toEntity, unlike every other text value here.
	  xml.append(getVersion());
	  xml.append("\">");

	  // member
	  xml.append("<NutzdatenTicket>");
	  //nutzdatenticket: Annahme: erstmal eine feste String-Val=1
          if (getNutzdatenticket().equalsIgnoreCase(""))
            xml.append("1");
          else
          {
           xml.append(NorriviaXMLWorker.toEntity(getNutzdatenticket()));
          }
	  xml.append("</NutzdatenTicket>");
          //wenn einer der Werte nicht leer ist, ausgeben
          if ((!empfaengeridIsEmpty()) || (!empfaengerIsEmpty()))
          {
	      // Written when either the id or the content is set, so id="" or empty content can
	      // appear.
	      xml.append("<Empfaenger id=\"");
              xml.append(NorriviaXMLWorker.toEntity(getEmpfaengerid()));
	      xml.append("\">");
              xml.append(NorriviaXMLWorker.toEntity(getEmpfaenger()));
	      xml.append("</Empfaenger>");
          }
          // prüfen ob sigUser  gesetzt
          if (!getSigUser().equalsIgnoreCase(""))
          {
              xml.append("<SigUser>");
              // Appended raw, matching the unconverted value stored by setSigUser.
              xml.append(sigUser);
              xml.append("</SigUser>");
          }

	  // Hersteller, ProduktName, ProduktVersion and DatenLieferant are always written, even when
	  // empty.
	  xml.append("<Hersteller>");
	  xml.append("<ProduktName>");
          xml.append(NorriviaXMLWorker.toEntity(getProduktname()));
	  xml.append("</ProduktName>");
	  xml.append("<ProduktVersion>");
          xml.append(NorriviaXMLWorker.toEntity(getProduktversion()));
	  xml.append("</ProduktVersion>");
	  xml.append("</Hersteller>");

	  xml.append("<DatenLieferant>");
          xml.append(NorriviaXMLWorker.toEntity(getDatenlieferant()));
	  xml.append("</DatenLieferant>");
	  //wurde schon in der Methode erzeugt
          if (getRc()!=null)
            if (!(getRc().toXML().equalsIgnoreCase("")))
                  xml.append(getRc().toXML());

	  //Zusatzinformationen einfügen
	  if (getInfo()!=null)
          {
            // Zusatz is emitted only with at least one Info, so an empty Zusatz never appears.
            if ((!getInfo().isEmpty()))
	    {
	      xml.append("<Zusatz>");
              for (int i=0; i<getInfo().size();i++)
              {
                 xml.append("<Info>");
                 xml.append(NorriviaXMLWorker.toEntity((String) getInfo().get(i)));
	         xml.append("</Info>");
              }

	      xml.append("</Zusatz>");
            }
          }
          // tail
	  xml.append("</NutzdatenHeader>");

	  return xml.toString();
	}

}
