package com.pelvaro.client.Ui;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Paints a splash image with copyright lines, a version string in the bottom left corner and the
 * connection title at the bottom.
 *
 * <p>The font used for the title is the parent component's font; unless it is an application font
 * (see {@link PlatformInfo#isApplicationFont}) it is made bold and 30% bigger.
 */
public final class SplashPanel {

  /**
   * Shared by all instances and loaded only once; it stays null if loading fails, and painting
   * then skips it.
   */
  private static Image logo;
  public static final String COPYRIGHT = "\u00A9 Copyright 1990-2004 Example Corp.  All rights reserved.";
  public static final String TRADEMARK = "Example and SampleProduct are registered trademarks of Example Corp.";
  private static String version;

  // Width of the frame bar.
  private static final int BORDER_WIDTH = 2;

  // Smallest space between two edges of the window and the "content".
  private static final int PADDING = BORDER_WIDTH * 3 + 1;

  private String title;
  private static final int LOGO_WIDTH = 252;
  private static final int LOGO_HEIGHT = 183;

  Component parent;

  // Fonts derived from the parent's font.
  private Font copyrightFont;
  private Font versionFont;
  private Font titleFont;

  // Calculated in layout.

  private int logoY;
  private int logoBottom;
  private int logoX;

  private int spacing;

  // Let's hope both lines are the same height.
  private int copyrightTop;
  private int copyrightX;
  private int copyrightWidth;
  private int lineHeight;
  private int copyrightBaseline;
  private int trademarkBaseline;

  private int versionX;
  private int versionY;

  private int titleX;
  private int titleY;
  private int titleWidth;
  private int titleHeight;

  /**
   * Exceptions from image loading are swallowed deliberately so that a missing logo never prevents
   * the splash from showing.
   */
  public SplashPanel(Component parent) {
    this.parent = parent;

    // Loading the logo can fail; the panel is then drawn without it.
    try {
      if (logo == null) {
        logo = StringUtils.loadImage("com/pelvaro/client/icalogo.gif");
      }
    } catch (Throwable t) {
    }

    if (version == null) {
      version = " 8.2.1684  ";
    }
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Find the appropriate fonts and measure out the position and size of each subcomponent of the
   * splash panel.
   */
  private void layout() {
    int w = parent.getSize().width;
    int h = parent.getSize().height;

    // The logo is centred using a 310 by 149 box rather than the LOGO_WIDTH and LOGO_HEIGHT
    // constants.
    logoX = (w - 310) / 2;
    logoY = (h - 149) / 2;
    logoBottom = logoY + 149;

    // Fonts are derived only once, from the parent's font at the first layout; later font changes
    // on the parent do not affect them.
    if (versionFont == null) {
      Font erFont = parent.getFont();
      if (erFont != null) {
        versionFont = new Font(erFont.getName(), erFont.getStyle() | Font.BOLD, (int) (erFont.getSize() * 1.25));
      }
    }

    if (versionFont != null) {
      FontMetrics fm = parent.getFontMetrics(versionFont);
      int textWidth = fm.stringWidth(version);
      int textHeight = fm.getHeight();
      versionX = PADDING;
      // The baseline is placed so the text's descent and leading sit just inside the bottom
      // padding.
      versionY = h - PADDING - fm.getDescent() - fm.getLeading();
    }

    if (copyrightFont == null) {
      Font erFont = parent.getFont();
      if (erFont != null) {
        copyrightFont = new Font(erFont.getName(), erFont.getStyle(), (int) (erFont.getSize() * 0.75));
      }
    }

    if (copyrightFont != null) {
      FontMetrics fm = parent.getFontMetrics(copyrightFont);
      copyrightWidth =
          Math.max(fm.stringWidth(COPYRIGHT),
              fm.stringWidth(TRADEMARK));
      lineHeight = fm.getHeight();
      copyrightTop = logoBottom + lineHeight;
      copyrightBaseline = copyrightTop + fm.getLeading() + fm.getAscent();
      trademarkBaseline = copyrightBaseline + lineHeight;
      copyrightX = (w - copyrightWidth) / 2;
    }

    // Use the parent's font for the title, bold and a bit bigger
    // unless it is an application font.
    Font myFont = parent.getFont();
    if (myFont != null && !PlatformInfo.isApplicationFont(myFont)) {
      // The title becomes bold and 1.3 times larger, so a 12 point font becomes 15 point after
      // truncation.
      myFont = new Font(myFont.getName(), myFont.getStyle() | Font.BOLD, (int) (myFont.getSize() * 1.3));
    }
    titleFont = myFont;

    if (titleFont != null) {
      FontMetrics fm = parent.getFontMetrics(titleFont);
      if (title != null) {
        titleWidth = fm.stringWidth(title);
        titleHeight = fm.getMaxAscent() + fm.getMaxDescent() + fm.getLeading();

        titleX = (w - titleWidth) / 2;
        titleY = h - PADDING - fm.getDescent() - fm.getLeading();
      }
    }

    // In case the window is too small to fit
    // everything, make the copyright stuff be as high as possible
    // so it doesn't show over the the title.
    if (title != null && trademarkBaseline > titleY - titleHeight) {
      trademarkBaseline = titleY - titleHeight;
      copyrightBaseline = trademarkBaseline - lineHeight;
    }
  }

  public void paint(Graphics g) {
    // Layout is recomputed on every paint, so it follows resizes and title changes.
    layout();

    int w = parent.getSize().width;
    int h = parent.getSize().height;

    // Clear the whole panel away.
    g.setColor(Color.white);
    g.fillRect(0, 0, w, h);

    // Frame in the panel to make it look like the window without decorations.
    g.setColor(Color.lightGray);
    // A BORDER_WIDTH-wide frame is drawn on each of the four sides.
    g.fillRect(0, 0, BORDER_WIDTH, h);

    g.fillRect(0, 0, w, BORDER_WIDTH);
    g.fillRect(w - BORDER_WIDTH, 0, BORDER_WIDTH, h);
    g.fillRect(0, h - BORDER_WIDTH, w, BORDER_WIDTH);

    if (logo != null) {
      g.drawImage(logo, logoX, logoY, parent);
    }

    // Clear the area behind the copyright lines and the title.
    g.setColor(Color.white);
    g.fillRect(BORDER_WIDTH, copyrightBaseline - lineHeight, w - 2 * BORDER_WIDTH, copyrightBaseline - lineHeight + 2 * lineHeight + titleHeight);

    g.setColor(Color.black);

    // Only draw the copyright lines if a font was found.
    if (copyrightFont != null) {
      g.setFont(copyrightFont);
      g.drawString(COPYRIGHT, copyrightX, copyrightBaseline);
      g.drawString(TRADEMARK, copyrightX, trademarkBaseline);
    }

    if (versionFont != null) {
      g.setFont(versionFont);
      g.drawString(version, versionX, versionY);
    }

    if (titleFont != null && title != null) {
      g.setFont(titleFont);
      g.drawString(title, titleX, titleY);
    }
  }
}
