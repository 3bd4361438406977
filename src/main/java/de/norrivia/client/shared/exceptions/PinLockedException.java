package de.norrivia.client.shared.exceptions;

public class PinLockedException extends PinErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PinLockedException.java#1 $";

	/**
	 * This is a PIN error with its own final digit 4. It is caught by handlers for
	 * PinErrorException and SecurityDeviceException alike.
	 */
	private static final String ERROR_CODE="505001164";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public PinLockedException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PinLockedException(String errorMessage)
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
	public PinLockedException(Throwable cause)
	{
		// getMessage() returns cause.toString() here, or null when the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PinLockedException(String errorMessage, Throwable cause)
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
