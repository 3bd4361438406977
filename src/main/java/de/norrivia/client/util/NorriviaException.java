package de.norrivia.client.util;

/**
 * Ausnahme der Norrivia-Klassen. Neben der Meldung traegt sie eine Fehlernummer (z.B. "08001001")
 * und einen Hinweistext fuer den Anwender; beide sind "", wenn sie nicht angegeben wurden.
 */
public class NorriviaException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** Fehlernummer, "" ohne Angabe */
	private String fehlerNr = "";

	/** Hinweistext fuer den Anwender, "" ohne Angabe */
	private String info = "";

	public NorriviaException(String msg) {
		super(msg);
	}

	public NorriviaException(String msg, String fehlerNr) {
		super(msg);
		this.fehlerNr = fehlerNr;
	}

	public NorriviaException(String msg, String fehlerNr, String info) {
		super(msg);
		this.fehlerNr = fehlerNr;
		this.info = info;
	}

	public String getFehlerNr() {
		return fehlerNr;
	}

	public String getInfo() {
		return info;
	}
}
