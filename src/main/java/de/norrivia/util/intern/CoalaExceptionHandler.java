package de.norrivia.util.intern;

import de.norrivia.client.util.NorriviaException;
import de.norrivia.util.logging.CoalaLogger;
import de.norrivia.util.xml.Norrivia_ReturnCode;

/**
 * Haelt den Return Code, der aus behandelten Fehlern entsteht, und die letzte Ausnahme.
 */
public class CoalaExceptionHandler
{
	protected Norrivia_ReturnCode norriviaReturnCode = new Norrivia_ReturnCode();

	private Throwable lastException = null;

	public Norrivia_ReturnCode getNorriviaReturnCode() {
		return norriviaReturnCode;
	}

	/**
	 * @return Angabe von Klasse und Funktion als Anfang einer Meldung, z.B. "a.B#f: "
	 */
	public static String constructClassInfos(String className, String function) {
		return className + "#" + function + ": ";
	}

	/**
	 * Protokolliert den Fehler mit der Meldung auf SEVERE.
	 */
	public void logError(CoalaLogger logger, String msg, Throwable e) {
		logger.severe(msg + " " + e);
	}

	public void setLastException(Throwable e) {
		lastException = e;
	}

	/**
	 * @return die obersten Zeilen des Stacks der letzten Ausnahme, "" ohne Ausnahme
	 */
	public String getLastStackLines(int anzahl) {
		if (lastException == null) return "";
		StackTraceElement[] stack = lastException.getStackTrace();
		StringBuffer zeilen = new StringBuffer(lastException.toString());
		for (int i = 0; i < anzahl && i < stack.length; i++) {
			zeilen.append("\n\tat ").append(stack[i]);
		}
		return zeilen.toString();
	}

	/**
	 * Setzt Code und Texte in den Return Code (Code auch als Stackcode). Ist ein Argument null,
	 * kommt der Wert aus einer NorriviaException: Fehlernummer, Meldung als Stacktext, Info als
	 * Rueckgabetext.
	 */
	public void handleException(Throwable e, String classInfos, String code, String stackTxt,
			String text) {
		setLastException(e);
		if (e instanceof NorriviaException) {
			NorriviaException ne = (NorriviaException) e;
			if (code == null) code = ne.getFehlerNr();
			if (stackTxt == null) stackTxt = ne.getMessage();
			if (text == null) text = ne.getInfo();
		}
		norriviaReturnCode.setRueckgabecode(code);
		norriviaReturnCode.setStackcode(code);
		norriviaReturnCode.setStacktext(stackTxt);
		norriviaReturnCode.setRueckgabetext(text);
	}

	/**
	 * Wie handleException, wirft danach eine NorriviaException mit Code und Texten des Return
	 * Codes.
	 */
	public void handleAndRethrowException(Throwable e, String classInfos, String code,
			String stackTxt, String text) throws NorriviaException {
		handleException(e, classInfos, code, stackTxt, text);
		throw new NorriviaException(norriviaReturnCode.getStacktext(),
				norriviaReturnCode.getRueckgabecode(), norriviaReturnCode.getRueckgabetext());
	}
}
