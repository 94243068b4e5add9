/*
 * Shows a throwable's full stack trace in a resizable, read-only dialog. showDetails builds the
 * dialog on the owner's frame, and the trace is printed into memory. The text area is then sized
 * in rows and columns to fit that text.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.AppUtil;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;

final class TraceDetailsDialog extends OkDialog {
	private static final int LINE_PADDING = 7;

	private TraceDetailsDialog(Frame parent, Throwable exception) {
		super(parent);

		this.setTitle(resources.getString("EXC_EXCEPTION_DETAILS"));
		// create read-only text area
		this.addContent(createTraceArea(exception));
		this.setResizable(true);
	}

	private static Component createTraceArea(Throwable exception) {
		CharArrayWriter writer = new CharArrayWriter();
		PrintWriter out = new PrintWriter(writer);
		exception.printStackTrace(out);
		// Flushing before toString ensures all buffered trace text has reached the char array.
		out.flush();
		out.close();
		String trace = writer.toString();

		int lines = 0;
		int longestLineLength = 0;
		// Rows count only non-empty lines, because StringTokenizer skips empty tokens between
		// consecutive newlines. Columns are the longest line plus LINE_PADDING, so a 60-character
		// line gives 67.
		StringTokenizer tokenizer = new StringTokenizer(trace, "\n");
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			longestLineLength = Math.max(longestLineLength, line.length()
					+ LINE_PADDING);
			lines++;
		}
		TextArea area = new TextArea(trace, lines, longestLineLength,
				TextArea.SCROLLBARS_NONE);
		area.setEditable(false);
		area.setBackground(SystemColor.window);
		area.setForeground(SystemColor.windowText);
		return area;
	}

	static void showDetails(Component owner, Throwable exception) {
		TraceDetailsDialog dialog = new TraceDetailsDialog(AppUtil.getParentFrame(owner), exception);

		dialog.show();
	}
}
