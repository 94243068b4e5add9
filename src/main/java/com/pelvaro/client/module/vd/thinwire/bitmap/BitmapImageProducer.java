/*
 * Serves a rectangle of an ArrayAccelerator's framebuffer as an AWT image, feeding pixels straight
 * from the owner's array. The image is created once against this producer, setRegion chooses the
 * window, and each production pushes that window from the owner's int or byte buffer using the
 * owner's current colour model.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

class BitmapImageProducer implements ImageProducer
{
	private final Image image;
	private final Rectangle region;
	private static final int HINTS = ImageConsumer.SINGLEFRAME | ImageConsumer.SINGLEPASS | ImageConsumer.COMPLETESCANLINES | ImageConsumer.TOPDOWNLEFTRIGHT;
	private final ArrayAccelerator owner;

	public BitmapImageProducer( ArrayAccelerator owner, com.pelvaro.client.Ui.DisplayCanvas uiContext )
	{
			this.owner = owner;
			region = new Rectangle();
			this.image = uiContext.createImage(this);
	}

	public BitmapImageProducer( ArrayAccelerator owner, com.pelvaro.client.Ui.DisplayCanvas uiContext, int regionX, int regionY, int regionWidth, int regionHeight )
	{
		this.owner = owner;
		region = new Rectangle();
		this.image = uiContext.createImage(this);
		setRegion( regionX, regionY, regionWidth, regionHeight );
	}

	public void flush()
	{
		this.image.flush();
	}

	public Image getImage()
	{
		return this.image;
	}

	public void setRegion( int x, int y, int w, int h )
	{
		region.x = x;
		region.y = y;
		region.width = w;
		region.height = h;
	}

	public void addConsumer( ImageConsumer ic )
	{
	}

	/**
	 * Consumers are not tracked; each is served only when it calls startProduction, and every
	 * consumer is reported as registered.
	 */
	public boolean isConsumer( ImageConsumer ic )
	{
		return true;
	}

	public void removeConsumer( ImageConsumer ic )
	{
	}

	public void requestTopDownLeftRightResend( ImageConsumer ic )
	{
	}

	public void startProduction( ImageConsumer ic )
	{
		ic.setDimensions( this.region.width, this.region.height );
		ic.setColorModel( ArrayAccelerator.getColorModel( this.owner ) );
		ic.setHints( HINTS );

		// The offset points at the region's top-left element and the pitch is the scan size;
		// region (10, 2) with pitch 641 starts at 10 + 2 * 641 = 1292.
		if ( this.owner.intBuffer != null )
		{
			ic.setPixels( 0, 0, this.region.width, this.region.height, ArrayAccelerator.getColorModel( this.owner ), this.owner.intBuffer, this.region.x + this.region.y * this.owner.pitch, this.owner.pitch );
		}
		else
		{
			ic.setPixels( 0, 0, this.region.width, this.region.height, ArrayAccelerator.getColorModel( this.owner ), this.owner.byteBuffer, this.region.x + this.region.y * this.owner.pitch, this.owner.pitch );
		}

		// All rows go out in one call, matching HINTS, so the image is complete at once.
		ic.imageComplete( ImageConsumer.STATICIMAGEDONE );
	}
}
