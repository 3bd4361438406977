package de.norrivia.client.shared.exceptions;

public class PSECorruptExeption extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PSECorruptExeption.java#1 $";

	/**
	 * 505001170 is unique among the codes in this package, and callers can switch on it.
	 */
	private static final String ERROR_CODE="505001170";

	/**
	 * Default Constructor with no message and no cause.
	 */
	public PSECorruptExeption()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PSECorruptExeption(String errorMessage)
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
	public PSECorruptExeption(Throwable cause)
	{
		// Throwable derives the message from cause.toString(), or leaves it null when the cause is
		// null.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PSECorruptExeption(String errorMessage, Throwable cause)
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
