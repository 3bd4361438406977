package de.norrivia.basis.util.coding;

import java.util.Base64;

/**
 * Kodierungen der Basis-Klassen.
 */
public class CodingDef
{
	/**
	 * Kodiert die Bytes nach Base64, ohne Zeilenumbrueche.
	 * @param data zu kodierende Bytes
	 * @return Base64-Zeichen als Bytes
	 */
	public static byte[] encodeB64(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
