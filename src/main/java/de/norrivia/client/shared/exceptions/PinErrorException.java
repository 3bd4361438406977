package de.norrivia.client.shared.exceptions;

/**
 * PinIncorrect, PinInvalid, PinLenRange, PinLocked and PinNotInitialized extend this and report
 * 505001161 to 505001165, so one catch covers every PIN failure.
 */
public class PinErrorException extends SecurityDeviceException {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/exceptions/PinErrorException.java#1 $";

	private static final String ERROR_CODE="505001160";

	/**
	 * Default Constructor with no message and no cause.
	 */
	public PinErrorException()
	{
		super();
	}

	/**
	 * Construtor with erroneous message.
	 * 
	 * @param errorMessage
	 */
	public PinErrorException(String errorMessage)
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
	public PinErrorException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Construtor with erroneous message and the throwed cause.
	 * 
	 * @param cause
	 */
	public PinErrorException(String errorMessage, Throwable cause)
	{
		super(errorMessage, cause);
	}
	
	/**
	 * @return the ErrorCode
	 */
	public String getErrorCode()
	{
		// Each PIN subclass overrides this, so 505001160 comes back only for a plain
		// PinErrorException.
		return ERROR_CODE;
	}
	

}
