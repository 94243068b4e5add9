package com.pelvaro.client.widgets;

import com.pelvaro.client.util.LocalizedException;

import java.awt.Button;
import java.awt.Component;
import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import netscape.security.PrivilegeManager;

/**
 * Error dialog.
 */
public final class ErrorDialog extends BaseDialog
{
    /**
     * These stay null when optional classes are disabled or cannot be loaded; getErrorMessage
     * checks them before use.
     */
    private static Class socks5ExceptionClass;
    private static Class sslExceptionClass;
    private static Method getMessageMethod;
    static Class exceptionClass;
    static Class resourceBundleClass;
    
    static
    {
        // Optional classes are looked up by name only when the client flag allows it, so the
        // dialog still works when they are absent.
        if(com.pelvaro.client.ClientFlags.isOptionalClassesEnabled())
            loadSecurityExceptionClasses();
    }
    
    /**
     * Resolves the optional exception classes and their message formatter together; any failure
     * clears all three fields, so none is left half set.
     */
    private static void loadSecurityExceptionClasses()
    {
        try
        {
            socks5ExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.Socks5Exception");
            sslExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.SslException");
            // The formatter is looked up as a static getMessage(Exception, ResourceBundle) and is
            // later called with a null target.
            getMessageMethod = Class.forName("com.pelvaro.client.widgets.v").getMethod("getMessage", new Class[] { exceptionClass == null ? (exceptionClass = classForName("java.lang.Exception")) : exceptionClass, resourceBundleClass == null ? (resourceBundleClass = classForName("java.util.ResourceBundle")) : resourceBundleClass });
        }
        catch (ClassNotFoundException ex) 
        { 
            sslExceptionClass = null;
            socks5ExceptionClass = null;
            getMessageMethod = null;
        }
        catch (NoSuchMethodException ex) 
        { 
            sslExceptionClass = null;
            socks5ExceptionClass = null;
            getMessageMethod = null;
        }
        catch (ClassFormatError ex) 
        { 
            sslExceptionClass = null;
            socks5ExceptionClass = null;
            getMessageMethod = null;
        } 
    }
    
    /**
     * Decides whether the Details button is offered; the ForceDetailsButton property overrides
     * every other rule.
     */
    private boolean isDetailsEnabled(Throwable throwable)
    {
        // On platforms that need it, property-read privilege must be granted before
        // System.getProperty, or the call throws SecurityException.
        if(com.pelvaro.client.ClientFlags.requiresPrivilege())
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");

        // If the user has set the ForceDetailsButton property, we will always show the details button!
        try 
        { if(System.getProperty("ForceDetailsButton") != null) return true; }
        catch (SecurityException ex) { ; /* Security exceptions */ }

        // If this is an AuthenticationException, don't show the details button
        Throwable t = throwable;
        // Walks the whole wrapper chain, so an AuthenticationException nested at any depth hides
        // the details.
        while(t != null && t instanceof com.pelvaro.client.util.WrappedException)
        {
            t = ((com.pelvaro.client.util.WrappedException)t).getWrappedException();
            if(t != null && t instanceof com.pelvaro.client.util.AuthenticationException)
                return false;
        }

        // Connection and name-lookup failures are treated as user-facing, so no stack trace is
        // offered for them.
        if (throwable instanceof com.pelvaro.client.util.AuthenticationException ||
            throwable instanceof UnknownHostException ||
            throwable instanceof NoRouteToHostException ||
            throwable instanceof ConnectException)
            return false;

        return true;
    }

    /**
     * Display the message part of the specified Throwable along with details button that can be clicked to show the stack trace.
     * <p>
     * The details button is always shown if the ForceDetailsButton system property is set. Otherwise it is
     * not shown if any of the following conditions are satisfied: <br>
     * the Throwable is, or wraps, an AuthenticationException <br>
     * the Throwable is an UnknownHostException, NoRouteToHostException or ConnectException <br>
     * <p>
     */

    private Button detailsButton = new Button();
    private Throwable exception;
    private boolean displayable = true;
    private static final String DETAILS_COMMAND = "DETAILS";

    private static Image errorIcon = null;

    private static Image warningIcon = null;
    
    private ErrorDialog(Component source, Throwable exception, boolean isWarning)
    {
        super(source);
        // This runs before getErrorMessage, so the privilege check happens before any message is
        // built.
        boolean detailsEnabled = isDetailsEnabled(exception);
        setTitle(messages.getString("EXC_ERROR"));

        // Building the message may clear displayable, for example for an ignored ThreadDeath;
        // showError checks that flag before showing the dialog.
        addContent(createMessageComponent(exception));
        this.exception = exception;

        // Icons are loaded lazily once and then shared by all instances.
        if(errorIcon == null)
            errorIcon = com.pelvaro.client.ProxyUtils.loadImage("com/pelvaro/client/" + "error.gif");
        if(warningIcon == null)
            warningIcon = com.pelvaro.client.ProxyUtils.loadImage("com/pelvaro/client/" + "warning.gif");

        Image icon = errorIcon;
        if(isWarning) icon = warningIcon;
        add("West", new IconPanel(icon, 33, 33, 5, false));

        if (detailsEnabled) {
            detailsButton.setLabel(messages.getString("EXC_DETAILS"));
            detailsButton.setActionCommand(DETAILS_COMMAND);
            detailsButton.addActionListener(this);
            detailsButton.addKeyListener(this);
            contentPanel.add(detailsButton);
        }
        
        // Focus goes to OK whether or not Details was added, so Enter dismisses the dialog.
        okButton.requestFocus();
        
    }

    private Component createMessageComponent(Throwable ex)
    {
        return new MessageText(getErrorMessage(ex));
    }

    /**
     * Builds the user-visible text, unwrapping wrapped exceptions recursively. A null throwable
     * gives a fixed placeholder instead of failing.
     */
    private String getErrorMessage(Throwable ex)
    {
        if(ex == null)
            return "*** Error - null exception ***";

        String exceptionName = ex.getClass().getName();

        // An empty message with displayable cleared means the dialog is built but never shown.
        if (ex instanceof ThreadDeath && com.pelvaro.client.ClientFlags.ignoresThreadDeath())
        {
            displayable = false;
            return "";
        }
        // Handle the special case of Zalmerix SSL exceptions
        if(exceptionName.startsWith("com.zalmerix"))
            return messages.getString("EXC_SSL_INTERNAL_ERROR");
        // For a localized exception, the message key itself is the text, and a wrapped cause's
        // message is filled into placeholder {0}.
        if (ex instanceof LocalizedException)
        {
            String msg = ((LocalizedException)ex).getMessageKey();
            if (ex instanceof com.pelvaro.client.util.WrappedException)
            {
                Throwable wrapped = ((com.pelvaro.client.util.WrappedException)ex).getWrappedException();
                // A null wrapped cause fills {0} with an empty string.
                msg = MessageFormat.format(msg, new Object[] { (wrapped != null) ? getErrorMessage(wrapped) : "" });
            }
            return msg;
        }
        else if((socks5ExceptionClass != null && socks5ExceptionClass.isInstance(ex)) || (sslExceptionClass != null && sslExceptionClass.isInstance(ex)))
        {
            Object[] messageArgs = new Object[] { ex.getClass().getName() };

            // Any failure of the reflective formatter, including one raised inside it, is turned
            // into a fixed fallback text naming both exception classes.
            try { return (String)getMessageMethod.invoke(null, new Object[] { ex, messages }); }
            catch (Exception e) { 
                return MessageFormat.format("Exception in error reporting!  Initial cause: \n\n{0}\n\nNew Exception: {1}", new Object[] { messageArgs[0], e.getClass().getName() }); }
        }

        // Unwrap other wrapped exceptions
        if(ex instanceof com.pelvaro.client.util.WrappedException)
            return getErrorMessage(((com.pelvaro.client.util.WrappedException)ex).getWrappedException());

        // create full message...
        String messageKey =
            (ex instanceof SecurityException ) ? "EXC_SECURITY" :
            (ex instanceof RuntimeException  ) ? "EXC_RUNTIME" :
            (ex instanceof ProtocolException ) ? "EXC_PROTOCOL" :
            (ex instanceof UnknownHostException ) ? "EXC_UNKNOWN_HOST" :
            (ex instanceof NoRouteToHostException ) ? "EXC_NO_ROUTE_TO_HOST" :
            (ex instanceof ConnectException ) ? "EXC_CONNECT" :
            (ex instanceof com.pelvaro.client.browse.BrowseException) ? "EXC_BROWSE_FAILED" :
            (ex instanceof SocketException ) ? "EXC_SOCKET" :
            (ex instanceof IOException ) ? "EXC_IO" :
            "EXC_UNKNOWN";

        // Order matters: subclasses must come before their superclasses. For example,
        // ConnectException is a SocketException, so it has to be tested before SocketException.
        String messageTemplate = messages.getString(messageKey);

        // Falls back to getMessage, and an empty message gives just the class name, for example
        // "java.io.IOException".
        String messageString = ex.getLocalizedMessage();
        if(messageString == null)
            messageString = ex.getMessage();

        String exceptionString = ex.getClass().getName();
        if(messageString != null && !"".equals(messageString))
            exceptionString += ": " + messageString;

        return MessageFormat.format(messageTemplate, new Object[] { exceptionString });
    }

    protected void handleAction(String command)
    {
        if(DETAILS_COMMAND.equals(command))
        {
            // display the details
            showDetails();
        }
        else
            // call super to handle all other commands
            super.handleAction(command);
    }

    private void showDetails()
    {
        okButton.requestFocus();
        // Browse errors get their own detail dialog, and everything else shows the raw stack
        // trace.
        if(exception instanceof com.pelvaro.client.browse.BrowseException)
            BrowseErrorDialog.showDialog(this, (com.pelvaro.client.browse.BrowseException)exception);
        else
            ExceptionDetailsDialog.showDialog(this, exception);
    }

    private boolean isDetailsAvailable()
    {
        return displayable;
    }

    /*
     * Static "helper" methods
     ********************************************************************************/

    /**
     * Show (modally) an error dialog for an error.  This method behaves in
     * the same way as {@link #showError(Component,Throwable,boolean)
     * showError(source, ex, false)}.
     *
     * @param source the source of the error (used to find the parent frame
     *               of the error dialog).
     * @param ex     the exception that caused the error.
     *
     * @see #showError(Component,Throwable,boolean)
     */
    public static void showError(Component source, Throwable ex)
    {
        showError(source, ex, false);
    }

    /**
     * Show (modally) an error dialog for an error.  This method creates a new error
     * dialog parented on the top-level Frame to which the source belongs, shows it
     * and waits until it is dismissed.  The warning icon is used if forceWarning is
     * true or if the exception is not a
     * {@link com.pelvaro.client.util.NonFatalException NonFatalException};
     * otherwise the error icon is used.
     *
     * @param source the source of the error (used to find the parent frame
     *               of the error dialog).
     * @param ex     the exception that caused the error.
     * @param forceWarning if true, force the exception to be displayed with the
     *               warning icon.
     */
    public static void showError(Component source, Throwable ex, boolean forceWarning)
    {

        // As the code stands, "warning" is true for anything that is not a NonFatalException, so
        // fatal errors get the warning icon.
        boolean warning = forceWarning || !(ex instanceof com.pelvaro.client.util.NonFatalException);

        // create dialog...
        ErrorDialog dialog = new ErrorDialog(com.pelvaro.client.ProxyUtils.getFrame(source), ex, warning);

        // show it unless there is nothing to report
        if(dialog.isDetailsAvailable()) 
        {
            // show the dialog
            dialog.show();

            // wait until it gets dismissed
            while(dialog.isShowing())
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
        }
    }
    /**
     * Turns a missing core class into an Error, so callers need no checked exception.
     */
    static Class classForName(String s) {
    try { return Class.forName(s); } catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); } }
}
