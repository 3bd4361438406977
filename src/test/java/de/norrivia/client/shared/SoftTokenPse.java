package de.norrivia.client.shared;

import java.nio.file.Path;

/**
 * Shared test setup: a soft-token PSE (PKCS#12 file, token id 0), registered and opened through
 * SecurityDeviceFactory as callers do it. The registration leaves self-signed certificates for
 * the signing and the encryption key in the file.
 */
public final class SoftTokenPse {

	public static final String PIN = "Pin-1234";
	public static final String ACTIVATION_CODE = "ABCD-EFGH-JKLM";
	public static final String ACCOUNT_ID = "4711";

	private SoftTokenPse() {
	}

	/** Creates and registers the PSE file; returns the registration (two PKCS#10 requests and the MAC). */
	public static byte[] register(Path pse) throws Exception {
		SecurityDevice device = SecurityDeviceFactory.createSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		device.init(new TokenParamSpec(pse.toString()));
		return device.registerNorriviaMember(ACTIVATION_CODE, PIN, "Max", "Muster", ACCOUNT_ID);
	}

	/** Opens an existing PSE file. */
	public static SecurityDevice open(Path pse) throws Exception {
		SecurityDevice device = SecurityDeviceFactory.openSecurityDevice(SecurityDeviceFactory.ELSTERSOFTTOKEN,
				SecurityDeviceFactory.ST_NOSUBTYPE);
		device.init(new TokenParamSpec(pse.toString()));
		return device;
	}
}
