package de.norrivia.client.shared.exceptions;

public class TokenAccessException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/TokenAccessException.java#1 $";

	/**
	 * This is a direct child of the root, unlike the PIN and user errors, which sit under their
	 * own intermediate classes.
	 */
	private static final String ERROR_CODE="505001180";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public TokenAccessException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public TokenAccessException(String errorMessage)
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
	public TokenAccessException(Throwable cause)
	{
		// The message becomes cause.toString(), or null if the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public TokenAccessException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// This overrides the root code. Since the constant is private, removing this method would
		// fall back to 505001100.
		return ERROR_CODE;
	}

}
