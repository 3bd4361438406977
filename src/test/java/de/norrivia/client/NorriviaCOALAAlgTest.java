/*
 * Checks that one client version text is shared by NorriviaCOALAAlg, a freshly built
 * Norrivia_THeader and both signature classes.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.norrivia.util.intern.NorriviaCoalaSigIntern;
import de.norrivia.util.xml.Norrivia_THeader;

import org.junit.jupiter.api.Test;

class NorriviaCOALAAlgTest {

	@Test
	void versionTextGoesIntoNewTransferHeaders() {
		assertEquals("COALA Version 4.1.0 - 30.07.2010", NorriviaCOALAAlg.getM_COALAVERSION());
		// A new transfer header takes its client version from NorriviaCOALAAlg.
		assertEquals(NorriviaCOALAAlg.getM_COALAVERSION(), new Norrivia_THeader().getVersionclient());
		assertEquals("COALASig Version 4.1.0 - 30.07.2010", NorriviaCOALASig.getM_COALASigVersion());
		assertEquals(NorriviaCOALASig.getM_COALASigVersion(), NorriviaCoalaSigIntern.getM_COALASigVersion());
	}
}
