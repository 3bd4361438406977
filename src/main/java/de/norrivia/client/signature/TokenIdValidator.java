package de.norrivia.client.signature;

import de.norrivia.client.shared.SecurityDeviceFactory;

/**
 * Prueft die Kennung des Signierwerkzeugs.
 */
public class TokenIdValidator {

	private final int tokenId;

	public TokenIdValidator(int tokenId) {
		this.tokenId = tokenId;
	}

	/** true fuer HardToken (1), externen HardToken (2) und mobilen Token (3) */
	public boolean isHardOrExternTokenId() {
		return tokenId >= SecurityDeviceFactory.ELSTERHARDTOKEN && tokenId <= SecurityDeviceFactory.EXTERNMOBILTOKEN;
	}
}
