package com.pelvaro.client.util;

import com.pelvaro.client.LocaleManager;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

/**
 * An exception that carries a localization key and arguments for its
 * localized message, besides a general detail message.
 */
public class LocalizedException extends Exception implements CauseCarrier, LabelProvider {
	Throwable cause;
	String    key;
	Object[]  arguments;

    /**
     * @param e the exception whose message is used and which becomes the cause
     */
    protected LocalizedException(Exception e) {
        this(e.getMessage(), e);
    }

    /**
     * @param message the general English detail message
     */
	public LocalizedException(String message) {
		this(message, null, null, null);
	}

    /**
     * @param message the general English detail message
     * @param cause the cause, or null if not any
     */
	public LocalizedException(String message, Throwable cause) {
		this(message, cause, null, null);
	}

    /**
     * @param message the general English detail message
     * @param cause the cause, or null if not any
     * @param key the localization key of message (null if none)
     */
	public LocalizedException(String message, Throwable cause, String key) {
		this(message, cause, key, null);
	}
	
    /**
     * @param message the general English detail message
     * @param cause the cause, or null if not any
     * @param key the localization key of message (null if none)
     * @param arguments the arguments for the message (null if none)
     */
	public LocalizedException(String message, Throwable cause, String key, Object[] arguments) {
		super(message);
		this.key = key;
		this.cause = cause == null ? new Exception() : cause;
		this.arguments = arguments;
	}
	
	public String getKey() { return key; }
	
	public Object[] getArguments() { return arguments; }
	
	public String getMessage() {
		String ret = super.getMessage();
		if (ret == null) {
			ret = getLocalizedMessage();
		}
		return ret;
	}
	
	public String getLocalizedMessage() {
		if (key == null) {
			return super.getMessage();
		}
		String format = LocaleManager.engineStrings.getString(key);
		Object[] args = arguments;
		if (args != null) {
			format = MessageFormat.format(format, args);
		}
		return format;
	}
	
	public String getLabel() {
		return escapeQuotes(getLocalizedMessage());
	}


	/**
	 * Print this exception's description followed by the stack trace of its cause.
	 */
	public void printStackTrace(PrintStream s) {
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

	/**
	 * Print this exception's description followed by the stack trace of its cause.
	 */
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
