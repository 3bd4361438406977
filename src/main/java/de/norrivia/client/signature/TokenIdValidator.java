package de.norrivia.client.signature;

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
		return tokenId >= 1 && tokenId <= 3;
	}
}
