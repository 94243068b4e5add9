/*
 * Builds a help document as a singly linked list of laid-out lines, with text added through
 * appendText and pushed onto a new line when it overflows the space left before lineState.lineEnd.
 * commitLine finishes the current line: it applies the alignment, grows maxWidth and totalHeight,
 * records whether the line falls in the viewport, and appends a fresh line. Anchors and image URLs
 * are kept beside the lines. Painting uses the line range found from the viewport's scroll offset,
 * and hit testing uses the same range.
 */
package com.pelvaro.client.help;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.net.URL;
import java.util.Vector;

class TextFlowLayout {

	/**
	 * Text gathered while lineState.inTitle is set; it is passed to host.setTitleSuffix when the
	 * next non-title text arrives.
	 */
	private String pendingText;

	public LayoutState lineState;
	private HelpNavigator host;
	private HelpScrollPane parent;
	private DocumentCanvas viewport;
	private Vector anchors;
	private Vector images;

	// Line objects in document
	public LayoutLine currentLine;
	/**
	 * previousLastLine allows removeLastLine to step the tail back once, so that appendLine can
	 * replace the line just appended.
	 */
	private LayoutLine firstLine, lastLine, previousLastLine;
	/**
	 * lastVisibleLine is an exclusive end, and null means the visible range runs to the end of the
	 * list; firstPaintedLine marks where paintPending should start.
	 */
	private LayoutLine firstVisibleLine, lastVisibleLine, firstPaintedLine;

	public int maxWidth;
	public int totalHeight;

	/**
	 * Of these, hitTest returns only UNDEFINED_HIT, when no visible line reports a span at the
	 * point.
	 */
	public static final int UNDEFINED_HIT = -3;
	public static final int OUT_OF_RANGE = -2;
	public static final int NO_HIT = -1;

	public TextFlowLayout(HelpNavigator host, HelpScrollPane parent) {
		this.host = host;
		this.parent = parent;
		viewport = this.parent.content;
		lineState = new LayoutState(this.host, this.parent);
		firstLine = lastLine = previousLastLine = null;
		firstVisibleLine = lastVisibleLine = firstPaintedLine = null;
		// lineState must exist before this call because appendLine reads lineState.lineStart.
		currentLine = appendLine();
		totalHeight = 0;
		maxWidth = 0;
		pendingText = null;
		anchors = new Vector();
		images = new Vector();
	}

	/**
	 * Returns the fragment identifier at document position (x,y) among the
	 * visible lines, or UNDEFINED_HIT if no visible line reports a hit there.
	 */
	public int hitTest(int x, int y) {
		int hit = UNDEFINED_HIT;
		LayoutLine line = firstVisibleLine;
		while ((line != null) && (line != lastVisibleLine) && (hit == UNDEFINED_HIT)) {
			if ((y>=line.getY()) && (y<line.getBottom())) hit = line.spanAt(x, y);
			line = line.getNextLine(); 
		}
		return hit;
	}

	public int addImage(String linkName) {
		URL url = host.resolveUrl(linkName);
		if (url != null) {
			images.addElement(url);
		}
		return images.size()-1;
	}

	public void addAnchor(String anchorName) {
		// The anchor's position is the bottom of all committed content at the moment the anchor is
		// added.
		PositionedText anchor = new PositionedText(anchorName, totalHeight);
		anchors.addElement(anchor);
	}

	public URL getImage(int index) {
		if ((index >= 0) && (index<images.size())) {
			return (URL) images.elementAt(index);
		} else {
			return null;
		}
	}

	public int findAnchor(String anchorName) {
		if (anchorName == null) return -1;
		for (int i=0; i<anchors.size(); i++) {
			PositionedText anchor = (PositionedText)anchors.elementAt(i); 
			if (anchorName.equals(anchor.getText()))
				return anchor.getPosition();
		}
		return -1;
	}

	public void setVisibleRange(int visibleTop, int visibleBottom) {
		LayoutLine line = firstLine;
		// firstVisibleLine is the first line whose bottom reaches visibleTop.
		while ((line != null) && (line.getBottom() < visibleTop))
			line = line.getNextLine();
		firstVisibleLine = line;

		while ((line != null) && (line.getY() < visibleBottom))
			line = line.getNextLine();
		// This stops at the first line starting at or below visibleBottom, so that line is not
		// painted.
		lastVisibleLine = line;
	}

	public void paintVisible(Graphics g) {
		int visibleTop = viewport.pointY;
		int visibleBottom = viewport.pointY + viewport.viewHeight;
		setVisibleRange(visibleTop, visibleBottom);
		LayoutLine line = firstVisibleLine;
		while ((line != lastVisibleLine) && (line != null)) {
			line.paint(g, host.context);
			line = line.getNextLine(); 
		}
		// Everything in view has just been painted, so nothing is left pending.
		firstPaintedLine = null;
	}

	public void paintPending(Graphics g) {
		if (firstPaintedLine != null) {
			LayoutLine line = firstPaintedLine;
			while ((line != null) && (line != currentLine)) {
				line.paint(g, host.context);
				line = line.getNextLine();
			}
		}
		firstPaintedLine = null;
	}

	public void flushAndPaint(Graphics g) {
		commitLine();
		paintVisible(g);
	}

	public void appendText(String text) {
		appendText(text, true);
	}

	public void appendText(String text, boolean useSpace) {
		if (text == null) {
			return;
		}

		// if we're in buffering mode, simply collect text here and return
		if (lineState.inTitle) {
			if ((pendingText != null)) {
				pendingText = pendingText + " " + text;
			} else {
				pendingText = text;
			}
			return;
		} else if (pendingText != null) {
			host.setTitleSuffix(pendingText);
			pendingText = null;
		}

		Font f = host.context.getFont(lineState.fontIndex);
		FontMetrics fm = parent.content.getFontMetrics(f);

		// A line that reports itself full gets no leading space, and it is never wrapped here.
		if (currentLine.isFull()) useSpace = false;
		int textWidth = fm.stringWidth(text);
		if (useSpace) textWidth +=fm.stringWidth(" ");
		// Example: with lineEnd 400, a line ending at 380 and a 30-pixel word plus space, 30 > 20,
		// so unless the text is preformatted it starts a new line and loses the space.
		int maxLineWidth = lineState.lineEnd - currentLine.getRight();
		if ((!lineState.preformatted) &&
				(!currentLine.isFull()) && (textWidth > maxLineWidth)) {
			startNewLine();
			useSpace = false;
		}

		if (text.equals("\n")) {
			// A newline forces a line break with no blank space added.
			breakLines(0);
			return;
		}

		if (useSpace) text = " " + text;
		int width = fm.stringWidth(text);
		currentLine.addText(text, width, fm.getHeight());
	}

	private LayoutLine appendLine() {
		// New lines start at lineState.lineStart, so lineY has to be set before this call.
		LayoutLine line = new LayoutLine(lineState, lineState.lineStart);
		if (firstLine == null) {
			firstLine = lastLine = line;
			line.setNextLine(null);
		} else {
			lastLine.setNextLine(line);
			previousLastLine = lastLine;
			lastLine = line;
			line.setNextLine(null);
		}
		return line;
	}

	/**
	 * With one line the list empties; otherwise only one step back is possible until the next
	 * appendLine sets previousLastLine again.
	 */
	private void removeLastLine() {
		if (firstLine == lastLine) {
			firstLine = lastLine = previousLastLine = null;
		} else if (previousLastLine != null) {
			lastLine = previousLastLine;
			previousLastLine = null;
		}
	}

	public void breakLines(int blankLines) {
		int oldHeight = totalHeight;
		commitLine();
		int blankSpace = 0;
		// No blank space is added at the very top of the document.
		if (totalHeight > 0) {
			Font f = host.context.getFont(lineState.fontIndex);
			FontMetrics fm = parent.content.getFontMetrics(f);
			int height = fm.getHeight();
			blankSpace = blankLines * height;
		}

		if (totalHeight != oldHeight) {
			lineState.lineStart = totalHeight + blankSpace;
		} else if (blankSpace > (lineState.lineStart - totalHeight)) {
			lineState.lineStart = totalHeight + blankSpace;
		}
		// This replaces the empty line that commitLine appended at the old lineStart with one at
		// the new position.
		removeLastLine();
		currentLine = appendLine();
	}

	public void startNewLine() {
		commitLine();
		lineState.lineStart =  totalHeight;
		removeLastLine();
		currentLine = appendLine();
	}

	public void commitLine() {
		int alignment = lineState.currentAlign;
		// A full line is swapped for a fresh one at lineState.lineStart, without changing the
		// extents or visibility.
		if (currentLine.isFull()) {
			removeLastLine();
			currentLine = appendLine();
			return;
		} else if (alignment == 1) {	// centered
			currentLine.centerHorizontally();
		} else if (alignment == 2) {	// right-aligned
			currentLine.alignRight();
		}

		if (currentLine.getRight() > maxWidth) 
			maxWidth = currentLine.getRight();
		if (currentLine.getBottom() > totalHeight) 
			totalHeight = currentLine.getBottom();

		int visibleTop = viewport.pointY;
		int visibleBottom = viewport.pointY + viewport.viewHeight;		
		// The line overlaps the viewport: the first such commit sets firstVisibleLine, and later
		// ones move lastVisibleLine.
		if ((currentLine.getBottom() > visibleTop) &&
				(currentLine.getY() < visibleBottom)) {
			if (firstVisibleLine == null) {
				firstVisibleLine = currentLine;
			} else {
				lastVisibleLine = currentLine;
			}
			if (firstPaintedLine == null) {
				firstPaintedLine = currentLine;
			}
		}

		currentLine = appendLine();
	}

	public void appendPlainText(String text) {
		if (text == null) return;
		TagParser p = new TagParser(text);
		lineState.handleTag(p);
	}

}
