package de.norrivia.client.shared.exceptions;

public class XMLDecodingException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/XMLDecodingException.java#1 $";

	/**
	 * 505001200 is distinct from the device, PIN and user codes, so callers can recognise decoding
	 * failures from the code alone.
	 */
	private static final String ERROR_CODE="505001200";
	
	
	/**
	 * Default Constructor with no message and no cause.
	 */
	public XMLDecodingException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public XMLDecodingException(String errorMessage)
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
	public XMLDecodingException(Throwable cause)
	{
		// Throwable sets the message to cause.toString(), or leaves it null for a null cause.
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public XMLDecodingException(String errorMessage, Throwable cause)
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
