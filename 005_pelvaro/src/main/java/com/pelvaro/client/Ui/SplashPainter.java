package com.pelvaro.client.Ui;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.Strings;
import com.pelvaro.client.TimerThread;
import com.pelvaro.client.TimerUser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/** SplashPainter knows how we paint our splash screen */

public class SplashPainter implements TimerUser, ImageObserver
{
	private final static String splashTag =	"Splash>             ";

	public SplashPainter(Component owner)
	{
		component = owner;

		/*
		** When the splash is shown as an image, load it
		** once relative to the owning component.
		*/
		if (ImageLoader.splashStyle == ImageLoader.imageSplashStyle)
		{
			if (splashImage == null)
			{
				// Only loaded in the image splash style, so paint must not take the image branch
				// unless this constructor ran in that style.
				splashImage = ImageLoader.loadImage(
					component,
					"com/pelvaro/client/pnsplash.gif",
					15938);
			}
		}
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	private Graphics getOffscreenGraphics()
	{
		// The buffer is sized from the component once; later resizes keep the first size.
		if (backBuffer == null)
		{
			Dimension size = component.getSize();
			backBuffer = component.createImage(size.width, size.height);
		}

		if (backGraphics == null)
		{
			backGraphics = backBuffer.getGraphics();
		}

		return backGraphics;
	}

	public void paint(Graphics g)
	{
		paint(g, new java.awt.Rectangle(component.getSize()));
	}

	public void paint(Graphics g, java.awt.Rectangle bounds)
	{
		paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void paint(Graphics g, int x, int y, int width, int height)
	{
		/*
		** Either draw the splash from vectors or draw the
		** splash image, depending on the splash style
		*/
		if (ImageLoader.splashStyle==ImageLoader.drawnSplashStyle && ImageLoader.displayType==ImageLoader.normalDisplayType)
			paintSplash(g, x, y, width, height);
		else if (ImageLoader.splashStyle==ImageLoader.imageSplashStyle && ImageLoader.displayType==ImageLoader.normalDisplayType)
			g.drawImage(
				splashImage,
				x+(width-splashImage.getWidth(this))/2,
				y+(height-splashImage.getHeight(this))/2,
				this);

		if (message != null)
		{
			// The box is laid out from width and height alone, ignoring x and y, so it assumes the
			// area starts at the origin.
			drawMessageBox(g, new Dimension(width, height), message);
		}
	}

	private void paintSplash(Graphics g, int x, int y, int width, int height)
	{
	String copyText = "Copyright 1990-1999 Brightwell Labs Ltd. Brightwell, ICA and WinFrame are registered trademarks of Brightwell Labs Ltd.";
	String topText = "Brightwell";
	String bottomText= "Ica";

		/* create our local constants */
		double aspectRatio = 0.7468879668049793;			// h/w of the splash area
		// The splash keeps a fixed height-to-width ratio: a 600x300 area gives maxWidth 402 and
		// maxHeight 448, so the splash is 402x300 and centred with originX = x + 99.
		int maxWidth  = round(height / aspectRatio); //incoming width when height is max
		int maxHeight = round(width * aspectRatio);	//incoming height when width is max

		int splashWidth = Math.min(width,maxWidth);	//containing width limited by height
		int splashHeight = Math.min(height,maxHeight);	//containing height limited by width

		/* compute origin coordinates that will center splash in amount of space we are given */
		originX = x + round((width - splashWidth)/2.0);
		originY = y + round((height - splashHeight)/2.0);

		/* compute the layout units: 1/29th of the width and 1/18th of the height */
		int w = splashWidth;
		int h = splashHeight;
		// All shapes below are placed in these units, a 29 by 18 grid over the splash area.
		unitWidth = w/29.0;
		unitHeight = h/18.0;

		/* adjust to 0,0 */
		g.translate(originX,originY);

		/* paint the white background */
		g.setColor(Color.white);
		g.fillRect(0,0,w,h);

		/* paint the left-hand dark red border */
		g.setColor(new Color(211,0,38));
		g.fillRect(0,0,round(unitWidth),h);

		/* paint the blue top rectangle */
		g.setColor(new Color(0,107,165));
		g.fillRect(round(unitWidth),0,round(22.5*unitWidth),round(unitHeight));

		/* paint the right-most yellow vertical rectangle */
		g.setColor(new Color(255,177,35));
		// Starts at 23.5 units and is 5.5 units wide, so it reaches the right edge at 29 units.
		g.fillRect(round(23.5*w/29.0),0,round(5.5*w/29.0),h);

		/* paint the copyright */
		g.setColor(Color.black);
		Font font =
		    fitFont(
		        copyText,
		        "Serif",
		        Font.PLAIN,
		        round(20.0*unitWidth),
			round(0.44*unitHeight));

		if (font != null)
		{
			g.setFont(font);
			g.drawString(copyText, round(2.5*unitWidth), round(17.125*unitHeight));
		}

		/* paint the circled C for copyright */
		drawRegisteredMark(g,'C',round(2.25*unitWidth),round(17.0*unitHeight),round(0.25*unitWidth));

		/* draw the wordmark... either the loaded image or text */
		if (firstFrame)
		{
			/* timer that loads the applet's wordmark image */
			loadTimer = new com.pelvaro.client.TimerThread(this,100);

			Toolkit toolkit = Toolkit.getDefaultToolkit();

			java.util.Random rand = new java.util.Random(System.currentTimeMillis());
			// The random font size only feeds metrics that are never used afterwards.
			int pseudoRandom = Math.abs(rand.nextInt()%50);
			int canvasSize = 130+pseudoRandom;

			// The timer starts only for applets, because only tick with an applet owner loads the
			// image.
			if (component instanceof java.applet.Applet)
				loadTimer.start();

			FontMetrics metrics = toolkit.getFontMetrics(new Font("Sans-serif",Font.BOLD,canvasSize));
			if ( !imageLoading )
			{
			    /* then just draw the words */
				textDrawn = true;
				drawWordmark(g,unitWidth,unitHeight,bottomText,topText);
			}
			else
			{
				/* image is loading... wait until we know it's over */
				synchronized (lock) {
				while ( !imageReady && imageLoading)
				{
					try
					{
						// The load fields are rechecked in the loop, so a spurious wakeup just
						// waits again.
						lock.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				}

				/* finished waiting, so now paint the loaded image, if there is one */
				if ( loadedImage != null )
				{
					/* paint the image */
					g.drawImage(loadedImage,
					            round(7.5*unitWidth),
					            round(8.0*unitHeight),
					            round(10.0*unitWidth),
					            round(5.0*unitHeight),
					            null);
				}
				else
				{
					/* there was a problem loading the image: draw the text instead */
					textDrawn = true;
					drawWordmark(g,unitWidth,unitHeight,bottomText,topText);
				}
			}

			/* the first frame is over */
			firstFrame = false;

		}
		else
		{
			/* this is a subsequent paint() */
			if ( loadedImage == null)
			{
				/* there was a problem loading the image: draw the text instead */
				drawWordmark(g,unitWidth,unitHeight,bottomText,topText);
			}
			else
			{
				/* paint the image */
				g.drawImage(loadedImage,
				            round(7.5*unitWidth),
				            round(8.0*unitHeight),
					    round(10.0*unitWidth),
					    round(5.0*unitHeight),
					    null);
			}
		}

		/* draw the logo now */
		drawLogo(g,round(7.5*unitWidth),round(3.5*unitHeight),round(6.5*unitWidth),round(5.625*unitHeight));

		/* reset to 0,0 */
		g.translate(-originX,-originY);
	}

	public static final void drawSplash(Graphics g, Dimension size, Component component)
	{
		drawSplash(g,size,component,null);
	}

	public static final void drawSplash(Graphics g, Dimension size, Component component, String message)
	{
		/* clear the background to white*/
		g.setColor(Color.white);
		g.fillRect(0,0,size.width,size.height);

		/* paint splash on top of this */
		SplashPainter painter = new SplashPainter(component);
		painter.setMessage(message);
		painter.paint(g,0,0,size.width,size.height);
	}

	/**
	 * @param g the Graphics to draw the box on
	 * @param size the size of the area to paint
	 * @param message the message to show in the box
	 */
    public static void drawMessageBox(Graphics g,Dimension size, String message)
    {

		int margin = 0;
		int x = 0 + margin;
		int w = size.width - margin*2;
		int h = size.height - margin*2;

       String buildStr = Strings.bundle.getString("BUILD") + " " + 1079 + "." + 4861;
       String versionStr = Strings.bundle.getString("VERSION") + " " + "4.11";

	/* set message font */
	int boxWidth = round(0.6*w);
	int textMargin = 30;
	int textBreath = 10;
	g.setFont(new Font("Dialog", Font.BOLD, 12));
	FontMetrics metrics = g.getFontMetrics();
	String a[] =
		ImageLoader.wrapText(
			message,
			(boxWidth-(2*textMargin)),
			metrics);
	int maxw = ImageLoader.maxLineWidth(a, metrics);
	int lineHeight = metrics.getHeight();

	int versionWidth = metrics.stringWidth(versionStr);
	int buildWidth = metrics.stringWidth(buildStr);

	int boxWidth1 = maxw + 2*(textMargin);
	int boxHeight1 = lineHeight * a.length + 2*(textBreath);
	int boxX = round(x + (w-boxWidth1)/2.0);
        // The box is placed four fifths of the way down the free height; if it would overflow, it
        // is moved up but not above x.
        int boxY = round((h-boxHeight1)*4.0/5.0);
	if (boxY+boxHeight1 > h)
            boxY = Math.max(x, boxY-(boxY+boxHeight1-h));

	/* paint the box background and its three-dimensional border */
	g.setColor(Color.white);
	g.fillRect(boxX, boxY, boxWidth1, boxHeight1);
	g.setColor(Color.black);
	g.drawRect(boxX, boxY, boxWidth1-1, boxHeight1-1);
	g.setColor(Color.lightGray);
	g.drawRect(boxX, boxY, boxWidth1-2, boxHeight1-2);
	g.setColor(Color.gray);
	g.drawRect(boxX+1, boxY+1, boxWidth1-3, boxHeight1-3);
	g.setColor(Color.white);
	g.drawRect(boxX+1, boxY+1, boxWidth1-4, boxHeight1-4);
	g.setColor(Color.lightGray);
	g.drawRect(boxX+2, boxY+2, boxWidth1-5, boxHeight1-5);
	g.drawRect(boxX+3, boxY+3, boxWidth1-7, boxHeight1-7);
	drawBevelBorder(g, 5, boxX, boxY, boxWidth1, boxHeight1);

	/* paint the message lines */
	int startY = boxY+8+lineHeight;
	g.setColor(Color.black);
	for ( int i=0;i<a.length;i++ )
	{
			// Every line starts at the same x, centring the block by its widest line, so lines
			// stay left-aligned with each other.
			int startX = x + (w-maxw)/2;
			g.drawString(a[i],startX,startY);
			startY += lineHeight;
	}

	// Version and build are right-aligned 10 pixels from the edge, one and two lines below the
	// last message line.
	g.drawString(versionStr, (w-10-versionWidth), startY+lineHeight);
	g.drawString(buildStr, (w-10-buildWidth), startY+lineHeight*2);

    }

    /**
     * @param g the Graphics to draw the bevel on
     * @param border the border thickness; the bevel is inset by border-4 pixels
     * @param x the left of the outside rectangle
     * @param y the top of the outside rectangle
     * @param w the width of the outside rectangle
     * @param h the height of the outside rectangle
     */
    public static void drawBevelBorder(Graphics g, int border, int x, int y, int w, int h)
    {
        // With border 5 the inset is 1, so the filled bands are one pixel thick.
        int top = border - 4;
        g.setColor(Color.black);
        g.drawRect(x, y, w-1, h-1);
        g.setColor(Color.lightGray);
        g.drawRect(x, y, w-2, h-2);
        g.setColor(Color.gray);
        g.drawRect(x+1, y+1, w-3, h-3);
        g.setColor(Color.white);
        g.drawRect(x+1, y+1, w-4, h-4);
        g.setColor(Color.lightGray);
        g.fillRect(x+2, y+2, w-top-4, top);
        g.fillRect(x+w-top-2, y+2, top, h-top-4);
        g.fillRect(x+top+2, y+h-top-2, w-top-4, top);
        g.fillRect(x+2, y+top+2, top, h-top-4);

        g.setColor(Color.white);
        // The inner rectangles shrink by top on each side, so they need w and h larger than 2*top
        // + 7.
        g.drawRect(x+top+2, y+top+2, w-top-top-5, h-top-top-5);
        g.setColor(Color.gray);
        g.drawRect(x+top+2, y+top+2, w-top-top-6, h-top-top-6);
        g.setColor(Color.lightGray);
        g.drawRect(x+top+3, y+top+3, w-top-top-7, h-top-top-7);

        g.setColor(Color.black);
        g.drawLine(x+top+3, y+top+3, x+w-top-5, y+top+3);
        g.drawLine(x+top+3, y+top+3, x+top+3, y+h-top-5);
    }

    //
    // Utility methods
    //

    private void drawWordmark(Graphics g, double unitWidth, double unitHeight,
    	String leader, String trailer)
    {
		/* initiate drawing of the words */
		textDrawn = true;

		/* baseline of the wordmark text */
		int baseline = round(9.0*unitHeight);

		/* offset of the registered mark below the baseline */
		int stemBottom = round(0.75*unitHeight);

		/* draw the leader text followed by its registered mark */
		int rightEdge = drawTwoToneText(g, leader, Color.black,
		                   round(5.0*unitWidth),baseline,
		                   round(14.5*unitWidth),round(5.0*unitHeight));

		// The registered mark is centred on the end of the leader text, slightly below its
		// baseline.
		drawRegisteredMark(g,'R',rightEdge,baseline+stemBottom,round(0.4*unitWidth));

		/* draw the trailer text */
		g.setColor(Color.black);
		Font font = fitFont(trailer,"Sans-serif",Font.BOLD,round(6.875*unitWidth),round(1.375*unitHeight));
		int stemDRight = 0;
		int stemDTop = 0;
		if ( font != null)
		{
			g.setFont(font);
			stemDRight = round(12.0*unitWidth);
			stemDTop = baseline - g.getFontMetrics(font).getDescent();
			g.drawString(trailer,stemDRight,stemDTop);
			// Drawing three times, each one pixel further right, is how the text is made heavier.
			g.drawString(trailer,stemDRight+1,stemDTop);
			g.drawString(trailer,stemDRight+2,stemDTop);

	    }

		/* draw the Registered R for the trailer */
		if ( font != null)
		drawRegisteredMark(g,'R',stemDRight+g.getFontMetrics(font).stringWidth(trailer),
		    stemDTop - g.getFontMetrics(font).getAscent(),round(0.4*unitWidth));
    }

    /**
     * @return right edge of the drawn text
     */
	private int drawTwoToneText(Graphics g, String text, Color color,
		int x, int y, int maxW, int maxH)
	{
	    /* split off the first letter */
	    String little = text.substring(0,1);
	    // text must be at least one character long, or substring throws.
	    String big = text.substring(1);

	    /* font family */
	    String fontFamily = "Sans-serif";

	    g.setColor(color);

	    /* the rest of the text uses a taller font than the first letter */
	    Font fontI = fitFont(little, fontFamily, Font.BOLD, maxW, maxH);
	    // The rest of the word may be up to 1.33 times as tall as the first letter; for maxH 90
	    // that is 120.
	    Font fontCx = fitFont(big, fontFamily, Font.BOLD, maxW, round(1.33*maxH));
	    FontMetrics metricsI = g.getFontMetrics(fontI);
	    int Iw = metricsI.stringWidth(little);
	    int Cw = g.getFontMetrics(fontCx).stringWidth(big);
	    int lineHeight = metricsI.getHeight();

	    /* center horizontally within the given width */
	    int left = round(x + (maxW-Iw-Cw)/2.0);
	    // Both parts share the first letter's baseline, so the taller rest of the word rises above
	    // it.
	    int bottom = round(y + metricsI.getAscent());

	    /* paint words: first letter then the rest, each drawn three times to embolden */
	    g.setFont(fontI);
	    g.drawString(little,left,bottom);
	    g.drawString(little,left+1,bottom);
	    g.drawString(little,left+2,bottom);
	    g.setFont(fontCx);
	    g.drawString(big,left+Iw,bottom);
	    g.drawString(big,left+Iw+1,bottom);
	    g.drawString(big,left+Iw+2,bottom);

	    return left+Iw+Cw;
	}

	public void tick(com.pelvaro.client.TimerThread requester)
	{
        // Once the text wordmark has been drawn, the image is never loaded.
        if (component instanceof java.applet.Applet && !textDrawn)
        {
            /* only applets can provide bitmap images */
            if ( requester == loadTimer && firstFrame)
            {
                /* do this just the one time */
				imageLoading = true;
                loadedImage =
							((java.applet.Applet)component).getImage(
                          ((java.applet.Applet)component).getCodeBase(),
                          "ICA.gif");

                /* wait until the image is actually loaded */
                java.awt.MediaTracker tracker = new java.awt.MediaTracker((java.applet.Applet)component);
				try
				{
					tracker.addImage(loadedImage,MediaTracker.LOADING);
					// This blocks the timer thread until the image finishes or fails; an interrupt
					// leaves the state as it is and falls through to the error check.
					tracker.waitForAll();
				}
				catch (InterruptedException e) {}

				/* is there any error condition indicated? */
				if ( tracker.isErrorAny() )
				{
					/* there were problems loading. indicate this with null image */
					imageLoading = false;
					// Clearing both flags releases the painter's wait loop, which then draws the
					// text wordmark.
					imageReady = false;
					loadedImage = null;
				}
				else
				{
					/* no error; image is ready now */
					imageReady = true;
				}

				/* this timer is no longer needed */
				loadTimer = null;

				/* wake the painting code waiting for the load to finish */
				synchronized(lock) { lock.notify(); }
            }//endif the right timer and first frame
        }//endif an applet is painting and our work is not yet finished
    }

    /**
     * @return the largest font (less one point) whose text fits in the given
     * size; null if that size would be 1 or less
     */
    private Font fitFont(String s, String family, int style, int maxw, int maxh)	{
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	// The first guess is 1.63 times the width per character, capped by maxh: for 10 characters in
	// 100x40 the guess is 16.
	int fontSize = Math.min((int)(1.63*maxw/s.length()+0.5),maxh);
	int div = fontSize;
	if ( fontSize != 0 )
        {
	    // A binary search that halves the step each pass, growing while both height and width are
	    // below the limits and shrinking when either is exceeded. It stops when one limit is met
	    // exactly or the step reaches zero.
	    while ( div != 0 )
            {
		div /= 2;
		FontMetrics metrics = toolkit.getFontMetrics(
		  new Font(family,style,fontSize));
		int thisH = metrics.getAscent() + metrics.getDescent();
		int thisW = metrics.stringWidth(s);
		if ( thisH <= maxh && thisW <= maxw )
                {
		    if ( thisH < maxh && thisW < maxw ) fontSize += div;
		    else div = 0;
		} else fontSize -= div;
	    }
	}
	if (fontSize <= 1)  //1 pixel high is pointless
		return null;

	// One point is taken off the searched size, so the text is always smaller than the last size
	// tried.
	return new Font(family,style,fontSize-1);
    }

    /**
     * @param g the graphics to draw on
     * @param letter the character to build a registered mark for
     * @param horizCenter x-coordinate to use as horiz center
     * @param baseline y-coordinate of this character's baseline
     * @param diameter size hint for drawing the registered mark
     */
    private void drawRegisteredMark(Graphics g, char letter, int horizCenter, int baseline, int diameter)	{
	int radius = round(diameter/2.0);
	String glyph = String.valueOf(letter);
	Font f = fitFont(glyph,"Sans-serif",Font.PLAIN,round(0.75*diameter),round(0.75*diameter));
	if ( f != null) {
	    g.setFont(f);
	    FontMetrics mf = g.getFontMetrics();
	    int width = mf.stringWidth(glyph);
	    int h = mf.getAscent();
	    // The glyph is centred on horizCenter and lowered by 0.425 of its ascent so it sits inside
	    // the circle.
	    g.drawString(glyph,horizCenter-round(0.5*width),baseline+round(0.425*h));
	}
	// The circle is always drawn, even when the glyph is too small to render.
	g.drawOval(horizCenter-radius,baseline-radius,diameter,diameter);
    }

    /** create the logo from scratch */
    private void drawLogo(Graphics g, int x, int y, int w, int h)	{
	// The logo is laid out on a 25 by 26 grid scaled to w and h.
	double dx = w/25.0;
	double dy = h/26.0;
	Color myBlue = new Color(0,106,163);
	Color myOrange = new Color(255,172,49);
	Color myGreen = new Color(126,184,29);
	Color myLimeGreen = new Color(195,255,31);
	Color myWhite = new Color(229,234,197);

	/* move to x,y so the individual paths are independent */
	g.translate(x,y);

	/* draw the left-hand parts of the logo */
	fillQuad(g,myBlue,0,round(23.0*dy),round(10.25*dx),round(25.5*dy),
	           round(18.0*dx),round(19.5*dy),round(8.0*dx),round(16.5*dy));
	fillQuad(g,myOrange,0,round(23.0*dy),round(8.0*dx),round(16.5*dy),
	           round(7.5*dx),round(5.5*dy),0,round(12.0*dy));
	fillQuad(g,myGreen,round(7.5*dx),round(5.5*dy),round(8.0*dx),round(16.5*dy),
	           round(18.0*dx),round(19.5*dy),round(17.25*dx),round(9.25*dy));
	fillQuadOutlined(g,Color.black,myLimeGreen,
				   round(9.25*dx),round(15.5*dy),round(16.5*dx),round(17.75*dy),
	           round(16.0*dx),round(10.0*dy),round(8.75*dx),round(7.25*dy));

	/* now draw the right-hand parts of the logo */
	fillQuad(g,myBlue,round(12.75*dx),round(12.75*dy),round(22.75*dx),round(15.75*dy),
	           round(24.5*dx),round(14.5*dy),round(14.5*dx),round(11.25*dy));
	fillQuad(g,myOrange,round(12.75*dx),round(12.75*dy),round(11.75*dx),round(1.5*dy),
	           round(13.5*dx),0,round(14.5*dx),round(11.25*dy));
	fillQuad(g,myGreen,round(14.5*dx),round(11.25*dy),round(24.5*dx),round(14.5*dy),
	           round(23.325*dx),round(3.25*dy),round(13.5*dx),0);
	fillQuadOutlined(g,myWhite,Color.white,
		round(15.75*dx),round(10.25*dy),round(23.0*dx),round(12.625*dy),
		round(22.125*dx),round(4.25*dy),round(15.0*dx),round(1.75*dy));

	/* back to our old coord space */
	g.translate(-x,-y);
    }

    /** draw a 4 point polygon, fill it with color c */
    private void fillQuad(Graphics g, Color c,
			    int x1, int y1, int x2, int y2,int x3, int y3, int x4, int y4)  {
	/* reuse the point arrays to save allocation */
		int xPoints[] = this.xPoints;
		// These arrays are shared per instance, so concurrent paints on one painter would
		// overwrite each other.
		int yPoints[] = this.yPoints;

	/* build the polygon */
	xPoints[0] = x1; yPoints[0] = y1;
	xPoints[1] = x2; yPoints[1] = y2;
	xPoints[2] = x3; yPoints[2] = y3;
	xPoints[3] = x4; yPoints[3] = y4;

	/* paint the section of the logo */
	g.setColor(c);
	g.fillPolygon(xPoints,yPoints,4);
    }

    //
    // Same but an outline
    //

    private void fillQuadOutlined(Graphics g, Color c, Color outline,
			    int x1, int y1, int x2, int y2,int x3, int y3, int x4, int y4)  {
	/* reuse the point arrays to save allocation */
	int xPoints[] = this.xPoints;
	int yPoints[] = this.yPoints;

	/* build the polygon */
	xPoints[0] = x1; yPoints[0] = y1;
	xPoints[1] = x2; yPoints[1] = y2;
	xPoints[2] = x3; yPoints[2] = y3;
	xPoints[3] = x4; yPoints[3] = y4;

	/* paint the section of the logo */
	g.setColor(c);
	g.fillPolygon(xPoints,yPoints,4);
	g.setColor(outline);
	g.drawPolygon(xPoints,yPoints,4);

	/* and an extra line for good measure */
	g.drawLine(xPoints[0],yPoints[0],xPoints[3],yPoints[3]);
    }

    /**
     * Rounds a double to an int by adding 0.5 and truncating.
     */
    private static final int round(double d)    {
	// Adding 0.5 then truncating rounds halves up only for non-negative values; -1.7 becomes -1,
	// not -2.
	return (int)(d+0.5);
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
	// Always returns true, so AWT keeps sending updates, but nothing here repaints when they
	// arrive.
	return true;
    }

    //
    // Attributes
    //

    private Component component;

    private double unitWidth;
    private double unitHeight;

    private int originX;
    private int originY;

    /**
     * Per-instance monitor that tick notifies and paintSplash waits on; both sides must use this
     * same object.
     */
    private Object lock=new Object();

    private Image backBuffer;
    private Graphics backGraphics;

    /**
     * Static, so only the first SplashPainter to paint in the drawn style takes the first-frame
     * path; every later instance skips the image load and takes the repaint path.
     */
    static private boolean firstFrame = true;
    static private boolean textDrawn = false;

    static private Image splashImage;
    private String message;

    private int[] xPoints=new int[4],yPoints=new int[4];

    static private boolean imageReady = false;			/*if true, the image was loaded gracefully*/
    static private boolean imageLoading = false;			/*if true, we have already started to load the image */
	/**
	 * Static but created per first frame; tick only acts when the requesting timer is this one,
	 * then clears it.
	 */
	static private TimerThread loadTimer = null;			/*timer to be used in painting image*/
	/**
	 * Null means no wordmark image, and the text wordmark is drawn instead.
	 */
	static private Image loadedImage;							/*object to share image between paint()s*/
}// endclass SplashPainter
