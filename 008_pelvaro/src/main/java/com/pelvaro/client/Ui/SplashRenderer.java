package com.pelvaro.client.Ui;

import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
   This class renders the splash screen shown on the canvas while the
   session is not connected, including the status string.
*/
public final class SplashRenderer
{
	/**
	 * Images shared by all instances, loaded only once.
	 */
	private static Image brandImage;
	/**
	 * The images are static, so they are loaded once and shared by every renderer.
	 */
	private static Image logoImage;

	/** Various text strings (except of course the dynamic status text). */
	private static final String copyrightLine1 = "\u00A9 Copyright 1990-2002 Example Corp.  Example, ICA, MetaFrame";
	private static final String copyrightLine2 = "and WinFrame are registered trademarks of Example Corp.";
	private static String versionText;

	/** High level control of layout and painting framework. */
	private String statusText;

	/**
	 * The owner supplies the size, the fonts and the image observer for drawing.
	 */
	Component owner;

	/** Basic layout "computed size" information. */
	private int logoTop;
	private int logoBottom;
	private int logoLeft;
	private int logoRight;
	private int brandWidth;
	private int brandHeight;
	private int splitX;
	private Font copyrightFont;
	private Font versionFont;
	private Font statusFont;
	private int copyrightLine1Y;
	private int copyrightLine2Y;
	private int copyrightLine1Baseline;
	private int copyrightLine2Baseline;
	private int copyrightLine1X;
	private int copyrightLine1Right;
	private int versionX;
	private int versionBaseline;
	private int statusX;
	private int statusBaseline;

	private static final boolean showBorder = false;
	private static final String brandImagePath =
	"com/pelvaro/client/citrixman.gif"; 
	private static final String logoImagePath =
	"com/pelvaro/client/icalogo.gif";  

	/**
	 * Creates a new instance of SplashRenderer.
	 */
	public SplashRenderer(Component owner)
	{
		this.owner = owner;

		/* Static loading for class. */
		try {
			// Each image is loaded only while still null. A failure leaves it null, and draw then
			// skips it.
			if (brandImage == null) {
				brandImage = StringUtil.loadImage(owner,
							   brandImagePath);
			}
			if (logoImage == null) {
				logoImage = StringUtil.loadImage(owner,
							  logoImagePath);
			}
		} catch (Throwable t) {/* Ignored. */}

		if (versionText == null) {
			versionText = " 6.30.1298  ";
		}
	}//end SplashRenderer(...)


	/**
	 * Sets the status text that may appear near the center of the canvas.
	 * @param newText		status text
	 */
	public void setStatusText(String newText)
	{
		statusText = newText;
	}//end setStatusText(...)


	/**
	 * Passive method that is used to update extents and metrics
	 * information used by the splash renderer.
	 */
	private void computeLayout() 
	{
		/* 
		   General layout information.
		*/
		Dimension size = owner.getSize();

		/*
		  Get measurements for the branding bitmap.  This is the
		  reference point for many of the splash screen components.
		 */
		if (brandImage != null) {
			int dx = brandImage.getWidth(owner);
			int dy = brandImage.getHeight(owner);
			// The size stays unchanged while the image reports -1 because it has not loaded yet.
			if (dx > 0 && dy > 0) {
				brandWidth = dx;
				brandHeight = dy;
			}
		}

		/*
		  Default logo position while the logo size is unknown.
		*/
		logoTop = logoBottom = size.height / 2;
		
		/*
		  Get measurements for the logo image.
		*/
		if (logoImage != null) {
			int dx = logoImage.getWidth(owner);
			int dy = logoImage.getHeight(owner);
			if (dx > 0 && dy > 0) {
				// This centers the logo without going left of half the brand width: width 640 and
				// logo 200 give 220.
				logoLeft = Math.max((size.width - dx) / 2, brandWidth / 2);
				// This places the logo above center: height 480 and logo 100 give 152.
				logoTop = Math.max((int)(0.4 * (size.height - dy)), brandHeight / 2);
				logoRight = logoLeft + dx;
				logoBottom = logoTop + dy;
			}
		}

		/* 
		   Measure the version info string.
		*/
		if (versionFont == null) {
			Font font = owner.getFont();
			if (font != null) {
				String name = font.getName();
				int fontStyle = font.getStyle();
				fontStyle |= Font.BOLD;
				// The version font is bold and 1.25 times the owner font, so a 12-point font gives
				// 15.
				int fontSize = (int)(1.25 * font.getSize());
				versionFont = new Font(name, fontStyle, fontSize);
			}
		}
		if (versionFont != null) {
			FontMetrics fontMetrics = owner.getFontMetrics(versionFont);
			int stringSize = fontMetrics.stringWidth(versionText);
			int deltaY = fontMetrics.getHeight();
			// The version text is right-aligned flush to the right edge.
			versionX = size.width - stringSize;
			versionBaseline = size.height - 
				fontMetrics.getDescent() - fontMetrics.getLeading();
		}

		// The split is the version x or 7/8 of the width, whichever is smaller, but never left of
		// the logo. Width 640 gives at most 560.
		splitX = Math.min(versionX, (size.width * 7 / 8));
		splitX = Math.max(splitX, logoRight);

		/*
		  Measure the copyright notice.
		 */
		if (copyrightFont == null) {
			Font font = owner.getFont();
			if (font != null) {
				String name = font.getName();
				int fontStyle = font.getStyle();
				int fontSize = (int)(0.75 * font.getSize());
				copyrightFont = new Font(name, fontStyle, fontSize);
			}
		}
		if (copyrightFont != null) {
			FontMetrics fontMetrics = owner.getFontMetrics(copyrightFont);
			int stringSize, stringSize1, stringSize2;
			stringSize1 = fontMetrics.stringWidth(copyrightLine1);
			stringSize2 = fontMetrics.stringWidth(copyrightLine2);
			stringSize = Math.max(stringSize1, stringSize2);
			int deltaY = fontMetrics.getHeight();
			// One line height is left as a gap below the logo.
			copyrightLine1Y = logoBottom + deltaY;
			copyrightLine1Baseline = copyrightLine1Y + fontMetrics.getLeading() +
				fontMetrics.getAscent();
			copyrightLine2Baseline = copyrightLine1Baseline + deltaY;
			copyrightLine2Y = copyrightLine1Y + 2 * deltaY;
			copyrightLine1X = (size.width - stringSize) / 2;
			copyrightLine1Right = copyrightLine1X + stringSize;
		}

		/*
		  Measure the big status text.
		 */
		Font font = owner.getFont();
		if (font != null) {
			// An application font is used unchanged.
			if (!Platform.isApplicationFont(font)) {
				String name = font.getName();
				int fontStyle = font.getStyle();
				fontStyle |= Font.BOLD;
				int fontSize = (int)(1.3 * font.getSize());
				font = new Font(name, fontStyle, fontSize);
			}
		}
		statusFont = font;
		if (statusFont != null) {
			FontMetrics fontMetrics = owner.getFontMetrics(statusFont);
			if (statusText != null) {
				int stringSize = fontMetrics.stringWidth(statusText);
				int deltaY = (fontMetrics.getMaxAscent() +
					      fontMetrics.getMaxDescent() +
					      fontMetrics.getLeading());
				statusX = (size.width - stringSize) / 2;
				statusBaseline = fontMetrics.getMaxAscent() +
				    fontMetrics.getLeading() + (copyrightLine2Y + size.height - deltaY) / 2;
			}
		}

	}//end computeLayout()


	/**
	 * Draws the image on the specified graphics instance.
	 *
	 * @param g    The graphics to draw the image on.
	 */
	public void draw (Graphics g) 
	{
		// The layout is recomputed on every draw, so size and status text changes apply at once.
		computeLayout();
		Dimension size = owner.getSize();

		/*
		  Fill the area left of the split with white.
		 */
		g.setColor(Color.white);
		// Only the area left of the split is cleared; the band below covers the rest.
		g.fillRect(0, 0, splitX, size.height);

		/*
		  Decorate splash representation.
		 */
		if (logoImage != null) {
			g.drawImage(logoImage, logoLeft, logoTop, owner);
		}
		if (brandImage != null) {
			g.drawImage(brandImage, 0, 0, owner);
		}

		/*
		  Draw the striped band right of the split.
		*/
		g.setColor(Color.red);
		int deltaX = size.width - splitX;
		int dyFrame = 6;
		int stripeHeight = 3;
		g.fillRect(splitX, 0, deltaX, size.height);
		g.setColor(new Color(0xff4050));
		int dx = splitX;
		// A 3-pixel stripe is drawn every 12 pixels, and the loop runs past the bottom so the last
		// stripe is not cut short.
		for (int y = 0; y < (size.height + dyFrame * 2); y += dyFrame * 2) {
			g.fillRect(dx, y, deltaX, stripeHeight);
		}

		/*
		  Draw the copyright notice.
		 */
		if (copyrightFont != null) {
			g.setColor(Color.black);
			g.setFont(copyrightFont);
			g.drawString(copyrightLine1, copyrightLine1X, copyrightLine1Baseline);
			g.drawString(copyrightLine2, copyrightLine1X, copyrightLine2Baseline);
		}

		/*
		  Draw the version info string.
		*/
		if (versionFont != null) {
			g.setFont(versionFont);
			g.drawString(versionText, versionX, versionBaseline);
		}

		/*
		  Draw the big status bar text.
		 */
		if (statusFont != null && statusText != null) {
			g.setFont(statusFont);
			g.drawString(statusText, statusX, statusBaseline);
		}
	}//end draw()

}//end SplashRenderer
