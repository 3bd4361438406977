package de.norrivia.client.shared.exceptions;

public class PinInvalidException extends PinErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PinInvalidException.java#1 $";

	/**
	 * This is a child of the PIN code 505001160. Callers handling PinErrorException receive
	 * 505001162 for this case.
	 */
	private static final String ERROR_CODE="505001162";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public PinInvalidException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PinInvalidException(String errorMessage)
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
	public PinInvalidException(Throwable cause)
	{
		// The message becomes cause.toString(), or null when the cause is null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PinInvalidException(String errorMessage, Throwable cause)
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
