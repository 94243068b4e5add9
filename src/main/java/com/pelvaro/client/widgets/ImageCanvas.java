/*
 * Draws an image, optionally over a filled background, centered in a padded canvas whose preferred
 * and minimum size is the image size plus twice the padding on each axis. When pressable, a
 * highlighted copy is built through a HighlightImageFilter and drawn while pressed. Unknown sizes
 * fall back to the given width and height, and later width or height reports go to an
 * ImageSizeTask on the event thread.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.client.util.EventQueueInvoker;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;

/**
 * Simple class to draw a canvas with an image.
 */
public class ImageCanvas extends Canvas 
{
  private Image image;
  private Image pressedImage;
  int paddingX, paddingY;
  private boolean pressable;
  private boolean pressed;
  Dimension size;
  private Color background;

  volatile int imageWidth  = -1;
  volatile int imageHeight = -1;

  public ImageCanvas(Image image, int width, int height, int paddingX, int paddingY, boolean pressable)
  {
    super();

    this.image = image;

    if (image != null)
    {
      // AWT returns -1 while a dimension is not yet known, which the checks below replace with the
      // given width and height.
      imageWidth  = image.getWidth(this);
      imageHeight = image.getHeight(this);
    }

    if (imageWidth < 0)
      imageWidth = width;

    if (imageHeight < 0)
      imageHeight = height;

    this.paddingX = paddingX;
    this.paddingY = paddingY;
    this.pressable = pressable;
    pressed = false;

    // create the pressed version of the image.
    if (pressable)
    {
      HighlightImageFilter filter = new HighlightImageFilter(this);

      // A pressable canvas needs a non-null image, since its source is read here.
      pressedImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(this.image.getSource(), filter));
    }

    // Example: a 16x16 image with padding 4 on both axes gives a 24x24 size.
    size = new Dimension(imageWidth + 2*this.paddingX, imageHeight + 2*this.paddingY);
    setSize(size);
  }
  public ImageCanvas(Image image, int width, int height, int padding, boolean pressable)
  {
    this(image, width, height, padding, padding, pressable);
  }
  public ImageCanvas(Image image, int width, int height, boolean pressable)
  {
    this(image, width, height, 0, 0, pressable);

  }
  public ImageCanvas(Image image, int width, int height, boolean pressable, Color backgroundColor)
  {
    this(image, width, height, pressable);
    background = backgroundColor;

  }

  public boolean imageUpdate( final Image img, final int infoflags, int x, int y, int w, int h )
  {

    // Only updates carrying a width or height are forwarded; all flags still reach the superclass.
    if ( (infoflags & (WIDTH | HEIGHT)) != 0)
    {
      // The current sizes are captured here and handed to the task, which then runs on the event
      // thread.
      //First call back to UI.
      EventQueueInvoker.invokeLater(new ImageSizeTask(this, infoflags,img,imageWidth,imageHeight));

    }

    return super.imageUpdate(img, infoflags, x, y, w, h);
  }



    public void setPressed(boolean pressed)
    {
        if (pressable)
        {
            // Repaints only when the state actually changes; calls on a non-pressable canvas are
            // ignored.
            boolean changed = (pressed != this.pressed);
            this.pressed = pressed;
            if (changed)
                repaint();
        }
    }

    public Dimension getMinimumSize()
    {
        return size;
    }

    public Dimension getPreferredSize()
    {
        return size;
    }

    public void paint(Graphics g)
    {
        Dimension size = getSize();
        if (background != null)
        {
            g.setColor(background);
            g.fillRect(0, 0, size.width, size.height);
        }
        // Example: canvas width 40, image width 16, paddingX 4 gives x = (40 - 16 - 8) / 2 + 4 =
        // 12, the same as (40 - 16) / 2.
        g.drawImage(pressed ? pressedImage : image, (size.width - imageWidth - 2*paddingX)/2 + paddingX, (size.height - imageHeight - 2*paddingY)/2 + paddingY, imageWidth, imageHeight, this);
    }

}
