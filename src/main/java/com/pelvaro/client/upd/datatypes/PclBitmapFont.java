/*
 * Draws a byte string with a downloaded bitmap font and advances the context cursor by each
 * glyph's advance. On the first draw of a RasterBytes, each code's bitmap is unpacked once into
 * glyphCache. The glyph is then combined by OR with any overlapping regions already recorded in
 * the thread's tile grid, drawn, and the resulting pixel array stored on the RasterBytes. Later
 * draws of the same RasterBytes replay those stored arrays through drawCachedCharacter without
 * touching the tile grid.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.MemoryImageSource;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import com.pelvaro.client.upd.PclExecutionException;

public class PclBitmapFont extends FontBase {
	

	public static final byte CHARACTER_CODE_0 = 0;
	public static final byte CHARACTER_CODE_1 = 1;
	public static final byte CHARACTER_CODE_2 = 2;
	public static final byte CHARACTER_CODE_10 = 10;
	public static final byte CHARACTER_CODE_11 = 11;

	public byte characterCode;
	
	public static final byte CHARACTER_TYPE_0 = 0;
	public static final byte CHARACTER_TYPE_1 = 1;
	public static final byte CHARACTER_TYPE_2 = 2;

	public byte characterType;
	
	public static final byte FONT_TYPE_0 = 0;
	public static final byte FONT_TYPE_1 = 1;
	public static final byte FONT_TYPE_2 = 2;
	public static final byte FONT_TYPE_3 = 3;
	public static final byte FONT_TYPE_4 = 4;
	public static final byte FONT_TYPE_6 = 6;
	public static final byte FONT_TYPE_7 = 7;

	public byte fontType;
	
	public static final byte PITCH_MODE_0 = 0;
	public static final byte PITCH_MODE_1 = 1;
	public static final byte PITCH_MODE_2 = 2;
	public static final byte PITCH_MODE_3 = 3;
	public static final byte PITCH_MODE_4 = 4;

	public byte pitchMode;
	public int pitch;
	public int height;
	public int width;
	

	
	public static final byte ORIENTATION_0 = 0;
	public static final byte ORIENTATION_3 = 3;
	public static final byte ORIENTATION_2 = 2;
	public static final byte ORIENTATION_3_ALT = 3;

	public byte orientation;
	public boolean underline;
	public int symbolSetNumber;
	public int spacing;
	public int ascent;
	public int descent;


	public static final byte WEIGHT_MINUS_5 = -5;
	public static final byte WEIGHT_MINUS_4 = -4;
	public static final byte WEIGHT_MINUS_3 = -3;
	public static final byte WEIGHT_MINUS_2 = -2;
	public static final byte WEIGHT_0 = 0;
	public static final byte WEIGHT_2 = 2;
	public static final byte WEIGHT_3 = 3;

	public byte weight;
	
	public static final byte STROKE_WEIGHT_MINUS_7 = -7;
	public static final byte STROKE_WEIGHT_MINUS_6 = -6;
	public static final byte STROKE_WEIGHT_MINUS_5 = -5;
	public static final byte STROKE_WEIGHT_MINUS_4 = -4;
	public static final byte STROKE_WEIGHT_MINUS_3 = -3;
	public static final byte STROKE_WEIGHT_MINUS_2 = -2;
	public static final byte STROKE_WEIGHT_MINUS_1 = -1;
	public static final byte STROKE_WEIGHT_ZERO_A = 0;
	public static final byte STROKE_WEIGHT_ZERO_B = 0;
	public static final byte STROKE_WEIGHT_ZERO_C = 0;
	public static final byte STROKE_WEIGHT_1 = 1;
	public static final byte STROKE_WEIGHT_2 = 2;
	public static final byte STROKE_WEIGHT_3 = 3;
	public static final byte STROKE_WEIGHT_4 = 4;
	public static final byte STROKE_WEIGHT_5 = 5;
	public static final byte STROKE_WEIGHT_6 = 6;
	public static final byte STROKE_WEIGHT_7 = 7;

	public byte strokeWeight;
	
	public int textureId;

	public static final byte CHARACTER_COUNT_0 = 0;
	public static final byte CHARACTER_COUNT_1 = 1;
	public static final byte CHARACTER_COUNT_2 = 2;
	public static final byte CHARACTER_COUNT_3 = 3;
	public static final byte CHARACTER_COUNT_4 = 4;
	public static final byte CHARACTER_COUNT_5 = 5;
	public static final byte CHARACTER_COUNT_6 = 6;
	public static final byte CHARACTER_COUNT_7 = 7;
	public static final byte CHARACTER_COUNT_8 = 8;
	public static final byte CHARACTER_COUNT_9 = 9;
	public static final byte CHARACTER_COUNT_10 = 10;
	public static final byte CHARACTER_COUNT_11 = 11;
	public static final byte CHARACTER_COUNT_12 = 12;
	public static final byte CHARACTER_COUNT_64 = 64;
	public static final int CHARACTER_COUNT_128 = 128;

	public int characterCount;


	public static final byte SPACING_MODE_0 = 0;
	public static final byte SPACING_MODE_1 = 1;
	public static final byte SPACING_MODE_2 = 2;

	public byte spacingMode;
	
	public static final byte FONT_SOURCE_1 = 1;
	public static final byte FONT_SOURCE_0 = 0;
	public static final byte FONT_SOURCE_MINUS_1 = -1;

	public byte fontSource;
	public byte fontNumber;
	public byte fontStyle;
	public int horizontalMotion;
	public int verticalMotion;
	public int lineSpacing;
	public int pageLength;
	public byte symbolSet;
	public byte pitchScale;
	public double pointSize;
	public long uniqueId;
	public char symbolCharacter;
	public String fontName;
	
	/**
	 * Unpacked glyph pixels indexed by character code; the OR merging in drawCharacter works on
	 * copies, so these entries stay unchanged.
	 */
	public Vector glyphCache = new Vector(100); // of byte[]

	public void draw(RasterBytes bytes, Graphics2D g, RenderContext context) 
		throws PclExecutionException 
	{
		// Each byte is a character code; it is read unsigned so that codes 128 to 255 index
		// correctly.
		byte[] data = bytes.getBytes();
		if(null == bytes.decodedRows) {
			// if this is the first time, decode each character and
			// keep its render data for later draws
			bytes.decodedRows = new LinkedList();
			for(int j=0; j < data.length; j++) {
				// The cursor is read again for each character, so each glyph starts where the
				// previous advance left it.
				context.cursor.addHorizontalPosition(
					this.drawCharacter(bytes.decodedRows, data[j] & 0xff, g, context.cursor.horizontalPositionValue(), context.cursor.verticalPositionValue()));
			}
		}
		else {
			ListIterator iter = bytes.decodedRows.listIterator();
			// Pairs the n-th stored pixel array with the n-th code, relying on the first draw
			// having stored exactly one array per byte, in order.
			int idx = 0;
			byte[] charData;
			while(iter.hasNext()) {
				charData = (byte[])iter.next();
				context.cursor.addHorizontalPosition(
					this.drawCachedCharacter(charData, data[idx++] & 0xff, g, context.cursor.horizontalPositionValue(), context.cursor.verticalPositionValue()));
			}
		}
	}
	
	/**
	 * Rounds up to a multiple of 8 by clearing the low three bits after adding 7: 13 becomes 16,
	 * and 16 stays 16.
	 */
	private int alignToByte(int v) 
		{ return (v + 0x07) & 0xFFFFFFF8; }
	
	/**
	 * Draw the character with the given (internal, not unicode)
	 * byte code value to the Graphics2D object using the appropriate
	 * transform, starting at the given cursor position.
	 * 
	 * Returns the number of pixels to advance per character.
	 */
	public double drawCharacter(LinkedList decodedRows, int index, Graphics2D g, double x, double y) 
		throws PclExecutionException 
	{
		if((index < 0) || (index >= this.characters.size())) {
			throw new PclExecutionException("***Character Code " + index + " hasn't been loaded yet!!!");
		}

		RasterHeader header = 
			(RasterHeader)this.characters.get(index);
		if(null == header) {
			throw new PclExecutionException("***Character Code " + index + " hasn't been loaded yet!!!");
		}
		
		// A cache shorter than the index means this glyph has not been unpacked yet.
		byte[] data = this.glyphCache.size() <= index ? null : (byte[])this.glyphCache.get(index);

		if(null == data) {
			// The raw data is dropped after unpacking, so a glyph needs either a cache entry or
			// its raw data.
			if(null == header.data) {
				throw new PclExecutionException("***Threw away a character too early! Cannot Render!");
			}

      // store this as decoded bits...
			long size = (long) alignToByte(header.xResolution) * ((long) header.yResolution + 1);
			if ((header.yResolution < 0) || (size < 0) || (size > Integer.MAX_VALUE)) {
				throw new PclExecutionException("***Invalid character dimensions " + header.xResolution + "x" + header.yResolution);
			}
			byte[] buffer = new byte[(int) size];
			
			// only format 1 is supported
			if(1 != header.compression) {
				throw new PclExecutionException("***Invalid character data format " + header.compression + " for a PCLBitMapFont");
			}
			
			data = BitUnpacker.unpackBits(buffer, header.data);
			
			// Uses the same 32-slot slack as the font's character vector.
			if(this.glyphCache.size() <= index) {
				this.glyphCache.setSize(index+32);
			}
			this.glyphCache.set(index, data);
			
			// get rid of the original character data
			header.data = null;
		}
		
		// initialize the change we'll make to the graphics object
		double nx = x + header.width, ny = y - header.height;
		
		int w = alignToByte(header.xResolution), h = header.yResolution+1;
		// Records this glyph's area and pixels so that later glyphs landing on it can merge with
		// it.
		BitmapRegion bitmap = new BitmapRegion((int)nx, (int)ny, w, h, data);
    Rectangle r = new Rectangle((int)nx, (int)ny, w, h);
    
    int x0, y0, x1, y1, dx, dy;
    int k, si, di;
    
    Tile t;
    // Tiles come from RenderContext.current(), the calling thread's context, not from a context
    // argument.
    Tile[] intersected = RenderContext.current().tileGrid.tilesIntersecting(r);
    for(int tileIndex = 0; tileIndex < intersected.length; tileIndex++) {
      t = intersected[tileIndex];
      for(ListIterator iter = t.iterator(); iter.hasNext(); ) {
        BitmapRegion region = (BitmapRegion)iter.next();
        // skip the region this same glyph already placed here
        if(region.data == data && region.x == nx && region.y == ny) continue;
        if(r.intersects(region.bounds)) {
          // work on a copy of the render data
          byte[] buffer0 = new byte[data.length];
					System.arraycopy(data, 0, buffer0, 0, data.length);
          data = buffer0;
          k = -1;

          // DETERMINE si ***************************************

          y0 = region.y - (int)ny;
          x0 = region.x - (int)nx;
          y1 = (int)ny - region.y;
          x1 = (int)nx - region.x;

          if(0 > x0) x0 = 0;
          if(0 > y0) y0 = 0;
          if(0 > x1) x1 = 0;
          if(0 > y1) y1 = 0;

          di = y0 * w + x0; // destination index
          si = y1 * region.width + x1; // source index

          // DETERMINE the overlap size *************************

          y0 = Math.max((int)ny, region.y);
          y1 = Math.min((int)ny + h, region.y + region.height);
          dy = y1 - y0;
          x0 = Math.max((int)nx, region.x);
          x1 = Math.min((int)nx + w, region.x + region.width);
          dx = x1 - x0;

          // CREATE NEW RENDER DATA *****************************
          for(int j = 0; j < dy; j++, di += w, si += region.width) {
            try {
            for(k = 0; k < dx; k++) {
              // OR keeps any pixel set in either array, so earlier ink under the glyph survives in
              // the drawn image.
              data[di + k] |= region.data[si + k];
            }
            }
            catch(ArrayIndexOutOfBoundsException ex) {
              // Prints the indices before turning the array error into a PclExecutionException.
              System.out.println(
                "chardata: (us,k,thish,thisw,them,k,tc.width,tc.height) = (" + di + "," + k + "," + w + "," + h + "," + si + "," + k + "," + region.width + "," + region.height + ")");
              throw new PclExecutionException("***Overlapping glyph data out of range for character code " + index);
            }
          }
        }
      }
      // The bitmap is added after the tile's list has been scanned, so the glyph is not compared
      // with itself there, and later glyphs in this tile will see it.
      t.addItem(bitmap);
    }
    
    // Stored in drawing order so that later draws of the same bytes can replay it.
    decodedRows.add(data);

    // MemoryImageSource uses w as the scan length, matching the byte-aligned rows of data.
    g.drawImage(
      RenderContext.toolkit.createImage(
        new MemoryImageSource(w, h, 
          DEFAULT_COLOR_MODEL, 
          data, 0, w)), 
			new AffineTransform(1, 0, 0, 1, nx, ny), null);

		// the advance value is stored in quarter dots, so it is
		// divided by 4 to give the number of dots to skip
    
		return header.depth/4.0;
	}

  /**
   * Redraws stored pixels at the same offsets drawCharacter uses, skipping unpacking and tile
   * merging. It returns the same advance, so a replay from the same start lays out the string the
   * same way.
   */
  public double drawCachedCharacter(byte[] data, int index, Graphics2D g, double x, double y) 
    throws PclExecutionException 
  {
    if((index < 0) || (index >= this.characters.size())) {
      throw new PclExecutionException("***Character Code " + index + " hasn't been loaded yet!!!");
    }

    RasterHeader header = 
      (RasterHeader)this.characters.get(index);
    if(null == header) {
      throw new PclExecutionException("***Character Code " + index + " hasn't been loaded yet!!!");
    }

    g.drawImage(
      RenderContext.toolkit.createImage(
        new MemoryImageSource(
          alignToByte(header.xResolution), header.yResolution+1,
          DEFAULT_COLOR_MODEL,
          data, 0, alignToByte(header.xResolution))), 
      new AffineTransform(1, 0, 0, 1, x + header.width, y - header.height), null);

    // the advance value is stored in quarter dots, so it is
    // divided by 4 to give the number of dots to skip

    return header.depth/4.0;
  }
}
