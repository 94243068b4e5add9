/*
 * Runnable that takes image-observer flags and updates the owning ImageCanvas's image width and
 * height for each WIDTH or HEIGHT bit present whose measured value differs from the known one. It
 * then rebuilds the owner's padded size and invalidates it.
 */
package com.pelvaro.client.widgets;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;

class ImageSizeTask implements Runnable 
{

	private final int flags;
	private final Image image;
	private final int knownWidth;
	private final int knownHeight;
	private final ImageCanvas owner;

	ImageSizeTask(ImageCanvas owner, int flags, Image image, int knownWidth, int knownHeight) 
	{
		this.owner = owner;
		this.flags = flags;
		this.image = image;
		this.knownWidth = knownWidth;
		this.knownHeight = knownHeight;
	}

	public void run() 
	{
		if ((flags & ImageObserver.WIDTH) != 0) 
		{
			// Image.getWidth returns -1 while the width is still unknown, and such a value is
			// stored if it differs.
			int newWidth = image.getWidth(null);
			if (newWidth != knownWidth) 
			{
				owner.imageWidth = newWidth;
			}
		}
		if ((flags & ImageObserver.HEIGHT) != 0) 
		{
			int newHeight = image.getHeight(null);
			if (newHeight != knownHeight) 
			{
				owner.imageHeight = newHeight;
			}
		}
		// The cached size is remade and invalidated in every case, so the owner's next layout uses
		// the new size.
		owner.size = new Dimension(owner.imageWidth + 2*owner.paddingX, owner.imageHeight + 2*owner.paddingY);
		owner.invalidate();
	}

}
