package de.norrivia.util.xml;

/**
 * Benutzer (Element User im SigUser) mit Id, Vorname und Name.
 */
public class Norrivia_User
{
	private String id = "";
	private String vorname = "";
	private String name = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setVorname(String vorname) {
		this.vorname = vorname;
	}

	public void setName(String name) {
		this.name = name;
	}
}
