package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;

/**
 * {@link BufferedImage}-backed implementation of the
 * {@link Accelerator} class.
 *
 * @see ArrayAccelerator
 */
final class m extends Accelerator
{
	/** The image containing the framebuffer. */
	private BufferedImage image;

	/**
	 * Creates a new buffered image for display drawing.
	 */
	public m( BitmapSurface surface, ColorModel colorModel, int width, int height, com.pelvaro.client.Ui.DisplayCanvas uiContext, com.pelvaro.client.session.ui.Surface session )
	{
		// Pitch equals width here, so image width and buffer line length are the same.
		super( surface, colorModel, width, width, height, uiContext, session );
		int imageType;

		if ( colorModel instanceof IndexColorModel )
		{
			imageType = BufferedImage.TYPE_BYTE_INDEXED;

			// create image buffer, from which data will be drawn on surface
			this.image = new BufferedImage( pitch , height, imageType, (IndexColorModel) colorModel );

			// image data updated directly in display drawing routine
			byteBuffer = ( (DataBufferByte) (this.image.getRaster().getDataBuffer()) ).getData();
			intBuffer = null;
		}
		else
		{
			imageType = BufferedImage.TYPE_INT_RGB;

			// create image buffer, from which data will be drawn on surface
			this.image = new BufferedImage( pitch , height, imageType );

			// image data updated directly in display drawing routine
			byteBuffer = null;
			// Same for direct colour: intBuffer is the image's backing array.
			intBuffer = ( (DataBufferInt) (this.image.getRaster().getDataBuffer()) ).getData();
		}
	}

	void onPaletteChanged( IndexColorModel newPalette )
	{
		// use the new color model
		this.image = new BufferedImage( newPalette, this.image.getRaster(), this.image.getColorModel().isAlphaPremultiplied(), null );

		super.onPaletteChanged( newPalette );
	}

	protected void flushRegion( com.pelvaro.client.session.ui.Surface surface, int clientX, int clientY, int dirtyWidth, int dirtyHeight )
	{
		// getSubimage shares the parent's data and must lie inside the image; run() clips
		// rectangles to width and height.
		BufferedImage partialImage = this.image.getSubimage( clientX, clientY, dirtyWidth, dirtyHeight );
		surface.drawImage( partialImage, clientX, clientY );
		partialImage.flush();
	}

	protected void paintRegion( Graphics g, int paintX, int paintY, int paintWidth, int paintHeight, int dstX, int dstY )
	{
		BufferedImage partialImage = this.image.getSubimage( paintX, paintY, paintWidth, paintHeight );
		g.drawImage( partialImage, dstX, dstY, null );
		partialImage.flush();
	}
}
