package com.pelvaro.client.Ui.application;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class ImageCanvas
    extends Canvas
{
    /**
     * image to display.
     */
    private Image image;

    /**
     * image width
     */
    private int width;

    /**
     * image height
     */
    private int height;

    /**
     * Loaded width flag
     */
    private boolean widthLoaded = false;

    /**
     * Loaded height flag
     */
    private boolean heightLoaded = false;

    /**
     * Image's background color, or null.
     */
    private Color background;


/*****************************************************************************/
    /**
     * constructor
     *
     * @param img the image to display.
     */
    public ImageCanvas(Image img) {
      image = img;
      width = image.getWidth(null);
      height = image.getHeight(null);
    }

/*****************************************************************************/
    public ImageCanvas(Image img, Color back) {
        image = img;
        background = back;
        width = image.getWidth(null);
        height = image.getHeight(null);
    }

/*****************************************************************************/
    /**
     * Invoked to paint a component.
     */
    public void paint(Graphics g) {
        if (width != 0 && height != 0) {
            if (background!=null) {
                // Want to use image's background (otherwise use bkgd of dlg)
                g.drawImage(image, 0,0,width,height, background, this);
            }
            else {
                g.drawImage(image, 0,0,width,height, null);
            }
        }
        else {   // use image's actual size (no need for Image.getScaledInstance)
            if (background!=null) {
                // Use image's background (otherwise use bkgd of dlg)
                g.drawImage(image, 0,0, background, this);
            }
            else {
                g.drawImage(image, 0,0, null);
            }
        }
    }


/*****************************************************************************/
    public Image getImage() {
        return image;
    }


/*****************************************************************************/
    public Dimension getSize() {
        return new Dimension(width, height);
    }

/*****************************************************************************/
    public Dimension loadSize() {
        // Busy-wait until the image reports its width and height
        while( !widthLoaded ) {
              width = image.getWidth( this );
              if( width == -1 ) {
          }
          else {
              widthLoaded = true;
          }
        }
        while( !heightLoaded ) {
              height = image.getHeight( this );
              if( height == -1 ) {
          }
          else {
              heightLoaded = true;
          }
        }
        setSize(width, height);
        return new Dimension(width, height);
    }


} // end of public class ImageCanvas
