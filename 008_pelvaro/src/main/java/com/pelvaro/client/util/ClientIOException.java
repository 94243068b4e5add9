package com.pelvaro.client.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

import com.pelvaro.client.LocaleStrings;

/**
 * Subclass of IOException which has a message key string and optional
 * array of arguments, along with an optional cause.
 */
public class ClientIOException
	extends IOException
	implements WrappedException, Labeled
{
	Throwable cause;
	String messageKey;
	Object[] messageArgs;

	/**
	 * Constructor with reasonable flexibility for all values.
	 */
	public ClientIOException(String messageKey, Throwable cause,
							  Object[] messageArgs)
	{
		// IOException's no-argument constructor leaves no plain message, so getMessage always
		// comes from messageKey and messageArgs.
		this.messageKey = messageKey;
		// Same null-cause substitution as ClientException: a constructed exception starts with a
		// non-null cause, so printStackTrace prints this exception's line and then the cause's
		// trace.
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
	
	/**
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
		return (msg == null? getLocalizedMessage(): msg);
	}

	/**
	 * Creates a localized description of this Throwable.  The message key
	 * is looked up in the resource strings and formatted with the message
	 * arguments, if any.
	 */
	public String getLocalizedMessage()
	{
		// Unlike ClientException, there is no fallback text, so messageKey is the only source of
		// the message.
		String msg = LocaleStrings.engineStrings.getString(messageKey);
		if (messageArgs != null)
		{
			msg = MessageFormat.format(msg, messageArgs);
		}
		return msg;
	}
	
	/**
	 * Prints the stack trace okay, but a bit different from the super
	 * implementation.
	 */
	public void printStackTrace(PrintStream s)
	{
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
	
	/*
	 * @see Labeled#getLabel()
	 */
	public String getLabel()
	{
		return escapeQuotes(getLocalizedMessage());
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
		// Doubles each single quote so MessageFormat shows it as one quote: "don't" becomes
		// "don''t".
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
