package de.norrivia.util.data;

/**
 * Zerlegt einen String wie java.util.StringTokenizer, liefert aber auch die leeren Teile zwischen
 * zwei Trennzeichen und nach einem letzten Trennzeichen: "a=&b=" mit "=&" ergibt "a", "", "b", "".
 * Ein leerer String hat keine Teile.
 */
public class PropertyStringTokenizer
{
	private String str;
	private String delimiters;

	/** Beginn des naechsten Teils; groesser als die Laenge, wenn keiner mehr folgt */
	private int position = 0;

	public PropertyStringTokenizer(String str, String delimiters) {
		this.str = str;
		this.delimiters = delimiters;
		if (str.length() == 0) position = 1;
	}

	public boolean hasMoreTokens() {
		return position <= str.length();
	}

	public String nextToken() {
		if (!hasMoreTokens()) throw new java.util.NoSuchElementException();
		int ende = position;
		while (ende < str.length() && delimiters.indexOf(str.charAt(ende)) == -1) ende++;
		String token = str.substring(position, ende);
		position = ende + 1;
		return token;
	}

	/**
	 * Anzahl der Teile, die nextToken noch liefert.
	 */
	public int countTokens() {
		if (!hasMoreTokens()) return 0;
		int anzahl = 1;
		for (int i = position; i < str.length(); i++) {
			if (delimiters.indexOf(str.charAt(i)) != -1) anzahl++;
		}
		return anzahl;
	}
}
