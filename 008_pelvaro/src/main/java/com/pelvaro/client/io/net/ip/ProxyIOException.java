/*
 * IOException that carries a resource key, optional MessageFormat arguments and a cause, and
 * builds its messages from the engine strings instead of stored text. Since no message reaches the
 * IOException constructor, getMessage falls through to the localized text, on which describe,
 * getLabel and the stack-trace printers all build.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

class ProxyIOException extends IOException
    implements com.pelvaro.client.util.LocalizedThrowable, com.pelvaro.client.util.NestedThrowable
{

    Throwable cause;
    String key;
    Object arguments[];

    public ProxyIOException(String s)
    {
        this(s, null, null);
    }

    public ProxyIOException(String s, Throwable throwable)
    {
        this(s, throwable, null);
    }

    public ProxyIOException(String s, Throwable throwable, Object aobj[])
    {
        key = s;
        // A null cause is replaced by a fresh Exception, so the printers print describe() followed
        // by that exception's trace, which shows where this object was built.
        cause = throwable == null ? ((Throwable) (new Exception())) : throwable;
        arguments = aobj;
    }

    public String getKey()
    {
        return key;
    }

    public Object[] getArguments()
    {
        return arguments;
    }

    public String getMessage()
    {
        String s = super.getMessage();
        return s != null ? s : getLocalizedMessage();
    }

    public String getLocalizedMessage()
    {
        String s = com.pelvaro.client.LocaleStrings.engineStrings.getString(key);
        if(arguments != null)
            s = MessageFormat.format(s, arguments);
        return s;
    }

    public void printStackTrace(PrintStream printstream)
    {
        // Locking the stream keeps the header line and the cause's trace together when other
        // threads print to it.
        synchronized(printstream)
        {
            if(cause != null)
            {
                printstream.println(describe());
                cause.printStackTrace(printstream);
            } else
            {
                super.printStackTrace(printstream);
            }
        }
    }

    public void printStackTrace(PrintWriter printwriter)
    {
        synchronized(printwriter)
        {
            if(cause != null)
            {
                printwriter.println(describe());
                cause.printStackTrace(printwriter);
            } else
            {
                super.printStackTrace(printwriter);
            }
        }
    }

    public String getLabel()
    {
        // Quotes are doubled so the label can go through MessageFormat again and come out as
        // written.
        return escapeQuotes(getLocalizedMessage());
    }

    protected String describe()
    {
        return (new StringBuffer()).append(getClass().getName()).append(": ").append(getMessage()).toString();
    }

    public Throwable getCause()
    {
        return cause;
    }

    // Doubles every single quote so the text passes through MessageFormat unchanged
    protected static String escapeQuotes(String s)
    {
        StringBuffer stringbuffer = new StringBuffer(s);
        for(int i = 0; i < stringbuffer.length(); i++)
            if(stringbuffer.charAt(i) == '\'')
            {
                stringbuffer.insert(i, '\'');
                // Skipping past the inserted quote stops it from being doubled again; "it's"
                // becomes "it''s".
                i++;
            }

        return stringbuffer.toString();
    }
}
