/*
 * Shows a throwable's full stack trace in a resizable, read-only text area sized to the trace,
 * with a vertical scrollbar.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.StringUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Used to show a stack trace.
 */
final class ExceptionDetailsDialog extends BaseDialog {

    /**
     * Extra columns added to each line's length. printStackTrace starts each frame line with a
     * tab, which the width measure counts as one character.
     */
    private static final int INDENT = 7;

    private ExceptionDetailsDialog(Frame owner, Throwable ex) {
        super(owner);

        setTitle(resources.getString("EXC_EXCEPTION_DETAILS"));

        addContent(buildStackTraceArea(ex));

        setResizable(true);
    }

    private static Component buildStackTraceArea(Throwable ex) {
        CharArrayWriter wr = new CharArrayWriter();
        PrintWriter out = new PrintWriter(wr);
        ex.printStackTrace(out);
        out.flush();
        out.close();
        String stackTrace = wr.toString();

        // calculate real dimensions:
        int rows = 0;
        int cols = 0;
        // Rows are the non-empty lines, and columns are the longest line plus INDENT, so a
        // 60-character line gives 67 columns.
        StringTokenizer tok = new StringTokenizer(stackTrace, "\n\r");
        while (tok.hasMoreTokens()) {
            cols = Math.max(cols, tok.nextToken().length() + INDENT);
            rows++;
        }

        TextArea area = new TextArea(stackTrace, rows, cols,
                TextArea.SCROLLBARS_VERTICAL_ONLY);
        area.setEditable(false);
        area.setBackground(SystemColor.window);
        area.setForeground(SystemColor.windowText);

        return area;
    }

    /**
     * Parents the dialog to the frame that holds container, then shows it.
     */
    static void display(Component container, Throwable ex) {
        new ExceptionDetailsDialog(StringUtils.getParentFrame(container), ex).show();
    }
}
