/*
 * Holds the DocumentCanvas that draws a help page and the TextFlowLayout that lays it out, and
 * tracks the vertical offset itself, passing it to the canvas through setScroll; resetParser gives
 * each newly rendered page a fresh layout.
 */
package com.pelvaro.client.help;

import java.awt.ScrollPane;

class HelpScrollPane extends ScrollPane
{
	private HelpNavigator navigator;

	public FontProvider context;
	public DocumentCanvas content;
	public TextFlowLayout parser;

	private boolean initializing;
	private int scrollY;
	private int scrollStep = 4;
	private int unitSize = 16;

	private int viewWidth;
	private int viewHeight;

	public HelpScrollPane(HelpNavigator navigator)
	{
		this.navigator = navigator;
		context = this.navigator.context;
		setSize(616, 0);
		viewWidth = 616;
		viewHeight = 0;
		content = new DocumentCanvas(this.navigator, this);
		add("Center", content);

		initializing = true;
		validate();
		initializing = false;

		resetParser();
	}

	public void resetParser()
	{
		parser = new TextFlowLayout(navigator, this);
	}

	public int getScrollY()
	{
		return scrollY;
	}

	public boolean scrollBy(int i)
	{
		// The limit lets the page scroll a quarter view past its end: height 1000 in a 400 view
		// gives 600 + 100 = 700. Content shorter than three quarters of the view makes the limit
		// negative, so nothing scrolls.
		int j = parser.totalHeight - content.viewHeight + content.viewHeight / scrollStep;
		if(j < 0)
			return false;
		if(scrollY == 0 && i <= 0)
			return false;
		if(scrollY == j && i >= 0)
			return false;
		scrollY += i;
		if(scrollY < 0)
			scrollY = 0;
		else
		if(scrollY > j)
			scrollY = j;
		content.setScroll(0, scrollY);
		return true;
	}

	public void scrollToTop()
	{
		content.setScroll(0, scrollY * -1);
		scrollY = 0;
	}
}
