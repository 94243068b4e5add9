package com.pelvaro.client.util;

import com.pelvaro.client.LocaleManager;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * A localized implementation of IOException, using the same mechanism
 * as LocalizedException (localization keys).
 */
public class LocalizedIOException extends IOException implements CauseCarrier, LabelProvider {
	Throwable cause;
	String    key;
	Object[]  arguments;

	public LocalizedIOException(String key, Throwable cause, Object[] arguments) {
		super();
		this.key = key;
		// The constructor never leaves cause null, so the printStackTrace overrides take the cause
		// branch.
		this.cause = cause == null ? new Exception() : cause;
		this.arguments = arguments;
	}
	
	public String getKey() { return key; }
	
	public Object[] getArguments() { return arguments; }
	
	public String getMessage() {
		// super() stored no message, so this normally falls through to the localized text.
		String ret = super.getMessage();
		if (ret == null) {
			ret = getLocalizedMessage();
		}
		return ret;
	}
	
	public String getLocalizedMessage() {
		// key must exist in engineStrings. Arguments, when given, fill MessageFormat placeholders.
		String format = LocaleManager.engineStrings.getString(key);
		Object[] args = arguments;
		if (args != null) {
			format = MessageFormat.format(format, args);
		}
		return format;
	}

	// Imitate Throwable
	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps the header line and the cause's trace together when threads
		// print concurrently.
		synchronized(s) {
			if (cause != null) {
				// Show my exception class and message before stack trace of my cause
				s.println(describeWithClassName());
				cause.printStackTrace(s);
			} else {
				super.printStackTrace(s);
			}
		}	
	}

	// Imitate Throwable
	public void printStackTrace(PrintWriter s) {
		synchronized(s) {
			if (cause != null) {
				// Show my exception class and message before stack trace of my cause
				s.println(describeWithClassName());
				cause.printStackTrace(s);
			} else {
				super.printStackTrace(s);
			}
		}	
	}

	public String getLabel() {
		// Doubled quotes read as single literal quotes if this label is later used as a
		// MessageFormat pattern.
		return escapeQuotes(getLocalizedMessage());
	}

	/**
	 * Return a public String describing this exception, including class name.
	 * @return a human readable description of this exception
	 */
	protected String describeWithClassName() {
		return new StringBuffer().append(getClass().getName())
			.append(": ").append(getMessage()).toString();
	}

	public Throwable getWrappedCause() {
		return cause;
	}

	/**
	 * Return a copy of <tt>value</tt> with each ' character doubled.
	 * @param value source text
	 * @return text with every ' doubled
	 */
	protected static String escapeQuotes(String value) {
		StringBuffer result = new StringBuffer(value);
		int position = 0;
		// left counts the original characters. After an insert, position skips both quotes so the
		// new one is not seen again. Example: a'b becomes a''b.
		for (int left = result.length(); left > 0; --left) {
			if (result.charAt(position) == '\'') {
				result.insert(position, '\'');
				position += 2;
			} else {
				++position;
			}
		}
		return result.toString();
	}
}
