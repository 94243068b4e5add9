package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapPainter;

import java.awt.Rectangle;
import java.io.IOException;

/** Handler for rectangle fill and colour orders in thin-wire order
 * streams. */
public class RectangleOrderHandler implements OrderHandler {
	/** Cached rectangle */ 
	private Rectangle bounds = new Rectangle();
	

	/** Read a rectangle and fill it with the selected pattern,
	 * respecting clipping rectangles.
	 * @param bitmapPainter painter to draw with
	 * @param stream op code input stream 
	 */
	public void fillRectangle(final BitmapPainter bitmapPainter,
		final ThinwireStreamReader stream) throws IOException {
		// The same Rectangle is refilled on every call and passed on to the painter.
		stream.readRectangle(bounds);
		bitmapPainter.selectPattern();
		bitmapPainter.fillRectClipped(bounds);
	}
	
		
	/** Read a rectangle and fill it with the selected pattern. */
	public void drawRectangle(final BitmapPainter bitmapPainter,
		final ThinwireStreamReader stream) throws IOException {
		stream.readRectangle(bounds);
		bitmapPainter.selectPattern();
		// Unlike fillRectangle, this fill ignores the clipping rectangles.
		bitmapPainter.fillRectRaw(bounds);
	}
	

	/** Handle an op code setting the pattern colour.  Palette modes
	 * read a colour index, direct colour modes a pixel value.
	 * @param bitmapPainter painter whose colour is set
	 * @param stream op code input stream
	 * @throws IOException */			
	public void applyColor(final BitmapPainter bitmapPainter,
		final ThinwireStreamReader stream) throws IOException {
		// Modes 1-3 read a one byte palette index, mode 4 a 15 bit colour and mode 5 a 24 bit
		// colour. Other modes read nothing from the stream.
		switch (bitmapPainter.getMode()) {
			case 1:
			case 2:
			case 3:
				bitmapPainter.setPatternIndex(stream.readByte());
				break;
			case 4:
				bitmapPainter.setPatternPixel(stream.readColor15());
				break;
			case 5:
				bitmapPainter.setPatternPixel(stream.readColor24());
				break;
		}
	}
	
}
