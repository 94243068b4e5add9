/*
 * Holds one laid-out line of a help page as a linked list of RenderItem spans, painted left to
 * right from x, with lines chained through nextLine. Each span takes the owning LayoutState's font
 * index, color and anchor index when it is created, so a style change needs startNewSpan. The line
 * also observes inline images: it waits for their size while adding them and repaints itself once
 * one has loaded.
 */
package com.pelvaro.client.help;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

class LayoutLine implements ImageObserver
{
	public int x, y;
	public int width, height;
	private RenderItem firstSpan;
	private RenderItem lastSpan;
	public RenderItem currentSpan;
	public RenderItem previousSpan;
	private LayoutLine nextLine;
	private LayoutState owner;
	private boolean aborted;
	private HelpScrollPane view;

	static Toolkit toolkit;

	public LayoutLine(LayoutState layoutstate, int i)
	{
		owner = layoutstate;
		x = owner.lineLeft;
		y = i;
		height = 0;
		width = 0;
		nextLine = null;
		lastSpan = null;
		firstSpan = null;
		previousSpan = null;
		currentSpan = newSpan();
		// With a positive indent, the first span is a STYLE_LINE span as wide as the indent and is
		// kept as previousSpan; text then starts in a second span.
		if (owner.indent > 0)
		{
			previousSpan = currentSpan;
			previousSpan.setColor(RenderItem.STYLE_LINE, owner.indent, owner.textColor);
			width = owner.indent;
			currentSpan = newSpan();
		}
	}

	public int spanAt(int i, int j)
	{
		RenderItem renderitem = firstSpan;
		// -3 stays the result when no span covers the x coordinate; otherwise the covering span's
		// hitTest answers.
		int k = -3;
		int l = x;
		for (; renderitem != null && k == -3; renderitem = renderitem.getNext())
		{
			if (i >= l && i < l + renderitem.width)
				k = renderitem.hitTest(i, j);
			l += renderitem.width;
		}

		return k;
	}

	public void paint(Graphics graphics, FontProvider fontprovider)
	{
		RenderItem renderitem = firstSpan;
		int i = x;
		// Negative x is clamped only for painting; spanAt still measures from x.
		if (i < 0)
			i = 0;
		while (renderitem != null)
		{
			renderitem.paint(graphics, fontprovider, i, y, height);
			i += renderitem.width;
			renderitem = renderitem.getNext();
		}
	}

	public int getRight()
	{
		return x + width;
	}

	public int getY()
	{
		return y;
	}

	public int getBottom()
	{
		return y + height;
	}

	public boolean isFull()
	{
		// True when the line has no width beyond previousSpan, or no width at all. An indent of 20
		// alone gives 20 - 20 = 0, so true; after 30 pixels of text it is false.
		if (previousSpan != null && width - previousSpan.width <= 0)
			return true;
		if (width > 0)
			return false;
		return true;
	}

	public void addText(String text, int textWidth, int textHeight)
	{
		width += textWidth;
		if (textHeight > height)
			height = textHeight;
		currentSpan.appendText(text, textWidth);
	}

	private Image loadImage(URL url)
	{
		if (toolkit == null)
			toolkit = Toolkit.getDefaultToolkit();
		return toolkit.getImage(url);
	}

	public void addImage(URL url, int i, int j, HelpScrollPane helpscrollpane)
	{
		Image image = loadImage(url);
		if (image == null)
			return;
		aborted = false;
		view = helpscrollpane;
		// Poll until the image reports its size or loading fails
		while ((i <= 0 || j <= 0) && !aborted)
		{
			// A size passed in above zero skips the wait for that dimension.
			if (i <= 0)
				i = image.getWidth(this);
			if (j <= 0)
				j = image.getHeight(this);
		}

		// The image gets its own span, with fresh spans before and after it so neighbouring text
		// stays in separate spans.
		if (!aborted)
		{
			startNewSpan();
			width += i;
			if (j > height)
				height = j;
			currentSpan.setImage(image, i, this);
			startNewSpan();
		}
	}

	public boolean imageUpdate(Image image, int infoflags, int j, int k, int l, int i1)
	{
		// On ALLBITS the line repaints itself once the image has fully loaded. Returning true asks
		// for more updates.
		if ((infoflags & ABORT) != 0 || (infoflags & ERROR) != 0)
		{
			// Ends the wait in addImage, which then leaves the image out.
			aborted = true;
			return false;
		}
		if ((infoflags & ALLBITS) != 0)
		{
			Graphics g = view.content.getGraphics();
			view.content.applyClip(g);
			paint(g, view.context);
			g.dispose();
			return false;
		}
		else
		{
			return true;
		}
	}

	private RenderItem newSpan()
	{
		RenderItem renderitem = new RenderItem(owner.fontIndex, owner.textColor, owner.anchorIndex);
		if (firstSpan == null)
		{
			firstSpan = lastSpan = renderitem;
			renderitem.setNext(null);
		}
		else
		{
			lastSpan.setNext(renderitem);
			lastSpan = renderitem;
			renderitem.setNext(null);
		}
		return renderitem;
	}

	public void startNewSpan()
	{
		currentSpan = newSpan();
	}

	public void centerHorizontally()
	{
		int i = owner.lineEnd - owner.lineLeft;
		x = owner.lineLeft;
		// Centers the line in the space between lineLeft and lineEnd: 10 to 610 with width 200
		// gives x = 10 + 200 = 210.
		x += (i - width) / 2;
	}

	public void alignRight()
	{
		x = owner.lineEnd - width;
	}

	public LayoutLine getNextLine()
	{
		return nextLine;
	}

	public void setNextLine(LayoutLine layoutline)
	{
		nextLine = layoutline;
	}
}
