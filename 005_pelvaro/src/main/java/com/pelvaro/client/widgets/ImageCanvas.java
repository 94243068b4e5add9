package com.pelvaro.client.widgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

/**
 * ImageCanvas provides a Canvas that can display using a supplied Image.
 * <br><br>
 *  If the ImageCanvas has padding, the hot-spot covers the padding as well.
 *
 */

public class ImageCanvas extends Canvas {

	Image image;
	Image disabledImage;
	int imageWidth;
	int imageHeight;
	int padding;
	boolean hasDisabledImage;
	boolean disabled;
	Dimension size;
	Color background;

	/**
	 * Create an ImageCanvas that has a separate image for disabled display
	 *
	 * @param image - The Image to use for the display when the component is enabled
	 * @param iWidth - The width of the image
	 * @param iHeight - The height of the image
	 * @param pad - The number of pixels padding on all side of the image (creates bigger hot-spot)
	 *
	 */
	public ImageCanvas(Image image, int iWidth, int iHeight, int pad, boolean separateDisabledImage) {
		this(image, iWidth, iHeight, separateDisabledImage);
		padding = pad;
		// Padding is applied after the chained constructor, so the preferred size is recomputed;
		// the component's actual size stays unpadded until a layout resizes it.
		size = new Dimension(imageWidth + 2*padding, imageHeight + 2*padding);
	}

	/**
	 * Create an ImageCanvas that has a separate image for disabled display
	 *
	 * @param image - The Image to use for the display when the component is enabled
	 * @param width - The width of the image
	 * @param height - The height of the image
	 *
	 */
	public ImageCanvas(Image image, int width, int height, boolean separateDisabledImage) {
		this.image = image;
		imageWidth = width;
		imageHeight = height;
		padding = 0;
		hasDisabledImage = separateDisabledImage;
		disabled = false;
		if (separateDisabledImage) {
			HighlightFilter filter = new HighlightFilter();
			// The disabled image is a filtered copy of the enabled image, tinted toward the system
			// text highlight colour.
			disabledImage = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(this.image.getSource(), filter));
		}
		setSize(imageWidth, imageHeight);
		size = new Dimension(imageWidth + 2*padding, imageHeight + 2*padding);
	}

	/**
	 * Create an ImageCanvas that has a separate image for disabled display
	 *
	 * @param image - The Image to use for the display when the component is enabled
	 * @param width - The width of the image
	 * @param height - The height of the image
	 * @param background - The background color of the Canvas
	 *
	 */
	public ImageCanvas(Image image, int width, int height, boolean separateDisabledImage, Color background) {
		this(image, width, height, separateDisabledImage);
		this.background = background;
	}
	
	public void setDisabled (boolean state) {
		if (hasDisabledImage) {
			// Without a separate disabled image the state never changes, so paint always uses the
			// enabled image.
			boolean change = (state == disabled) ? false : true;
			disabled = state;
			if (change) {
				repaint();
			}
		}
	}	

	public Dimension getMinimumSize() {
		return size;
	}

	public Dimension getPreferredSize() {
		return size;
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		if (!disabled) {
			if (background != null) {
				g.setColor(background);
				g.fillRect(0, 0, d.width, d.height);
			}
			// Centres the image in the actual size; the padding terms cancel out, leaving (width -
			// imageWidth) / 2.
			g.drawImage(image, ((d.width-imageWidth-2*padding)/2)+padding, ((d.height-imageHeight-2*padding)/2)+padding, imageWidth, imageHeight, this);
		} else {
			if (background != null) {
				g.setColor(background);
				g.fillRect(0, 0, d.width, d.height);
			}		
			g.drawImage(disabledImage, ((d.width-imageWidth-2*padding)/2)+padding, ((d.height-imageHeight-2*padding)/2)+padding, imageWidth, imageHeight, this);
		}
	}

	class HighlightFilter extends RGBImageFilter {
	
	int redDivisor, greenDivisor, blueDivisor;
	
		public HighlightFilter() {
			canFilterIndexColorModel = true;
			int highlight = SystemColor.textHighlight.getRGB();
			int redBase = ((highlight  & 0xff0000) >> 16);
			int greenBase = ((highlight  & 0x00ff00) >> 8);
			int blueBase = (highlight  & 0x0000ff);
			// Each base lies between 127 and 255; for instance 0 becomes 127, giving divisor 200,
			// so a channel is roughly halved.
			redBase = (redBase + 255) / 2;
			greenBase = (greenBase + 255) / 2;
			blueBase = (blueBase + 255) / 2;
			redDivisor = 25500 / redBase;
			greenDivisor = 25500 / greenBase;
			blueDivisor = 25500 / blueBase;		
		}
		
		public int filterRGB(int x, int y, int argb) {
			int a = argb & 0xff000000;
			int r = (argb & 0x00ff0000) >> 16;
			int g = (argb & 0x0000ff00) >> 8;
			int b = (argb & 0x000000ff);
			// Each channel is scaled to channel * base / 255; the alpha is kept as is.
			return ((a) | ((r * 100 / redDivisor) << 16) | ((g * 100 / greenDivisor) << 8) | (b * 100 / blueDivisor));
		}		
	}	
}
