package de.norrivia.client.shared.exceptions;

public class UserInvalidException extends UserErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/UserInvalidException.java#1 $";

	/**
	 * This refines the UserErrorException code 505001190 by its last digit.
	 */
	private static final String ERROR_CODE="505001191";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public UserInvalidException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public UserInvalidException(String errorMessage)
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
	public UserInvalidException(Throwable cause)
	{
		// The message is derived from cause.toString(), or stays null if the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public UserInvalidException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// This is returned even when the exception is caught as UserErrorException or
		// SecurityDeviceException.
		return ERROR_CODE;
	}
}
