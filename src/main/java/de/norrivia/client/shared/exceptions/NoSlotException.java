package de.norrivia.client.shared.exceptions;

public class NoSlotException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/NoSlotException.java#1 $";

	/**
	 * Each exception in this family holds its own private code. Changing it changes only what this
	 * class reports.
	 */
	private static final String ERROR_CODE="505001140";

	/**
	 * Default Constructor with no message and no cause.
	 */
	public NoSlotException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public NoSlotException(String errorMessage)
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
	public NoSlotException(Throwable cause)
	{
		// The message falls back to cause.toString(), or stays null for a null cause.
		super(cause);
	}
	

	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public NoSlotException(String errorMessage, Throwable cause)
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
