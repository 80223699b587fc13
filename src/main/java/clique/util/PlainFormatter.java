/*
 * Formats each log record as one newline-terminated line holding the record's raw message, adding
 * a label only for severe or warning levels.
 */
package clique.util;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 
 * Formats log messages for command-line execution (conventional format).
 * 
 *
 */
public class PlainFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuffer sb = new StringBuffer();

		String msg = record.getMessage();
		// An empty message gives a bare newline, with no level label.
		if (msg.length() == 0) return "\n";

		// SEVERE becomes "ERROR: " and WARNING becomes "WARNING: "; INFO and lower levels print
		// the message alone.
		if (record.getLevel().equals(Level.SEVERE)) {
			sb.append("ERROR: ");
		} else if (record.getLevel().equals(Level.WARNING)) {
			sb.append("WARNING: ");
		}
		sb.append(msg);
		sb.append("\n");
		return sb.toString();
	}

}
