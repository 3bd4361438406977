package de.norrivia.client.shared.exceptions;

public class PinIncorrectException extends PinErrorException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PinIncorrectException.java#1 $";

	/**
	 * This refines the PinErrorException code 505001160 by its last digit. A catch of
	 * PinErrorException still sees this value.
	 */
	private static final String ERROR_CODE="505001161";
	/**
	 * Default Constructor with no message and no cause.
	 */
	public PinIncorrectException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PinIncorrectException(String errorMessage)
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
	public PinIncorrectException(Throwable cause)
	{
		// With no message given, getMessage() becomes cause.toString(), or null for a null cause.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PinIncorrectException(String errorMessage, Throwable cause)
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
