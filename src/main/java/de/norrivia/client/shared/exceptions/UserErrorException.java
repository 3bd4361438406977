package de.norrivia.client.shared.exceptions;

/**
 * UserInvalidException extends this class. A catch here also receives those, and they report
 * 505001191.
 */
public class UserErrorException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/UserErrorException.java#1 $";

	private final static String ERROR_CODE="505001190";

	/**
	 * Default Constructor with no message and no cause.
	 */
	public UserErrorException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public UserErrorException(String errorMessage)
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
	public UserErrorException(Throwable cause)
	{
		// getMessage() falls back to cause.toString(), or null when the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public UserErrorException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// UserInvalidException overrides this, so 505001190 is returned only for a plain
		// UserErrorException.
		return ERROR_CODE;
	}

}
