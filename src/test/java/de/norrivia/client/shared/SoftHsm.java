package de.norrivia.client.shared;

import static de.norrivia.client.shared.SoftTokenPse.ACCOUNT_ID;
import static de.norrivia.client.shared.SoftTokenPse.ACTIVATION_CODE;
import static de.norrivia.client.shared.SoftTokenPse.PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Shared test setup for the hard tokens on SoftHSM2: SOFTHSM2_CONF names the configuration file
 * that the tests write, each with a token folder of its own.
 */
public final class SoftHsm {

	public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	private SoftHsm() {
	}

	/** Points SoftHSM2 at a new, empty token folder; it reads its configuration at C_Initialize. */
	public static void useTokenFolder(Path folder) throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull(conf, "SOFTHSM2_CONF must name the SoftHSM2 configuration file the tests write");
		Files.createDirectory(folder);
		Files.createDirectories(Path.of(conf).toAbsolutePath().getParent());
		Files.writeString(Path.of(conf), "directories.tokendir = " + folder + "\nobjectstore.backend = file\nlog.level = ERROR\n");
	}

	/** Inits the device on the PKCS#11 library; a hard token asks for its PIN in every dialog. */
	public static SecurityDevice init(SecurityDevice device, String library) throws Exception {
		assertEquals(SecurityDevice.iDlg4All, device.init(new TokenParamSpec(library)));
		return device;
	}

	/** Registers a member on the created device with the short overload, then releases it; returns the requests. */
	public static PKCS10CertificationRequest[] register(SecurityDevice created) throws Exception {
		byte[] registration = created.registerNorriviaMember(ACTIVATION_CODE, PIN, "Muster", ACCOUNT_ID);
		created.release();
		return SoftTokenPse.requests(registration, "CN=Muster");
	}
}
