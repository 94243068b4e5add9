package com.pelvaro.client.Ui;

import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

/**
 * ImageSource which extract a subimage out of a larger one.
 **/
public class SubImageSource extends MemoryImageSource
{
  private boolean suppressed = false;
  private Object pixels;
  private ColorModel colorModel;
  int imageWidth, imageHeight, pixelOffset, scanlineStride;

  /**
   * Constructs an SubImageSource object.  This constructor requires a one dimensional array of byte
   * pixels and a ColorModel to translate pixel samples to color values.
   * @param w the width of the rectangle of pixels.
   * @param h the height of the rectangle of pixels.
   * @param cm the specified ColorModel used to translate pixel values to colors.
   * @param pix a one dimensional array of byte pixels.
   * @param off the offset into the pixel array of the first pixel to be stored in the image.
   * @param scan the number of array elements in a row of pixel data.
   * @see java.awt.Component
   */
  public SubImageSource(int w, int h, ColorModel cm, byte[] pix, int off, int scan)
  {
    super(w, h, cm, pix, off, scan);
    pixels = pix;
    colorModel = cm;
    imageWidth = w;
    imageHeight = h;
    pixelOffset = off;
    scanlineStride = scan;
  }

  /**
   * Constructs a SubImageSource object with the specified properties.  The pixel data is
   * specified to this object as a one dimensional array of byte pixels.  Properties of this image
   * should be described in the specified Hashtable.
   *
   * @param w the width of the rectangle of pixels.
   * @param h the height of the rectangle of pixels.
   * @param cm the specified ColorModel used to translate pixel values to colors.
   * @param pix a one-dimensional array of byte pixels.
   * @param off the offset into the pixel array of the first pixel to be stored in the image.
   * @param scan the number of array elements in a row of pixel data.
   * @param props a Hashtable of properties associated with the image.
   */
  public SubImageSource(int w, int h, ColorModel cm, byte[] pix, int off, int scan, Hashtable props)
  {
    super(w, h, cm, pix, off, scan, props);
    pixels = pix;
    colorModel = cm;
    imageWidth = w;
    imageHeight = h;
    pixelOffset = off;
    scanlineStride = scan;
  }

  /**
   * Constructs a SubImageSource object.  This constructor requires a one dimensional array of int
   * pixels and a ColorModel to translate pixel samples to color values.
   * @param w the width of the rectangle of pixels.
   * @param h the height of the rectangle of pixels.
   * @param cm the specified ColorModel used to translate pixel values to colors.
   * @param pix a one-dimensional array of int pixels.
   * @param off the offset into the pixel array of the first pixel to be stored in the image.
   * @param scan the number of array elements in a row of pixel data.
   * @see java.awt.Component
   */
  public SubImageSource(int w, int h, ColorModel cm, int[] pix, int off, int scan)
  {
    super(w, h, cm, pix, off, scan);
    pixels = pix;
    colorModel = cm;
    imageWidth = w;
    imageHeight = h;
    pixelOffset = off;
    scanlineStride = scan;
  }

  /**
   * Constructs a SubImageSource object with the specified properties.  The pixel data is specified
   * to this object as a one dimensional array of int pixels.  Properties of this image should be
   * described in the specified Hashtable.
   * @param w the width of the rectangle of pixels.
   * @param h the height of the rectangle of pixels.
   * @param cm the specified ColorModel used to translate pixel values to colors.
   * @param pix a one-dimensional array of int pixels.
   * @param off the offset into the pixel array of the first pixel to be stored in the image.
   * @param scan the number of array elements in a row of pixel data.
   * @param props a Hashtable of properties associated with the image.
   */
  public SubImageSource(int w, int h, ColorModel cm, int[] pix, int off, int scan, Hashtable props)
  {
    super(w, h, cm, pix, off, scan, props);
    pixels = pix;
    colorModel = cm;
    imageWidth = w;
    imageHeight = h;
    pixelOffset = off;
    scanlineStride = scan;
  }

  public synchronized void setSuppressed(boolean suppressed)
  {
    this.suppressed = suppressed;
  }

  public synchronized boolean isSuppressed()
  {
    return suppressed;
  }

  public synchronized void newPixels(int x, int y, int w, int h, boolean framenotify)
  {
    if (suppressed)
    {
      framenotify = false;
    }

    super.newPixels(x, y, w, h, framenotify);
  }

  /**
   * Creates a new ImageSource supplying pixel data to recreate a rectangular subset of this image.
   **/
  public SubImageSource createSubImage(int x, int y, int width, int height)
  {
    int newOffset = scanlineStride * y + x + pixelOffset;
    if (pixels instanceof byte[])
    {
      byte[] byteArray = (byte[])pixels;
      return new SubImageSource(width, height, colorModel, byteArray, newOffset, scanlineStride);
    }
    else
    {
      // otherwise int[]
      int[] intArray = (int[])pixels;
      return new SubImageSource(width, height, colorModel, intArray, newOffset, scanlineStride);
    }
  }
}
