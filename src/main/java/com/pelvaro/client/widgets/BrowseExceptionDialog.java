/*
 * Shows a resizable dialog that lists each browser address with the cause it failed with, one per
 * line, in a read-only text area sized to fit the text.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.browse.AllBrowsersFailedException;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

final class BrowseExceptionDialog extends BaseDialog {

    private BrowseExceptionDialog(Frame owner, AllBrowsersFailedException exc) {
        super(owner);

        setTitle(resources.getString("EXC_EXCEPTION_DETAILS"));

        addContent(buildDetailsArea(exc));

        setResizable(true);
    }

    private static Component buildDetailsArea(AllBrowsersFailedException exc) {
        String[] addresses = exc.browserAddresses;
        Throwable[] causes = exc.causes;

        CharArrayWriter wr = new CharArrayWriter();
        PrintWriter out = new PrintWriter(wr);
        // Addresses and causes are parallel arrays, so causes must be at least as long as
        // addresses. An address with a null cause is left out.
        for (int i = 0; i < addresses.length; i++) {
            if (causes[i] != null) {
                out.print(addresses[i]);
                out.print(": ");
                out.println(causes[i].toString());
            }
        }
        out.flush();
        out.close();
        String details = wr.toString();

        // calculate real dimensions:
        int rows = 0;
        int cols = 0;
        // Counts the lines and the longest line so the area fits without scrollbars. Lines of 30
        // and 45 characters give 2 rows and 45 columns.
        StringTokenizer tok = new StringTokenizer(details, "\n\r");
        while (tok.hasMoreTokens()) {
            cols = Math.max(cols, tok.nextToken().length());
            rows++;
        }

        TextArea area = new TextArea(details, rows, cols,
                TextArea.SCROLLBARS_NONE);
        area.setEditable(false);
        area.setBackground(SystemColor.window);
        area.setForeground(SystemColor.windowText);

        return area;
    }

    /**
     * Parents the new dialog to the frame that holds container, then shows it.
     */
    static void display(Component container, AllBrowsersFailedException exc) {
        BrowseExceptionDialog dlg = new BrowseExceptionDialog(
                                            StringUtils.getParentFrame(container),
                                            exc);
        dlg.show();
    }
}
