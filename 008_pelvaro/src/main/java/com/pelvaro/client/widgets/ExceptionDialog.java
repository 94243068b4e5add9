package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import com.pelvaro.client.StringUtil;

/**
 * An error dialog box that displays a Throwable stack trace in a text area.
 */
final class ExceptionDialog extends AbstractOkDialog {

  private static final int CHAR_PADDING = 7;

  /**
   * Dialog that shows a full stack trace, sized to fit the trace and left resizable.
   */
  private ExceptionDialog(Frame owner, Throwable exception) {
    super(owner);

    // Show the exception title.
    setTitle(messages.getString("EXC_EXCEPTION_DETAILS"));

    Component content = createStackTraceArea(exception);
    addContent(content);
    setResizable(true);
  }

  /**
   * Display the Throwable stack trace in a text area.
   *
   * @param exception  The Throwable to display.
   * @return The Component with the stack trace.
   */
  private static Component createStackTraceArea(Throwable exception) {
    CharArrayWriter buffer = new CharArrayWriter();
    PrintWriter out = new PrintWriter(buffer);

    // Print the exception to the printWriter
    exception.printStackTrace(out);
    out.flush();
    // Closing flushes all text into the buffer before it is read.
    out.close();

    // Find the maxWidth and maxHeight needed for the text area
    String errorText = buffer.toString();
    int maxHeight = 0;
    int maxWidth = 0;

    // Delimiters include both CR and LF, so CRLF line ends count as one break and blank lines are
    // skipped.
    StringTokenizer st = new StringTokenizer(errorText, "\n\r"); //$NON-NLS-1$

    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      // The area is as wide as the longest line plus 7 columns of slack, and as tall as the number
      // of non-empty lines.
      maxWidth = Math.max(maxWidth, tok.length() + CHAR_PADDING);
      ++maxHeight;
    }

    // No scrollbars are shown, so the text area must be big enough to hold the whole trace.
    TextArea ta = new TextArea(errorText, maxHeight, maxWidth,
        TextArea.SCROLLBARS_NONE);
    ta.setEditable(false);
    ta.setBackground(SystemColor.window);
    ta.setForeground(SystemColor.windowText);

    return ta;
  }

  static void display(Component owner, Throwable exception) {
    new ExceptionDialog(StringUtil.getFrame(owner), exception).show();
  }
}
