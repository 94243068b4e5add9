/*
 * Turns a Throwable into a localized message and shows it in a modal dialog with an error or
 * warning icon. An optional Details button opens either the per-browser failure list or a stack
 * trace. showErrorDialog builds the dialog. Its constructor first decides on the Details button,
 * then builds the text through errorMessage, which can recurse through wrapped causes and can
 * clear detailsAllowed. If that flag is cleared the dialog is never shown; otherwise the caller is
 * held until it closes. Optional SSL-related exception classes are looked up by reflection when
 * the class loads.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.browse.AllBrowsersFailedException;
import com.pelvaro.client.util.LabelProvider;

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

/**
 * A modal dialog used to inform the user about an error/exception.
 */
public final class ErrorDialog extends BaseDialog {

    private static final String DETAILS_ACTION = "DETAILS";
    private static Image errorIcon = null;
    private static Image warningIcon = null;
    /**
     * These three stay null when SSL is unsupported or a lookup fails. errorMessage tests the
     * class fields for null before using them.
     */
    private static Class socks5ExceptionClass;
    private static Class sslExceptionClass;
    private static Method messageMethod;
    private Throwable throwable;
    private Button detailsButton = new Button();
    /**
     * Cleared only by errorMessage, for ThreadDeath on the platforms PlatformInfo reports. When it
     * is cleared, showErrorDialog does not show the dialog.
     */
    private boolean detailsAllowed = true;

    static {
        initSslSupport();
    }

    /**
     * Looks up the optional SSL exception classes and their message
     * formatter, if SSL is supported.
     */
    public static void initSslSupport() {
        if (!com.pelvaro.client.PlatformInfo.hasSslSupport())
            return;
	try {
	    socks5ExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.Socks5Exception");
	    sslExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.SslException");
	    // Looks up a static getMessage(Exception, ResourceBundle). The parameter classes are
	    // resolved once through classForName and cached in the static fields declared at the end
	    // of the class.
	    messageMethod = Class.forName("com.pelvaro.client.widgets.LocalizedMessages").getMethod("getMessage", new Class[] { exceptionClass == null ? (exceptionClass = classForName("java.lang.Exception")) : exceptionClass, resourceBundleClass == null ? (resourceBundleClass = classForName("java.util.ResourceBundle")) : resourceBundleClass });
	} catch (ClassNotFoundException ignored) {
	    sslExceptionClass = null;
	    socks5ExceptionClass = null;
	    messageMethod = null;
	} catch (NoSuchMethodException ignored) {
	    sslExceptionClass = null;
	    socks5ExceptionClass = null;
	    messageMethod = null;
	} catch (ClassFormatError ignored) {
	    sslExceptionClass = null;
	    socks5ExceptionClass = null;
	    messageMethod = null;
	}
    }

    /**
     * Determines if the details button should be shown.
     *
     * If the {@code ForceDetailsButton} system property is set, always show
     * the Details button.
     *
     * It won't be displayed if the exception is one of the following, or if
     * a wrapped cause is a {@link com.pelvaro.client.util.NonRetryableException}:
     *
     * <ul>
     *  <li> {@link com.pelvaro.client.util.NonRetryableException}
     *  <li> {@link java.net.UnknownHostException}
     *  <li> {@link java.net.NoRouteToHostException}
     *  <li> {@link java.net.ConnectException}
     * </ul>
     */
    private boolean shouldShowDetails(Throwable t) {
        // A SecurityException from reading the property is ignored, and the checks below decide
        // instead.
        try {
            if (System.getProperty("ForceDetailsButton") != null) {
                return true;
            }
        } catch (SecurityException ex) {
            // pass
        }
        Throwable cause = t;
        // Follows the chain of CauseCarrier wrappers, and a NonRetryableException found inside
        // hides the button. The walk stops at the first throwable that is not a CauseCarrier, or
        // at a null wrapped cause.
        while (cause != null) {
            if (cause instanceof com.pelvaro.client.util.CauseCarrier) {
                cause = ((com.pelvaro.client.util.CauseCarrier) cause).getWrappedCause();
                if (cause != null) {
                    if (cause instanceof com.pelvaro.client.util.NonRetryableException) {
                        return false;
                    }
                }
            } else {
                break;
            }
        }
        // Only the outermost throwable is tested against these types here; wrapped causes were
        // only checked for NonRetryableException.
        return !(t instanceof com.pelvaro.client.util.NonRetryableException   ||
                 t instanceof UnknownHostException      ||
                 t instanceof NoRouteToHostException    ||
                 t instanceof ConnectException);
    }

    private ErrorDialog(Component owner, Throwable t, boolean useWarningIcon) {
        super(owner);

        boolean showDetailsButton = shouldShowDetails(t);

        setTitle(resources.getString("ERROR"));
        addContent(buildMessagePanel(t));
        this.throwable = t;

        // Each icon is loaded once and cached in a static field for later dialogs.
        if (errorIcon == null) {
            errorIcon = StringUtils.loadImage("com/pelvaro/client/error.gif");
        }
        if (warningIcon == null) {
            warningIcon = StringUtils.loadImage("com/pelvaro/client/warning.gif");
        }
        Image icon = errorIcon;
        if (useWarningIcon) {
            icon = warningIcon;
        }
        add("West", new ImageCanvas(icon, 33, 33, 5, false));

        if (showDetailsButton) {
            detailsButton.setLabel(resources.getString("EXC_DETAILS"));
            detailsButton.setActionCommand(DETAILS_ACTION);
            detailsButton.addActionListener(this);
            detailsButton.addKeyListener(this);
            buttonPanel.add(detailsButton);
        }

        okButton.requestFocus();
    }

    private Component buildMessagePanel(Throwable t) {
        return new MultiParagraphCanvas(errorMessage(t));
    }

    private String errorMessage(Throwable exception) {
        String message;
        Throwable wrappedCause;

        if (exception == null) {
            return "*** Error - null exception ***";
        }
        String exceptionClassName = exception.getClass().getName();

        // For ThreadDeath on these platforms the message is empty and detailsAllowed is cleared,
        // so showErrorDialog never displays the dialog.
        if ((exception instanceof ThreadDeath) && PlatformInfo.isLinuxJava6OrMac()) {
            detailsAllowed = false;
            return "";
        }

        // Exceptions whose class lies under this package prefix get one fixed localized message,
        // and their own text is ignored.
        if (exceptionClassName.startsWith("com.zalmerix")) {
            return resources.getString("EXC_SSL_INTERNAL_ERROR");
        }

        if (exception instanceof LabelProvider) {
            String key = ((LabelProvider)exception).getLabel();

            // The label is used as a MessageFormat pattern whose {0} is the cause's message, found
            // recursively; with no cause, {0} is empty. For a label "Cannot connect: {0}" wrapping
            // an UnknownHostException, the host error text is nested into the label.
            if (exception instanceof com.pelvaro.client.util.CauseCarrier) {
                // get cause:
                wrappedCause = ((com.pelvaro.client.util.CauseCarrier) exception).getWrappedCause();

                // recurse
                String causeMessage = wrappedCause != null
                                            ? errorMessage(wrappedCause)
                                            : "";

                message = MessageFormat.format(key, causeMessage);
            } else {
                message = key;
            }
        } else if ((ErrorDialog.socks5ExceptionClass != null && ErrorDialog.socks5ExceptionClass.isInstance(exception)) || (ErrorDialog.sslExceptionClass != null && ErrorDialog.sslExceptionClass.isInstance(exception))) {
	    // The class name is kept for the fallback text in case invoking the localized formatter
	    // throws.
	    Object[] args = new Object[] { exception.getClass().getName() };
	    try {
		message = (String)ErrorDialog.messageMethod.invoke(null, new Object[] { exception, ErrorDialog.resources });
	    } catch (Exception ex) {
		// can't do it
		message = MessageFormat.format("Exception in error reporting!  Initial cause: \n\n{0}\n\nNew Exception: {1}", args[0], ex.getClass().getName());
	    }
	} else if (exception instanceof com.pelvaro.client.util.CauseCarrier) {
            // extract cause:
            wrappedCause = ((com.pelvaro.client.util.CauseCarrier) exception).getWrappedCause();

            // recurse:
            message = errorMessage(wrappedCause);
        } else {
            // Subtypes are tested before their supertypes. SecurityException comes before
            // RuntimeException, and NoRouteToHostException and ConnectException come before
            // SocketException, which comes before IOException. Reordering these would give the
            // broader message.
            String key;
            if (exception instanceof SecurityException) {
                key = "EXC_SECURITY";
            } else if (exception instanceof RuntimeException) {
                key = "EXC_RUNTIME";
            } else if (exception instanceof ProtocolException) {
                key = "EXC_PROTOCOL";
            } else if (exception instanceof UnknownHostException) {
                key = "EXC_UNKNOWN_HOST";
            } else if (exception instanceof NoRouteToHostException) {
                key = "EXC_NO_ROUTE_TO_HOST";
            } else if (exception instanceof ConnectException) {
                key = "EXC_CONNECT";
            } else if (exception instanceof AllBrowsersFailedException) {
                key = "EXC_BROWSE_FAILED";
            } else if (exception instanceof SocketException) {
                key = "EXC_SOCKET";
            } else if (exception instanceof IOException) {
                key = "EXC_IO";
            } else {
                key = "EXC_UNKNOWN";
            }

            String template = resources.getString(key);

            // Builds {0} as "class: message", or as just the class name when there is no message.
            // new ConnectException("refused") gives "java.net.ConnectException: refused".
            String fistParam = exception.getLocalizedMessage();
            if (fistParam == null) {
                fistParam = exception.getMessage();
            }
            String secondParam = exception.getClass().getName();
            if (fistParam == null || "".equals(fistParam)) {
                // do not give "java.lang.InterruptedException: null"
                // instead just give "java.lang.InterruptedException"
                fistParam = secondParam;
            } else {
                // we'll show something like, "UnknownHostException: xyz.org"
                fistParam = secondParam + ": " + fistParam;
            }

            message = MessageFormat.format(template, fistParam);
        }
        return message;
    }

    protected void handleAction(String command) {
        // Details is handled here; every other command, OK included, goes to BaseDialog, which
        // throws on anything unknown.
        if (DETAILS_ACTION.equals(command)) {
            showDetails();
        } else {
            super.handleAction(command);
        }
    }

    private void showDetails() {
        // move back the focus to 'okButton' before opening details window.
        okButton.requestFocus();
        // A browser failure shows its per-address cause list; any other throwable shows its stack
        // trace.
        if (throwable instanceof AllBrowsersFailedException) {
            BrowseExceptionDialog.display(this, (AllBrowsersFailedException) throwable);
        } else {
            ExceptionDetailsDialog.display(this, throwable);
        }
    }

    private boolean isDetailsAllowed() {
        return detailsAllowed;
    }

    /**
     * Shows a modal error dialog for the given exception.
     *
     * @param parent
     *      owner component;
     *
     * @param exception
     *      the exception to report; wrapped causes are followed.
     */
    public static void showError(Component parent, Throwable exception) {
	showErrorDialog(parent, exception, false);
    }
    
    /**
     * Shows a modal error dialog and waits until it is closed.
     *
     * @param parent
     *      owner component;
     *
     * @param exception
     *      the exception to report; wrapped causes are followed.
     *
     * @param warning
     *      if {@code true} then a warning icon is shown.
     */
    public static void showErrorDialog(Component parent, Throwable exception, boolean warning) {
        // detect if the exception represents a warning of an internal error:
        boolean useWarningIcon = warning || !(exception instanceof com.pelvaro.client.util.Marker);

        // The warning icon is used when warning is true or the exception is not a Marker. Only a
        // Marker passed with warning false gets the error icon.
        ErrorDialog dialog = new ErrorDialog(StringUtils.getParentFrame(parent),
                                             exception, useWarningIcon);
	// If errorMessage cleared detailsAllowed, the dialog is built but never shown.
	if (dialog.isDetailsAllowed()) {
	    dialog.show();
	    // Polls once a second, swallowing interrupts, until the dialog stops showing, so the
	    // caller returns only after it has closed.
	    while (dialog.isShowing()) {
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException ignored) {}
	    }
	}
    }

    /**
     * Filled lazily by the reflective lookup in initSslSupport.
     */
    static Class exceptionClass;
    static Class resourceBundleClass;

    /**
     * Turns a missing class into NoClassDefFoundError, which is not among the errors
     * initSslSupport catches.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
