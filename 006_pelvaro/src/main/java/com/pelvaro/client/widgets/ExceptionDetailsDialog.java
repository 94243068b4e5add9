/*
 * Shows a Throwable's stack trace in a read-only, resizable dialog. showDialog finds the frame for
 * the given component and builds the dialog. The constructor then adds a text area that
 * createStackTraceArea fills with the printed trace and sizes to fit it.
 */
package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

final class ExceptionDetailsDialog extends BaseDialog
{
    private static final int COLUMN_PADDING = 7;

    private ExceptionDetailsDialog(Frame parent, Throwable ex)
    {
        super(parent);
        setTitle(messages.getString("EXC_EXCEPTION_DETAILS"));
        addContent(createStackTraceArea(ex));
        setResizable(true);
    }

    private static Component createStackTraceArea(Throwable ex)
    {
        CharArrayWriter buffer = new CharArrayWriter();
        PrintWriter writer = new PrintWriter(buffer);
        ex.printStackTrace(writer);
        writer.flush();
        writer.close();
        String stackTrace = buffer.toString();

        int lines = 0;
        int columns = 0;

        // Splitting on both characters turns a \r\n pair into one line break, because empty tokens
        // are skipped. Each line adds one row, and columns follow the longest line plus padding,
        // so a 60-character line gives 67 columns.
        StringTokenizer tokenizer = new StringTokenizer(stackTrace, "\n\r");
        while (tokenizer.hasMoreTokens()) 
        { 
            columns = Math.max(columns, tokenizer.nextToken().length() + COLUMN_PADDING); 
            lines++; 
        }

        TextArea textArea = new TextArea(stackTrace, lines, columns, TextArea.SCROLLBARS_VERTICAL_ONLY);
        textArea.setEditable(false);
        textArea.setBackground(SystemColor.window);
        textArea.setForeground(SystemColor.windowText);

        return textArea;
    }

    static void showDialog(Component parent, Throwable ex)
    {
        // The dialog is parented on the frame that getFrame returns for the given component, then
        // shown at once.
        new ExceptionDetailsDialog(com.pelvaro.client.ProxyUtils.getFrame(parent), ex).show();
    }
}
