import de.norrivia.client.NorriviaCOALA;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.SecurityDeviceFactory;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.util.intern.NorriviaCoalaSigIntern;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the part of a native host program: it signs a document through NorriviaCoalaSigIntern with
 * a soft token (PKCS#12 file, token id 0).
 * <p>
 * Usage: SignExample &lt;PSE file&gt; &lt;PIN&gt; &lt;document&gt;. A PSE file that does not exist
 * yet is first made through the registration job.
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		String pse = args[0];
		String pin = args[1];
		String document = new String(Files.readAllBytes(Paths.get(args[2])), "ISO-8859-1");

		if (!new File(pse).exists()) {
			SecurityDevice device = SecurityDeviceFactory.createSecurityDevice(
					SecurityDeviceFactory.ELSTERSOFTTOKEN, SecurityDeviceFactory.ST_NOSUBTYPE);
			device.init(new TokenParamSpec(pse));
			// activation code, PIN, first name, name, account id
			byte[] registration = device.registerNorriviaMember("ABCD-EFGH-JKLM", pin, "Max", "Muster", "4711");
			System.out.println("registered " + pse + ": " + registration.length + " bytes (two PKCS#10 requests and the MAC)");
		}

		NorriviaCoalaSigIntern coalaSig = new NorriviaCoalaSigIntern(new NorriviaCOALA());
		int locator = coalaSig.prepareNorriviaXMLSig(0, pse);
		System.out.println("prepared, locator " + locator + ", return code " + coalaSig.getReturnCode(locator).getRueckgabecode()
				+ ", needsPin " + coalaSig.needsPin(locator));

		System.out.println("signed document:");
		System.out.println(coalaSig.makeNorriviaXmlSign(document, pin, locator));

		System.out.println("transport key: " + coalaSig.getTransportKeyFromCert(pin, locator));

		coalaSig.freeTokenResources(locator);
		System.out.println("locator " + locator + " freed");
	}
}
