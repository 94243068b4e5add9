/*
 * Keeps the framebuffer in a plain Java array and turns dirty rectangles into AWT images through
 * BitmapImageProducer. The constructor picks an int buffer for a DirectColorModel and a byte
 * buffer for any other model, and the base class then calls flushRegion for timed flushes and
 * paintRegion for canvas paints. The colour model lives here and the producer reads it at each
 * image production, so replacing it in onPaletteChanged changes how the next repaint renders.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

/**
 * Accelerator backed by plain Java arrays, drawn through
 * a {@link BitmapImageProducer}.
 */
final class ArrayAccelerator extends Accelerator
{
	/** Local image production object. */
	private final BitmapImageProducer imageProducer;

	/** The colour model to use. */
	private ColorModel colorModel;

	ArrayAccelerator( BitmapSurface surface, ColorModel colorModel, int screenWidth, int screenHeight, com.pelvaro.client.Ui.DisplayCanvas uiContext, com.pelvaro.client.session.ui.Surface session )
	{
		// Rows are screenWidth + 1 elements long; for 640 x 480 the buffer holds 641 * 480 =
		// 307,680 entries.
		super( surface, colorModel, screenWidth, screenWidth + 1, screenHeight, uiContext, session );
		this.colorModel = colorModel;

		if ( colorModel instanceof DirectColorModel )
		{
			byteBuffer = null;
			intBuffer = new int[this.pitch * screenHeight];
		}
		else
		{
			byteBuffer = new byte[this.pitch * screenHeight];
			intBuffer = null;
		}

		this.imageProducer = new BitmapImageProducer( this, uiContext );
	}

	void onPaletteChanged( IndexColorModel newPalette )
	{
		// The new model must be stored before the base call marks every row dirty, so the repaint
		// that follows renders with it.
		colorModel = newPalette;
		super.onPaletteChanged( newPalette );
	}

	protected void flushRegion( com.pelvaro.client.session.ui.Surface surface, int clientX, int clientY, int dirtyWidth, int dirtyHeight )
	{
		this.imageProducer.setRegion( clientX, clientY, dirtyWidth, dirtyHeight );
		Image image = this.imageProducer.getImage();
		surface.drawImage( image, clientX, clientY );
		// Flushing the shared image drops its pixels, so the next setRegion and draw run
		// startProduction again on the current buffer contents.
		this.imageProducer.flush();
	}

	protected void paintRegion( Graphics g, int paintX, int paintY, int paintWidth, int paintHeight, int dstX, int dstY )
	{
		// A separate producer is built here, so the shared one's region, set by flushRegion, is
		// left untouched.
		BitmapImageProducer imageProducer = new BitmapImageProducer( this, uiContext, paintX, paintY, paintWidth, paintHeight );
		g.drawImage( imageProducer.getImage(), dstX, dstY, null );
		imageProducer.flush();
	}

	static ColorModel getColorModel( ArrayAccelerator sessionBuffer )
	{
		return sessionBuffer.colorModel;
	}
}
