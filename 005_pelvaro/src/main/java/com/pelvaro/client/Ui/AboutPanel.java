package com.pelvaro.client.Ui;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * This class implements the about box panel. It shows the splash image
 * with the version and build strings overlaid on it.
 */
public final class AboutPanel extends StatusPanel
{
	public AboutPanel()
	{
		//
		// Load the splash image
		//

		try
		{
			// Loading failures are swallowed on purpose; every use below checks splashImage for
			// null and for a positive size.
			if (splashImage == null)
			{
				splashImage = ImageLoader.loadImage(
					this,
					"com/pelvaro/client/pnsplash.gif",
					15938);
			}
		}
		catch (Throwable t)
		{
		}

		//
		// Build the status strings
		//

		if (versionText == null)
		{
			versionText =
				Strings.bundle.getString("VERSION") + " " + "4.11";
			buildText   =
				Strings.bundle.getString("BUILD") + " " + 1079 +
				"." + 4861;
		}
	}

	public Dimension getPreferredSize()
	{
		// Width and height report -1 until the image dimensions are known, so the fixed 500x300
		// size is used until then.
		if ((splashImage != null) && (splashImage.getWidth(this) > 0) && (splashImage.getHeight(this) > 0))
			return new Dimension(splashImage.getWidth(this), splashImage.getHeight(this));
		else
			return new Dimension(500, 300);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void doLayout()
	{
		super.doLayout();

		Dimension size = getSize();

		/*
		** Get the status label's preferred size and
		** center it along the bottom edge...
		*/

		Dimension labelDim = statusLabel.getPreferredSize();
		// The label sits flush with the bottom edge, horizontally centred; for a 500x300 panel and
		// a 120x20 label the bounds are (190, 280, 120, 20).
		statusLabel.setBounds(
			(size.width-labelDim.width)/2,
			size.height - labelDim.height,
			labelDim.width,
			labelDim.height);

		/*
		** Create the font that will be used to draw out our
		** status strings...
		*/
		if (textFont == null)
		{
            Font font = getFont();
            if ( font != null )
            {
                // Built once from the first non-null panel font: bold, 1.25 times the size, so a
                // 12 point font gives 15 points.
                textFont =
                    new Font(font.getName(),(font.getStyle() | Font.BOLD),(int)(font.getSize()*1.25));
		    }
		}

		//
		// Compute the strings' positions based on
		// longest string.
		//
		if (textFont != null)
		{
			FontMetrics fmetrics = getFontMetrics(textFont);
			int maxw =
				Math.max(
					fmetrics.stringWidth(versionText),
					fmetrics.stringWidth(buildText));
			int h    = fmetrics.getHeight();

			// Both strings are right-aligned to the panel edge, using the wider string's width as
			// the shared left x.
			textX = size.width - maxw;
			// The build line's baseline sits so its descent and leading end at the bottom edge;
			// the version line is one full line height above it.
			buildY  =
				size.height - fmetrics.getDescent() - fmetrics.getLeading();
			versionY = buildY - h;
        }
    }

	public void paint(Graphics g)
	{
		super.paint(g);

        Dimension size = getSize();

		int      sbw = 0;
		int      sbh = 0;
		if (splashImage != null)
		{
			sbw = splashImage.getWidth(this);
			sbh = splashImage.getHeight(this);
		}

		if (sbw > 0 && sbh > 0)
		{
			/*
			** Draw the splash screen bitmap if there are
			** no apparent problems with it.
			*/
			int x = (size.width - sbw)/2;
			// The image is centred horizontally but placed 40% of the way down the spare height;
			// with 100 spare pixels it starts at y = 40.
			int y = (int)((double)(size.height-sbh)*0.4);
			g.drawImage(splashImage, x, y, this);
        }

		/*
		** Paint the about box string on the bitmap
		** using the computed position and text font...
		*/
		if (textFont != null)
		{
			g.setColor(Color.black);
			g.setFont(textFont);
			g.drawString(versionText, textX, versionY);
			g.drawString(buildText, textX, buildY);
		}
	}

	private Font   textFont;
	private int textX;
	private int versionY;
	private int buildY;

	private static String versionText;
	private static String buildText;
	/**
	 * Loaded at most once and shared by every AboutPanel; stays null if loading threw, and then
	 * the panel falls back to 500x300 and draws no image.
	 */
	private static Image splashImage;
}
