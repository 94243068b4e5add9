/*
 * Paints the progress bar at once with a Graphics obtained from it, then disposes that Graphics.
 */
package com.pelvaro.client.widgets;

import java.awt.Graphics;

 class PaintTask implements Runnable
{
  private final ProgressBar progressBar;

  PaintTask(ProgressBar progressBar)
  {
    super();
    this.progressBar = progressBar;
  }


  public void run()
  {
      Graphics g = progressBar.getGraphics();

     progressBar.paint(g);

    g.dispose();
  }
}
