package de.norrivia.client.shared.exceptions;

public class PinLenRangeException extends PinErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PinLenRangeException.java#1 $";
	
	/**
	 * This shares the 50500116 prefix with the other PIN errors and is distinguished by its final
	 * digit 3.
	 */
	private static final String ERROR_CODE="505001163";
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public PinLenRangeException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PinLenRangeException(String errorMessage)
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
	public PinLenRangeException(Throwable cause)
	{
		// Throwable fills the message from cause.toString(), or leaves it null if the cause is
		// null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PinLenRangeException(String errorMessage, Throwable cause)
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
