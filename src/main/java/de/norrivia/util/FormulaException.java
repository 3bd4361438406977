/*
 * Checked exception carrying, besides its message, a separate error string that is null until
 * setErrorStr is called.
 */
package de.norrivia.util;

public class FormulaException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String errorStr;

	public FormulaException(String str) {
		super(str);
	  }

	public void setErrorStr(String errStr)
	{
		errorStr = errStr;
	}

	public String getErrorStr()
	{
		return errorStr;
	}
}
