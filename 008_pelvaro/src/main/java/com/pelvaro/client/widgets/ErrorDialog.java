package com.pelvaro.client.widgets;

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

import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.util.FatalException;
import com.pelvaro.client.util.Labeled;
import com.pelvaro.client.util.Marker;
import com.pelvaro.client.util.WrappedException;

/**
 * A simple hybrid message/error dialog box.  Controls the switching
 * on Java exception types.
 */
public final class ErrorDialog extends AbstractOkDialog {
  /**
   * Error dialog that turns an exception into a readable message and can offer a Details button
   * that opens the stack trace.
   */
  private final static String DETAILS_COMMAND = "DETAILS"; //$NON-NLS-1$

  private static Image errorIcon = null;
  private static Image warningIcon = null;

  private static Class socks5ExceptionClass;
  private static Class sslExceptionClass;
  private static Method messageMethod;

  static {
    // The SDK exception types are looked up only when the SSL flag is set; otherwise they stay
    // null and those checks are skipped.
    if (Platform.hasSslFlag()) {
      loadOptionalClasses();
    }
  }

  private static void loadOptionalClasses() {
    try {
      socks5ExceptionClass =
        Class.forName("com.pelvaro.sdk.security.exceptions.Socks5Exception");
      sslExceptionClass =
        Class.forName("com.pelvaro.sdk.security.exceptions.SslException");
      // messageMethod is looked up as a static method taking an Exception and a ResourceBundle,
      // then called with a null target.
      Class c = Class.forName("com.pelvaro.client.widgets.p");
      messageMethod =
        c.getMethod("getMessage", new Class[] {
                    exceptionClass != null
                    ? exceptionClass : (exceptionClass = loadClass("java.lang.Exception")),
                    resourceBundleClass != null
                    ? resourceBundleClass : (resourceBundleClass = loadClass("java.util.ResourceBundle"))});
    } catch (ClassNotFoundException e) {
      // When any lookup fails, all three fields are cleared together so that none is left half
      // set.
      sslExceptionClass = null;
      socks5ExceptionClass = null;
      messageMethod = null;
    } catch (NoSuchMethodException nsme) {
      sslExceptionClass = null;
      socks5ExceptionClass = null;
      messageMethod = null;
    } catch (java.lang.ClassFormatError e) {
      sslExceptionClass = null;
      socks5ExceptionClass = null;
      messageMethod = null;
    }
  }

  private Throwable exception;
  private Button detailsButton = new Button();
  private boolean detailsEnabled = true;

  /*
   * If the exception is an instance of UnknownHostException,
   * NoRouteToHostException, ConnectException, or it is Marked as a well known
   * exception, return false
   *
   * @param e The exception to look at.
   * @return False if the exception is well known.
   */
  private boolean shouldShowDetails(Throwable e) {
    // Request permission to read system properties.
    if (Platform.needsLegacyWorkaround()) {
      // On the legacy platform, a privilege is requested before the system property can be read.
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
    }

    // A system property can force the details button.
    try {
      // If the property is set at all, the button is shown regardless of the exception type.
      if (System.getProperty("ForceDetailsButton") != null) {
        return true;
      }
    } catch (SecurityException se) {
      // do nothing
    }

    // Well-known network failures and exceptions marked with Marker get no Details button.
    return !(e instanceof Marker)
      && !(e instanceof UnknownHostException)
      && !(e instanceof NoRouteToHostException)
      && !(e instanceof ConnectException);
  }

  private ErrorDialog(Component owner, Throwable exception, boolean warning) {
    super(owner);

    boolean showDetails = shouldShowDetails(exception);
    // set the Title which is a constant
    setTitle(messages.getString(showDetails ? "EXC_EXCEPTION" : "EXC_ERROR"));

    // Give the exception message to the user.
    Component message = createMessageComponent(exception);
    addContent(message);

    // Save a reference to the exception for the details dialog box.
    this.exception = exception;

    // Display the correct image based on the severity of the exception.
    if (errorIcon == null) {
      errorIcon = StringUtil.loadImage(this, "com/pelvaro/client/error.gif");
    }
    if (warningIcon == null) {
      warningIcon = StringUtil.loadImage(this, "com/pelvaro/client/warning.gif");
    }

    Image icon = errorIcon;
    if (warning) {
      icon = warningIcon;
    }

    // The icon is 33 by 33 and sits to the left of the message.
    add("West", new ImageCanvas(icon, 33, 33, 5, false));

    if (showDetails) {
        detailsButton.setLabel(messages.getString("EXC_DETAILS"));
        detailsButton.setActionCommand(DETAILS_COMMAND);
        detailsButton.addActionListener(this);
        detailsButton.addKeyListener(this);
        buttonPanel.add(detailsButton);
    }

    // This is also done again when the window opens, because focus requested before the dialog is
    // shown may not take.
    okButton.requestFocus();
  }

  /**
   * Create the UI message component.
   * @param e The Throwable that represents the error.
   * @return The component that represents the high level error to the user.
   */
  private Component createMessageComponent(Throwable e) {
    return new MultiParagraphCanvas(describeException(e));
  }

  /**
   * This method will translate a Throwable exception into a human readable
   * format.  It will pick any particular message(s) and perform translation.
   * @param e The exception to translate.
   * @return A human readable error.
   */
  private String describeException(final Throwable e) {
    if (e == null) {
      return "*** Error - null exception ***";
    }
    String name = e.getClass().getName();

    // On this platform ThreadDeath shows nothing: detailsEnabled is cleared, and showError then
    // never shows the dialog.
    if (e instanceof ThreadDeath && Platform.isLinuxJava16Plus()) {
      // Suppress the dialog for this case.
      detailsEnabled = false;
      return "";
    }

    // Internal errors from the zalmerix packages are collapsed into one generic SSL message.
    if (name.startsWith("com.zalmerix")) {
      return messages.getString("EXC_SSL_INTERNAL_ERROR");
    }

    // Let the application-specific exception deal with its own error message
    if (e instanceof Labeled) {
      Labeled l = (Labeled) e;
      String s = l.getLabel();

      // Fill in the description of the nested exception, if any.
      if (e instanceof WrappedException) {
        Throwable eNested = ((WrappedException) e).getNestedException();
        // The label works as a MessageFormat pattern whose {0} is replaced by the description of
        // the nested exception, or by an empty string.
        s = MessageFormat.format(s, new Object[]{(eNested != null)
                                                 ? describeException(eNested) : ""});
      }

      return s;
    }

    // Checked before WrappedException, so these SDK types use their own message even if they also
    // wrap another exception.
    if ((socks5ExceptionClass != null && socks5ExceptionClass.isInstance(e))
        || (sslExceptionClass != null && sslExceptionClass.isInstance(e))) {
      // Get the user message from the SDK helper
      Object[] params = new Object[] { e.getClass().getName() };
      try {
        // If the invocation fails, the message falls back to naming the original exception class
        // and the class of the new exception.
        return (String)messageMethod.invoke(null, new Object[] {e, messages});
      } catch (Exception ime) {
        return MessageFormat.format("Exception in error reporting!  Initial cause: \n\n" +
                                    "{0}" + "\n\n" +
                                    "New Exception: {1}",
                                    new Object[] {
                                    params[0], ime.getClass().getName()});
      }
    }

    // A plain wrapper that has no label is described by the exception it wraps.
    if (e instanceof WrappedException) {
      Throwable eNested = ((WrappedException) e).getNestedException();
      return describeException(eNested);
    }

    // Generate a readable message.
    String errorKey = ((e instanceof SecurityException)
                       ? "EXC_SECURITY"
                       : ((e instanceof RuntimeException)
                          ? "EXC_RUNTIME"
                          : ((e instanceof ProtocolException)
                             ? "EXC_PROTOCOL"
                             : ((e instanceof UnknownHostException)
                                ? "EXC_UNKNOWN_HOST"
                                : ((e instanceof NoRouteToHostException)
                                   ? "EXC_NO_ROUTE_TO_HOST"
                                   : ((e instanceof ConnectException)
                                      ? "EXC_CONNECT"
                                      : ((e instanceof SocketException)
                                         ? "EXC_SOCKET"
                                         : ((e instanceof IOException)
                                            ? "EXC_IO"
                                            : "EXC_UNKNOWN"))))))));

    String pattern = messages.getString(errorKey);

    // Prefer the localized message
    String localizedMessage = e.getLocalizedMessage();
    String errorMessage = (localizedMessage != null)
                          ? localizedMessage : e.getMessage();

    // Use the name of the exception if no message.
    name = (errorMessage == null || "".equals(errorMessage))
      ? name : name + ": " + errorMessage;

    return MessageFormat.format(pattern, new Object[]{name});
  }

  protected void handleAction(String actionCommand) {
    if (DETAILS_COMMAND.equals(actionCommand)) {
      showDetails();
    } else {
      super.handleAction(actionCommand);
    }
  }

  private void showDetails() {
      okButton.requestFocus();
      ExceptionDialog.display(this, exception);
  }

  private boolean isDetailsEnabled() {
    return detailsEnabled;
  }

  public static void showError(Component owner, Throwable error) {
    showError(owner, error, false);
  }

  /**
   * Shows the error dialog.  Convenience method that constructs an instance
   * of the class and displays the dialog box.
   * @param owner Parent component for the error dialog.
   * @param error The error to report to the client.
   * @param force Whether to show the warning icon regardless of the error type.
   */
  public static void showError(Component owner, Throwable error, boolean force) {
    // Despite its name, `message` selects the warning icon: any error that is not a
    // FatalException, or any error when force is set.
    boolean message = force || (!(error instanceof FatalException));
    ErrorDialog dialog = new ErrorDialog(StringUtil.getFrame(owner), error, message);
    if (dialog.isDetailsEnabled()) {
      dialog.show();

      // show() on a modal dialog usually blocks already; this loop also waits until the dialog is
      // gone, polling once a second.
      while (dialog.isShowing()) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  static Class exceptionClass, resourceBundleClass;

  /**
   * Turns a missing core class into an Error, so a failing lookup escapes the checked-exception
   * handlers in loadOptionalClasses.
   */
  static Class loadClass(String className)  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
