/*
 * Writes an AWT Image to an object stream and reads it back. The layout is: a presence flag,
 * width, height and pixel size; then an indexed flag followed by either the map size and four
 * component arrays or four channel masks; then the pixel array. readImage must consume the fields
 * in exactly this order. Only indexed and direct color models are supported.
 */
package com.pelvaro.client;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImageStreams
{

  public static void writeImage(ObjectOutputStream out, Image image)
    throws IOException
  {
    if (image == null) {
      out.writeBoolean(false);
      return;
    } else {
      out.writeBoolean(true);
    }

    int width  = image.getWidth (null);
    int height = image.getHeight(null);

    out.writeInt(width);
    out.writeInt(height);

    // The -1 sizes grab the whole image. The false flag keeps the image's own color model, so the
    // pixels may come back as byte[] or int[].
    PixelGrabber grabber = new PixelGrabber
            (image, 0, 0, -1, -1, false);

    boolean complete = false;

    try {
      // Blocks until the grab ends. An interruption is treated as an incomplete grab and reported
      // as an IOException.
      complete = grabber.grabPixels();
    } catch (InterruptedException e) {
      complete = false;
    }

    if (complete == false) {
      throw new IOException ("Failed to read image data");
    }

    ColorModel model = grabber.getColorModel();

    // Written before the model branch because readImage needs it to rebuild either kind of model.
    out.writeInt(model.getPixelSize());

    if (model instanceof IndexColorModel) {
      out.writeBoolean(true); 

      IndexColorModel cindex = (IndexColorModel) model;
      int size = cindex.getMapSize();
      out.writeInt(size); 

      byte[] values = new byte[size];

      // The same array is refilled for each component, so it must be
      // written unshared rather than as a back-reference.
      cindex.getReds  (values);   
      out.writeUnshared (values);

      cindex.getGreens(values);   
      out.writeUnshared(values);

      cindex.getBlues (values);   
      out.writeUnshared(values);

      cindex.getAlphas(values);   
      out.writeUnshared(values);

    } else if (model instanceof DirectColorModel) {
      out.writeBoolean(false); 

      DirectColorModel cdirect = (DirectColorModel) model;
      out.writeInt ( cdirect.getRedMask  ()  );
      out.writeInt ( cdirect.getGreenMask()  );
      out.writeInt ( cdirect.getBlueMask ()  );
      out.writeInt ( cdirect.getAlphaMask()  );
    }
    else 
    {
        throw new IOException("Unknown color model " + model);
    }

    Object pixels = grabber.getPixels();

    // The array's runtime type, byte[] or int[], is how readImage picks the matching
    // MemoryImageSource constructor.
    out.writeObject(pixels);
  }


  public static Image readImage(ObjectInputStream in)
    throws IOException
  {

    // A false flag is what writeImage writes for a null image.
    if(in.readBoolean() == false) {
        return null;
    }

    try 
    {
      int width     = in.readInt();
      int height    = in.readInt();
      int pixelSize = in.readInt();

      ColorModel model = null;

      byte[] reds,greens,blues,alphas;

      if(in.readBoolean() == true) { 
          // indexed: reds, greens, blues, alphas
          int          size     = in.readInt();
          reds     = (byte[]) in.readObject();
          greens   = (byte[]) in.readObject();
          blues    = (byte[]) in.readObject();
          alphas   = (byte[]) in.readObject();
          model    = new IndexColorModel(pixelSize, size, reds, greens, blues, alphas);
      } 
      else 
      { 
          int          redmask  = in.readInt();
          int          greenmask= in.readInt();
          int          bluemask = in.readInt();
          int          alphamask= in.readInt();

          model = new DirectColorModel(pixelSize,
                                       redmask, greenmask, bluemask, alphamask);
      }

      Object pixels = in.readObject();

      Image image;

      // The rows are read as packed, with offset 0 and scansize equal to width.
      if(pixels instanceof byte[]) 
      {
          image = Toolkit.getDefaultToolkit().createImage(
                            new MemoryImageSource(width, height, model, (byte[]) pixels, 0, width));
      }
      else 
      {
          image = Toolkit.getDefaultToolkit().createImage(
                     new MemoryImageSource(width, height, model, (int[]) pixels, 0, width));
      }

      return image;
    } catch (Exception e) {
      // Every failure, including a class mismatch in the stream, becomes an IOException that keeps
      // only the text of the original exception.
      throw new IOException(e.toString());
    }
  }


}
