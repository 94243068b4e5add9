/*
 * Paints a raised gray frame over the whole widget, a sunken edge inset five pixels, and a
 * background-filled interior, then lets CustomWidget paint its content on top.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.connections.UI.AWT.customwidgets.CustomWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

final class FramedPanel extends CustomWidget
{
  private static final int BORDER_WIDTH = 5;

  FramedPanel()
  {
    super(null, 0, 1, 10);
  }

  public void paint(Graphics gc)
  {
    gc.setColor(Color.gray);
    Dimension size = getSize();

    gc.fill3DRect(0, 0, size.width, size.height, true);

    // For a 100x50 panel the sunken edge covers x 5..94 and y 5..44, and the fill covers x 6..93
    // and y 6..43, just inside that edge.
    int margin = 5; int width = size.width - 2 * margin - 1; int height = size.height - 2 * margin - 1;
    gc.draw3DRect(margin, margin, width, height, false);
    gc.setColor(getBackground());
    gc.fillRect(margin + 1, margin + 1, size.width - 2 * margin - 2, size.height - 2 * margin - 2);

    gc.setFont(getFont());
    gc.setColor(getForeground());
    super.paint(gc);
  }
}
