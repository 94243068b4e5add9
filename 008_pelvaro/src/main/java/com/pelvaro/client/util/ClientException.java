package com.pelvaro.client.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

import com.pelvaro.client.LocaleStrings;

/**
 * Base class for client exceptions.  Basically allows us to add i18n
 * support to java.lang.Exception.
 */

public class ClientException
	extends Exception
	implements WrappedException, Labeled
{
	Throwable cause;
	String messageKey;
	Object[] messageArgs;
	
	/**
	 * Creates a new exception that wraps the given one, re-using its message.
	 */
	protected ClientException(Exception e)
	{
		// Reuses the wrapped exception's message as the plain message, with no message key.
		this(e.getMessage(), e);
	}	

	/**
	 * Creates a new exception with a standard message string.
	 */
	public ClientException(String message)
	{
		this(message, null, null, null);
	}
	
	/**
	 * Creates a new exception with a standard message string and a
	 * reference to a lower-level cause.
	 */
	public ClientException(String message, Throwable cause)
	{
		this(message, cause, null, null);
	}
	
	/**
	 * Creates a new exception with a standard message string, a
	 * reference to a lower-level cause, and a reference to a resource
	 * string.
	 */
	public ClientException(String message, Throwable cause,
							String resourceName)
	{
		this(message, cause, resourceName, null);
	}

	/**
	 * Constructor with reasonable flexibility for all values.
	 */
	public ClientException(String message, Throwable cause,
							String messageKey, Object[] messageArgs)
	{
		super(message);
		this.messageKey = messageKey;
		// A null cause is replaced by a fresh Exception, so a constructed exception starts with a
		// non-null cause. printStackTrace then prints this exception's display line followed by
		// that cause's trace.
		this.cause = (cause == null? new Exception(): cause);
		this.messageArgs = messageArgs;
	}

	/**
	 * @see Labeled#getMessageKey()
	 */
	public String getMessageKey()
	{
		return messageKey;
	}

	/*
	 * @see Labeled#getMessageArgs()
	 */
	public Object[] getMessageArgs()
	{
		return messageArgs;
	}

	/**
     * Returns the detail message string of this Throwable, or the localized
     * message if there is no detail message.
     */
	public String getMessage()
	{
		String msg = super.getMessage();
		// A plain message wins; without one, the text comes from the message key.
		return (msg == null? getLocalizedMessage(): msg);
	}

	/**
	 * Creates a localized description of this Throwable.  The message key
	 * is looked up in the resource strings and formatted with the message
	 * arguments, if any.
	 */
	public String getLocalizedMessage()
	{
		if (messageKey == null)
		{
			// Calls super.getMessage, not getMessage, since getMessage falls back to this method
			// and would recurse when both the message and the key are null.
			return super.getMessage();
		}
		String msg = LocaleStrings.engineStrings.getString(messageKey);
		if (messageArgs != null)
		{
			// MessageFormat fills placeholders such as {0} from messageArgs.
			msg = MessageFormat.format(msg, messageArgs);
		}
		return msg;
	}
	
	/*
     * @see Labeled#getLabel()
     */
	public String getLabel()
	{
		return escapeQuotes(getLocalizedMessage());
	}
	
	/**
	 * Prints the stack trace okay, but a bit different from the super
	 * implementation.
	 */
	public void printStackTrace(PrintStream s)
	{
		// Locking the stream keeps the display line and the cause trace together when other
		// threads print to it.
		synchronized(s)
		{
			if (cause != null)
			{
				s.println(toDisplayString());
				cause.printStackTrace(s);
			} 
			else
			{
				super.printStackTrace(s);
			}
		}
	}

	/**
	 * Prints the stack trace okay, but a bit different from the super
	 * implementation.
	 */
	public void printStackTrace(PrintWriter w)
	{
		synchronized(w)
		{
			if (cause != null)
			{
				w.println(toDisplayString());
				cause.printStackTrace(w);
			} 
			else
			{
				super.printStackTrace(w);
			}
		}
	}

	/**
	 * Convenience method to print a nice error message that the client UI
	 * can use.
	 */
	protected String toDisplayString()
	{
		StringBuffer sb = new StringBuffer(64);
		sb.append(this.getClass().getName());
		sb.append(": ");
		sb.append(this.getMessage());
		return sb.toString();
	}
	
	/**
	 * Exception nesting.
	 * @see WrappedException#getCause()
	 */
	public Throwable getCause()
	{
		return cause;
	}
	
	protected static String escapeQuotes(String s)
	{
		// Each single quote is doubled, as MessageFormat reads a doubled quote as one literal
		// quote: "it's" becomes "it''s". The loop runs once per original character, and i skips
		// the inserted copy.
		StringBuffer sb = new StringBuffer(s);
		int i = 0;
		
		for (int n = sb.length(); n > 0; n--)
		{
			if (sb.charAt(i) == '\'')
			{
				sb.insert(i, '\'');
				i += 2;
			}
			else
			{
				i++;
			}
		}
		
		return sb.toString();
	}
	
}
