/*
 * Draws a three-pixel etched rule: a black top line, then two progressively lighter shades of the
 * background below it. Its preferred width matches its parent's width.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JPanel;

class SeparatorPanel
   extends JPanel
{

   SeparatorPanel()
   {
      setBackground(SystemColor.control);
   }


   public void paint(Graphics graphics)
   {
      Dimension size = getSize();
      Color base = getBackground();
      Color sideColor = base.darker();
      graphics.setColor(sideColor);
      graphics.drawLine(0, 2, size.width, 2);
      graphics.setColor(sideColor.darker());
      graphics.drawLine(0, 1, size.width, 1);
      graphics.setColor(Color.BLACK);
      graphics.drawLine(0, 0, size.width, 0);
   }


   public Dimension getPreferredSize()
   {
      // Span parent horizontally and be three pixels tall
      return new Dimension(getParent().getSize().width, 3);
   }
}
