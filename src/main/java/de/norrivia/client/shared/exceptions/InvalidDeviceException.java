package de.norrivia.client.shared.exceptions;

public class InvalidDeviceException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/InvalidDeviceException.java#1 $";

	private final static String ERROR_CODE="505001130";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public InvalidDeviceException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public InvalidDeviceException(String errorMessage)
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
	public InvalidDeviceException(Throwable cause)
	{
		// With no explicit message, getMessage() returns cause.toString(), or null if the cause is
		// null.
		super(cause);
	}
	

	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public InvalidDeviceException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// The code comes from the runtime class, so catching this as SecurityDeviceException still
		// yields 505001130.
		return ERROR_CODE;
	}
}
