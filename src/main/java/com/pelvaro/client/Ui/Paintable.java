/*
 * Draws one area of a graphics context; IcaCanvas passes its clipped region.
 */
package com.pelvaro.client.Ui;

import java.awt.Graphics;
import java.awt.Rectangle;

public abstract interface Paintable
{
  public abstract void paintAction(Graphics gc, Rectangle area);
}
