/*
 * Animates a progress bar that never finishes: the constructor starts a thread that moves a red
 * block two steps along the bar every 400 ms and asks for a repaint. Each paint clears the block's
 * previous spot before filling the new one, and stop ends the loop at its next check.
 */
package com.pelvaro.client.Ui.application;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

class ProgressBar extends Canvas implements Runnable {
    int position, previousPosition;
    boolean stopped = false;

    static final int BAR_WIDTH  = 250; 
    static final int BAR_HEIGHT = 30;

    static final int BLOCK_HEIGHT   = 15;
    static final int BLOCK_STEP     = 25;
    static final int MAX_POSITION   = 8;
    
    static final int BAR_Y          = 7;
    static final int BLOCK_Y        = 11;
    static final int BLOCK_X_OFFSET = 12;


    public ProgressBar() {
      Thread thread = new Thread(this);
      thread.start();
    }

    void stop() { stopped = true; }

    public Dimension getPreferredSize() {
        return new Dimension(BAR_WIDTH + 4, BAR_HEIGHT);
    }

    public void run() {
      while (!stopped) {
        try {
            Thread.sleep(400);
        } catch (Exception e) {
        }

        previousPosition = position;

        // The position runs 0, 2, 4, 6, 8 and then wraps to 0. The block's left edge is therefore
        // 12, 62, 112, 162 or 212 pixels, and its 23-pixel width ends by 235, inside the 250-wide
        // bar.
        if (position == MAX_POSITION) {
          position = 0;
        }
        else {
          position += 2;
        }

        repaint();
      }
    }

    public void paint(Graphics g) {
      // Draw the outer bar
      g.drawRect(0, BAR_Y, BAR_WIDTH, BLOCK_HEIGHT);

      // Set color of bouncing blocks to red
      g.setColor(Color.red);

      // Erase previous position of box
      g.clearRect(BLOCK_X_OFFSET + (previousPosition * BLOCK_STEP), BLOCK_Y, BLOCK_STEP - 2, BLOCK_HEIGHT - 7);

      // Draw box at current position
      g.fillRect(BLOCK_X_OFFSET + (position * BLOCK_STEP), BLOCK_Y, BLOCK_STEP - 2, BLOCK_HEIGHT - 7);

    }
}
