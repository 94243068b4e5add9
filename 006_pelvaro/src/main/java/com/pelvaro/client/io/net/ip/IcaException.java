/*
 * Runtime exception holding a category number, a resource key and an optional cause. Its message
 * is looked up from the engine strings on every call. When a cause is present, both stack-trace
 * printers print a one-line header and then the cause's trace, in place of this exception's own
 * trace.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.EngineResources;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.WrappedException;

import java.io.PrintStream;
import java.io.PrintWriter;

public class IcaException
	extends RuntimeException
	implements WrappedException, LocalizedException
{
	public static final int ERROR_CATEGORY_0 = 0;
	public static final int ERROR_CATEGORY_1 = 1;
	public static final int ERROR_CATEGORY_2 = 2;

	private final int    category;
	private final String messageKey;
	private final Throwable cause;

	public IcaException(int category, String messageKey, Throwable cause) {
		this.category   =   category;
		this.messageKey =   messageKey;
		this.cause      =   cause;
	}

	public String getMessage() {        
		return EngineResources.engineStrings.getString(messageKey);
	}

	public String getErrorMessage() {
		return getMessage();
	}

	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps the header and the cause's trace together when other threads
		// print to the same stream.
		synchronized (s) {
			if(cause != null) {
				s.println(buildHeader());
				cause.printStackTrace(s);
			}
			else {
				super.printStackTrace(s);
			}
		}
	}

	public void printStackTrace(PrintWriter s) {
		synchronized (s) {
			if(cause != null) {
				s.println(buildHeader());
				cause.printStackTrace(s);
			}
			else {
				super.printStackTrace(s);
			}
		}
	}

	private String buildHeader() {
		return getClass().getName()
				+ ": " + getMessage();
	}

	public Throwable getWrapped() {
		return cause;
	}
}
