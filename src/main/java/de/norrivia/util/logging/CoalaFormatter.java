package de.norrivia.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a LogRecord of COALA as one line: time, level, class and function to be logged
 * and the message, followed by the stack trace of a thrown exception.
 */
public class CoalaFormatter extends Formatter {

	private static final String LINESEP = System.getProperty("line.separator");

	public synchronized String format(LogRecord record) {
		StringBuffer sb = new StringBuffer();
		sb.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(" ").append(record.getLevel().getName());
		sb.append(" ").append(record.getSourceClassName());
		sb.append(" ").append(record.getSourceMethodName());
		sb.append(": ").append(formatMessage(record));
		sb.append(LINESEP);
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			record.getThrown().printStackTrace(pw);
			pw.close();
			sb.append(sw.toString());
		}
		return sb.toString();
	}
}
