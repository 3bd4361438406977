package de.norrivia.client.shared.exceptions;

/**
 * A checked device error that callers catching SecurityDeviceException can still tell apart
 * through getErrorCode().
 */
public class CryptoProviderException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/CryptoProviderException.java#1 $";

	private static final String ERROR_CODE="505001110";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public CryptoProviderException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public CryptoProviderException(String errorMessage)
	{
		super(errorMessage);
	}
	
	
	/**
	 * Construtor with erroneous cause.
	 * 
	 * Use it when no message is available
	 * 
	 * @param cause
	 */
	public CryptoProviderException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public CryptoProviderException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}

	
    /**
     * @return the errocode of the exception
     */
	public String getErrorCode()
	{
		// This overrides the base code. The constant is private, so a subclass needs its own
		// override to report a different value.
		return ERROR_CODE;
	}

}
