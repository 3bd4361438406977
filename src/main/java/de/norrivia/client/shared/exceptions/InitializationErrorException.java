package de.norrivia.client.shared.exceptions;

/**
 * TokenNotAcceptedException extends this class. A catch of this type also receives those, and they
 * report 505001121 instead of this code.
 */
public class InitializationErrorException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/InitializationErrorException.java#1 $";
	
	private final static String ERROR_CODE="505001120";

	/**
	 * Default Constructor with no message and no cause.
	 */
	public InitializationErrorException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public InitializationErrorException(String errorMessage)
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
	public InitializationErrorException(Throwable cause)
	{
		// Throwable then uses cause.toString() as the message, or null when the cause is null.
		super(cause);
	}
	

	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public InitializationErrorException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		return ERROR_CODE;
	}

}
