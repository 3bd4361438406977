package de.norrivia.util.intern;

import de.norrivia.client.util.NorriviaException;

/**
 * Fehlerhafter Aufruf der Schnittstelle, z.B. ein unbekannter Locator.
 */
public class InvalidCallException extends NorriviaException {

	public InvalidCallException(String msg, String fehlerNr, String info) {
		super(msg, fehlerNr, info);
	}
}
