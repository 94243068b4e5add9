/*
 * Unchecked exception whose message is looked up by key in the engine string bundle on every
 * getMessage call, and getLabel returns the same text. A category code and an optional wrapped
 * throwable are stored with it. When a wrapped throwable exists, the stack-trace printers show one
 * summary line followed by that throwable's trace.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.CauseCarrier;
import com.pelvaro.client.util.LabelProvider;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *
 *	Localized IP protocol exception.
 *
 */

public class LocalizedIpException extends RuntimeException implements CauseCarrier, LabelProvider {
	
	public static final int CATEGORY_GENERAL = 0;
	public static final int CATEGORY_NETWORK = 1;
	public static final int CATEGORY_PROXY = 2;
	
	private final int errorCategory;
	private final String messageKey;
	/**
	 * Not passed to the RuntimeException constructor; getWrappedCause is how callers reach it.
	 */
	private final Throwable wrappedThrowable;
	
	public LocalizedIpException(int errorCategory, String messageKey, Throwable wrappedThrowable) {
		this.errorCategory = errorCategory;
		this.messageKey = messageKey;
		this.wrappedThrowable = wrappedThrowable;
	}
	
	public String getMessage() {
		return LocaleManager.engineStrings.getString(messageKey);
	}
	
	public String getLabel() {
		return getMessage();
	}
	
	public void printStackTrace(PrintStream printStream) {
		// Locking the stream keeps the summary line and the cause's trace together when other
		// threads print to it.
		synchronized(printStream) {
			if (wrappedThrowable != null) {
				printStream.println(toDisplayString());
				wrappedThrowable.printStackTrace(printStream);
			} else {
				super.printStackTrace(printStream);
			}
		}
	}
	
	public void printStackTrace(PrintWriter printWriter) {
		synchronized(printWriter) {
			if (wrappedThrowable != null) {
				printWriter.println(toDisplayString());
				wrappedThrowable.printStackTrace(printWriter);
			} else {
				super.printStackTrace(printWriter);
			}
		}
	}
	
	private String toDisplayString() {
		return this.getClass().getName() + ": " + getMessage();
	}
	
	public Throwable getWrappedCause() {
		return wrappedThrowable;
	}
	
}
