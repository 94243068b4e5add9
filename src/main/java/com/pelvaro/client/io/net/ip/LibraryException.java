package com.pelvaro.client.io.net.ip;

import java.io.PrintStream;
import java.io.PrintWriter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.LabelProvider;
import com.pelvaro.client.util.WrappedException;

/**
 * Unchecked exception whose message is looked up from the locale strings.
 */
public class LibraryException extends RuntimeException implements WrappedException, LabelProvider {

    /**
     * Severity levels; these are public and not final.
     */
    public static int SEVERITY_INFO = 0;
    
    public static int SEVERITY_WARNING = 1;

    public static int SEVERITY_ERROR = 2;
    

    
    private final int code;

    /* resource key of the message */
    private final String messageKey;

    /* nested cause exception */
    private final Throwable cause;
    
    /**
     * Creates exception with the given parameters
     */
    public LibraryException(int code, String messageKey, Throwable cause) {
        this.code = code;
        this.messageKey = messageKey;
        this.cause = cause;
    }
    
    /**
     * Returns a short description of this exception.
     */
    public String getMessage() {
    	// The text is looked up from messageKey on every call rather than stored.
    	return LocaleManager.engineStrings.getString(messageKey);
    }

    public String getLabel() {
    	return getMessage();
    }

    /** 
     * Include the stack trace of the cause
     */
    public void printStackTrace(PrintStream s) {
        // Locking the stream keeps the summary line and the cause's trace together. When a cause
        // exists, only this exception's class and message are printed, then the cause's full
        // trace; this exception's own frames are not printed.
        synchronized(s) {
            if (cause != null) {
                s.println(formatReport());
                cause.printStackTrace(s);
            }
            else {
                super.printStackTrace(s);
            }
        }
    }
    
    /** 
     * Include the stack trace of the cause
     */
    public void printStackTrace(PrintWriter s) {
        synchronized(s) {
            if (cause != null) {
                s.println(formatReport());
                cause.printStackTrace(s);
            }
            else {
                super.printStackTrace(s);
            }
        }
    }

    private String formatReport() {
        StringBuffer s = new StringBuffer();
        s.append(getClass().getName());
        s.append(": ");
        s.append(getMessage());
        return s.toString();
    }
    
    /**
     * Returns the cause given to the constructor.
     */
    public Throwable getCause() {
        return cause;
    }
}
