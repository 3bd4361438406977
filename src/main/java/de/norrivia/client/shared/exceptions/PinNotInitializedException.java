package de.norrivia.client.shared.exceptions;

public class PinNotInitializedException extends PinErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PinNotInitializedException.java#1 $";

	/**
	 * This is the last of the PIN subcodes, 505001161 to 505001165. Its parent PinErrorException
	 * reports 505001160.
	 */
	private static final String ERROR_CODE="505001165";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public PinNotInitializedException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PinNotInitializedException(String errorMessage)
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
	public PinNotInitializedException(Throwable cause)
	{
		// Without a message, Throwable uses cause.toString(), or null when the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PinNotInitializedException(String errorMessage, Throwable cause)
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
