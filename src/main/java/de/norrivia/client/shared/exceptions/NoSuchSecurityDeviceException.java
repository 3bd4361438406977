package de.norrivia.client.shared.exceptions;

public class NoSuchSecurityDeviceException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/NoSuchSecurityDeviceException.java#1 $";

	/**
	 * The code is fixed per class and does not depend on the message or cause passed in.
	 */
	private final static String ERROR_CODE="505001150";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public NoSuchSecurityDeviceException()
	{
		super();
	}
	
	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public NoSuchSecurityDeviceException(String errorMessage)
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
	public NoSuchSecurityDeviceException(Throwable cause)
	{
		// getMessage() will return cause.toString(), or null if the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public NoSuchSecurityDeviceException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// This overrides the base 505001100 so callers can distinguish this case without
		// instanceof checks.
		return ERROR_CODE;
	}
}
