package de.norrivia.client.shared.exceptions;

/**
 * This is the abstract root of the device errors. Being checked, it must be declared or caught
 * wherever it or a subclass is thrown.
 */
public abstract class SecurityDeviceException extends Exception {

	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/SecurityDeviceException.java#1 $";
	
	private final static String ERROR_CODE="505001100";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public SecurityDeviceException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public SecurityDeviceException(String errorMessage)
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
	public SecurityDeviceException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public SecurityDeviceException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// Subclasses override this with their own code, so 505001100 is returned only by one that
		// does not.
		return ERROR_CODE;
	}

}
