/*
 * Hands out a fresh PreparedSigDeviceImpl, typed as PreparedSigDevice, on every call; nothing is
 * cached.
 */
package de.norrivia.client.signature;

import de.norrivia.client.PreparedSigDevice;

/**
 * Erzeugt die vorbereiteten Signierwerkzeuge.
 */
public class PreparedSigDeviceFactory {

	public static PreparedSigDevice createPreparedSigDevice() {
		return new PreparedSigDeviceImpl();
	}
}
