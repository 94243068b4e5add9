/*
 * Shows a throwable in a dialog with wrapped message text, an error or warning icon, and a details
 * button that opens a trace view of the same throwable. showException is the entry point: it
 * resolves the owner and builds the dialog, whose constructor renders the text through
 * buildMessage, then it keeps the caller waiting until the dialog closes. buildMessage unwraps
 * wrapper throwables recursively and picks a resource-bundle template by exception type. On the
 * SSL model, SOCKS5 and SSL exceptions are worded by a helper method that is looked up through
 * reflection when the class loads.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.session.FatalStackException;
import com.pelvaro.client.util.PlatformInfo;
import com.pelvaro.client.util.ThrowableSource;

import java.awt.Button;
import java.awt.Component;
import java.awt.Image;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

public final class ExceptionDialog extends OkDialog
{
	
	/**
	 * Action command of the details button; handleAction sends it to showDetails instead of
	 * passing it on to OkDialog.
	 */
	private static final String DETAILS_COMMAND = "DETAILS";

	/**
	 * The icons are static and loaded on the first construction, then shared by every later
	 * dialog.
	 */
	private static Image errorIcon	 = null;
	private static Image warningIcon = null;
	
	private Button detailsButton = new Button();
	private Throwable throwable;
	
	static {			
		// The reflective lookup runs once, at class load, and only on the SSL model; otherwise all
		// three reflected fields stay null and buildMessage skips the SSL/SOCKS5 branch.
		if (PlatformInfo.isSslModel()) {
			initReflection();
		}		
	}
	
	
	private static Class socks5ExceptionClass;
	private static Class sslExceptionClass;
	private static Method getMessageMethod;
	
	/**
	 * Either failure clears all three fields together, so buildMessage never finds a matching
	 * class with no method to call.
	 */
	private static void initReflection() {
		try {
			initExceptions();
		}
		catch (ClassNotFoundException cnfe) {
			sslExceptionClass = null;
			socks5ExceptionClass = null;
			getMessageMethod = null;			
		}
		catch (NoSuchMethodException e) {
			sslExceptionClass = null;
			socks5ExceptionClass = null;
			getMessageMethod = null;		
		}
	}
	
	private static void initExceptions() throws ClassNotFoundException, NoSuchMethodException
	{
		// don't assume that these classes exist
        socks5ExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.Socks5Exception");
        sslExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.SslException");
        Class helperClass = Class.forName("com.pelvaro.client.widgets.ExceptionDialogHelper");
        // Finds a static getMessage(Exception, ResourceBundle) on the helper class; the two
        // parameter classes are resolved on first use and cached in exceptionClass and
        // resourceBundleClass.
        getMessageMethod = helperClass.getDeclaredMethod(
        				"getMessage", 
        				new Class[] {exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception")), 
        							 resourceBundleClass != null ? resourceBundleClass : (resourceBundleClass = classForName("java.util.ResourceBundle")) });        					        						        
	}
	 
	static Class exceptionClass;
	static Class resourceBundleClass;
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, an Error that the
	 * catch blocks in initReflection do not handle.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());	
		}
	}
	private ExceptionDialog(Component theOwner, Throwable theThrowable)
	{
		super(theOwner);
		setTitle(resources.getString("EXC_EXCEPTION"));
		addContent(createMessagePanel(theThrowable));

		// saves throwable for details dialog
		this.throwable = theThrowable;

		if (errorIcon == null)
		{
			errorIcon = AppUtil.loadImage(this, "com/pelvaro/client/error.gif");
		}
		if (warningIcon == null)
		{
			warningIcon = AppUtil.loadImage(this, "com/pelvaro/client/warning.gif");
		}

		Image icon = errorIcon;
		// Only a ModuleException marked non-fatal gets the warning icon; every other throwable,
		// fatal module errors included, shows the error icon.
		if (theThrowable instanceof ModuleException &&
			!((ModuleException) theThrowable).fatal)
		{
			icon = warningIcon;
		}

		add("West", new ImageCanvas(icon, 33, 33, 5, false));

		detailsButton.setLabel(resources.getString("EXC_DETAILS"));
		detailsButton.setActionCommand(DETAILS_COMMAND);
		detailsButton.addActionListener(this);
		detailsButton.addKeyListener(this);
		buttonBar.add(detailsButton);

		// Initial focus goes to OK rather than to the details button.
		okButton.requestFocus();
	}

	private static Component createMessagePanel(Throwable theThrowable)
	{
		return new WrappedTextLabel(buildMessage(theThrowable));
	}

	/**
	 * Builds the text recursively: a module exception adds a header and recurses into its cause,
	 * and a ThrowableSource is replaced by the throwable it wraps.
	 */
	private static String buildMessage(Throwable theThrowable)
	{
		String theMessage;
		if (theThrowable instanceof ModuleException)
		{
			ModuleException moduleException = (ModuleException) theThrowable;
			// EXC_FROM_MODULE receives the fatal or plain label as {0} and the module display name
			// as {1}, followed by a blank line and the cause's own message.
			theMessage = MessageFormat.format(
			    resources.getString("EXC_FROM_MODULE"),
			    new Object[] {
				    (moduleException.fatal)
					    ? (resources.getString("EXC_FATAL_EXCEPTION"))
					    : (resources.getString("EXC_EXCEPTION")),
				    moduleException.displayName
			    })
			    + "\n\n"
			    + buildMessage(moduleException.cause);
			// Non-fatal module errors get one extra bundle text appended after the cause's
			// message.
			if (!moduleException.fatal)
			{
				theMessage = theMessage
				    + resources.getString("EXC_CONTINUE_DISABLED");
			}
		}
		else if (theThrowable instanceof FatalStackException)
		{
			FatalStackException fatalStackException =
			    (FatalStackException) theThrowable;
			theMessage = resources.getString("EXC_FATAL_STACK");
			
		}
		else if ((socks5ExceptionClass != null && socks5ExceptionClass.isInstance(theThrowable)) ||
				 (sslExceptionClass != null && sslExceptionClass.isInstance(theThrowable)))
		{		
			try
			{						
				// The helper method is static, so the target is null; it receives the throwable
				// and the dialog's resource bundle.
				theMessage = (String)getMessageMethod.invoke(null, new Object[] {theThrowable, resources});
			}
			catch (Exception e)
			{
				// If the reflective call fails for any reason, the text falls back to a fixed
				// English message naming both exception classes, so theMessage is always assigned.
				Object[] args = {
					theThrowable.getClass().getName(),
					e.getClass().getName()
				};

				theMessage =
					MessageFormat.format("Exception in error reporting!  Initial cause: \n\n{0}\n\nNew Exception: {1}", args);
			}			
		}
		else if (theThrowable instanceof ThrowableSource)
		{
			theMessage =
			    buildMessage(((ThrowableSource) theThrowable).getThrowable());
		}
		else
		{
			String template;

			// Order matters: SecurityException is a RuntimeException and ConnectException is a
			// SocketException, so each more specific type is tested before its parent.
			if (theThrowable instanceof SecurityException)
			{
				template = resources.getString("EXC_SECURITY");
			}
			else if (theThrowable instanceof RuntimeException)
			{
				template = resources.getString("EXC_RUNTIME");
			}
			else if (theThrowable instanceof ProtocolException)
			{
				template = resources.getString("EXC_PROTOCOL");
			}
			else if (theThrowable instanceof UnknownHostException)
			{
				template = resources.getString("EXC_UNKNOWN_HOST");
			}
			else if (theThrowable instanceof ConnectException)
			{
				template = resources.getString("EXC_CONNECT");
			}
			else if (theThrowable instanceof SocketException)
			{
				template = resources.getString("EXC_SOCKET");
			}
			else if (theThrowable instanceof IOException)
			{
				template = resources.getString("EXC_IO");
			}
			else
			{
				template = resources.getString("EXC_UNKNOWN");
			}

			// The localized message is preferred, with getMessage as the fallback; a null or empty
			// result leaves only the class name.
			String theLocalizedMessage = theThrowable.getLocalizedMessage();
			if (theLocalizedMessage == null)
			{
				theLocalizedMessage = theThrowable.getMessage();
			}

			String exceptionName = theThrowable.getClass().getName();

			if (theLocalizedMessage != null &&
				(!"".equals(theLocalizedMessage)))
			{
				exceptionName = exceptionName + ": " + theLocalizedMessage;
			}

			// Example: a ConnectException with message "Connection refused" becomes
			// "java.net.ConnectException: Connection refused" as {0} of the EXC_CONNECT template.
			theMessage = MessageFormat.format(template, exceptionName);
		}

		return theMessage;
	}

	protected void handleAction(String theCommand)
	{
		if (DETAILS_COMMAND.equals(theCommand))
		{
			showDetails();
		}
		else
		{
			super.handleAction(theCommand);
		}
	}

	/**
	 * Focus moves back to OK before the details dialog opens.
	 */
	private void showDetails()
	{
		// removes focus from detailsButton component.
		okButton.requestFocus();
		TraceDetailsDialog.showDetails(this, throwable);
	}

	/**
	 * Blocks the calling thread after show, checking once a second until the dialog is no longer
	 * showing; interrupts are swallowed, so the wait goes on.
	 */
	public static void showException(Component theOwner, Throwable theThrowable)
	{
		theOwner = AppUtil.findOwner(theOwner);
		ExceptionDialog dialog = new ExceptionDialog(theOwner, theThrowable);
		dialog.show();
		while (dialog.isShowing())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				;
			}
		}
	}
}
