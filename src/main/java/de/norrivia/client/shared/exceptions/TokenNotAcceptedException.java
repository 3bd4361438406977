package de.norrivia.client.shared.exceptions;

public class TokenNotAcceptedException extends InitializationErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/TokenNotAcceptedException.java#2 $";
	
	/**
	 * This extends the initialization code 505001120 by a final digit. Handlers for
	 * InitializationErrorException also receive this exception.
	 */
	private final static String ERROR_CODE="505001121";

	/**
	 * Default Constructor with no message and no cause.
	 */
	public TokenNotAcceptedException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public TokenNotAcceptedException(String errorMessage)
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
	public TokenNotAcceptedException(Throwable cause)
	{
		// Throwable takes cause.toString() as the message, or null when the cause is null.
		super(cause);
	}
	

	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public TokenNotAcceptedException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// The runtime class decides the code, so this returns 505001121 even when caught as
		// InitializationErrorException.
		return ERROR_CODE;
	}

}
