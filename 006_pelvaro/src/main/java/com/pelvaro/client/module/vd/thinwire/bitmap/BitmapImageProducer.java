package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplayArea;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 *  Implementation of AWT ImageProducer to allow variable-resolution bitmaps
 * to be submitted to AWT for display on the user's screen.
 *
 */
class BitmapImageProducer implements ImageProducer {

	/**
	 * Created once from this producer; each time it is drawn after a flush, startProduction sends
	 * the pixels again.
	 */
	private final Image image;

	private final Rectangle bounds;

	/**
	 * Promises the whole rectangle in one top-down pass of complete scanlines, as a single frame.
	 */
	private static final int HINTS = ImageConsumer.TOPDOWNLEFTRIGHT
			| ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS
			| ImageConsumer.SINGLEFRAME;

	private final TiledRepaintBitmap owner;

	/**
	 * Create a bitmap-centric version of an ImageProducer.
	 * 
	 * @param owner
	 *            source of the pixels, colour model and stride.
	 * @param canvas
	 *            used to create the image fed by this producer.
	 */
	public BitmapImageProducer(final TiledRepaintBitmap owner,
			final DisplayArea canvas) {
		super();

		this.owner = owner;
		this.bounds = new Rectangle();

		// Bounds are still empty here; setBounds must run before the image is drawn.
		image = canvas.createImage(this);
	}

	/**
	 * Create a bitmap-centric image on a portion of the producable bitmap.
	 * 
	 * @param x
	 *            column to start at.
	 * @param y
	 *            row to begin.
	 * @param w
	 *            horizontal width of area.
	 * @param h
	 *            height of area to depict.
	 */
	public BitmapImageProducer(final TiledRepaintBitmap owner,
			final DisplayArea canvas, int x, int y, int w, int h) {
		super();

		this.owner = owner;
		this.bounds = new Rectangle();

		image = canvas.createImage(this);
		setBounds(x, y, w, h);
	}

	// release the image's cached data
	public void flush() {
		image.flush();
	}

	// recover the image from within
	public Image getImage() {
		return image;
	}

	public void setBounds(final int left, final int top, final int w,
			final int h) {
		bounds.x = left;
		bounds.y = top;
		bounds.width = w;
		bounds.height = h;
	}

	// avoid having to implement the entire named gang of ImageConsumers
	public void addConsumer(ImageConsumer consumer) {
	}

	/**
	 * No consumer list is kept; pixels go only to the consumer passed to startProduction.
	 */
	public boolean isConsumer(ImageConsumer consumer) {
		return true;
	}

	public void removeConsumer(ImageConsumer consumer) {
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
	}

	/**
	 * Sends the bounds rectangle straight from the owner's buffer without copying.
	 */
	public void startProduction(ImageConsumer consumer) {
		consumer.setDimensions(bounds.width, bounds.height);
		consumer.setColorModel(TiledRepaintBitmap.getColorModel(owner));
		consumer.setHints(HINTS);

		// int pixels for a direct colour model, bytes otherwise
		if (TiledRepaintBitmap.getIntBuffer(owner) != null) {
			// The start offset is x + y * stride, e.g. x 64, y 32 and stride 801 give 25696; each
			// row then advances by stride.
			consumer.setPixels(0, 0, bounds.width, bounds.height,
					TiledRepaintBitmap.getColorModel(owner),
					TiledRepaintBitmap.getIntBuffer(owner), bounds.x + bounds.y
							* owner.stride, owner.stride);
		}
		else {
			consumer.setPixels(0, 0, bounds.width, bounds.height,
					TiledRepaintBitmap.getColorModel(owner),
					TiledRepaintBitmap.getByteBuffer(owner), bounds.x + bounds.y
							* owner.stride, owner.stride);
		}

		// Marks the image as done; pixels are only sent again after flush.
		consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}

}
