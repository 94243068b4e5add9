/*
 * Tints images by scaling each colour channel by (highlight channel + 255) / 2 / 255, blending
 * toward a lightened system highlight colour. Alpha is unchanged, and because filterRGB ignores
 * position the filter may also be applied to index colour maps.
 */
package com.pelvaro.client.widgets;

import java.awt.SystemColor;
import java.awt.image.RGBImageFilter;

class HighlightImageFilter
extends RGBImageFilter 
{

	int redScale, greenScale, blueScale;
	private final ImageCanvas owner;

	public HighlightImageFilter(ImageCanvas owner) 
	{
		this.owner = owner;
		this.canFilterIndexColorModel = true;

		// Determine scaling factors that tint the image towards a
		// lightened version of the highlight color.
		int highlightColor = SystemColor.textHighlight.getRGB();

		int redHighlightComponent = (highlightColor & 0x00FF0000) >> 16;
		int greenHighlightComponent = (highlightColor & 0x0000FF00) >> 8;
		int blueHighlightComponent = (highlightColor & 0x000000FF);

		int redEffectiveHighlightComponent = (redHighlightComponent + 0xFF) / 2;
		int greenEffectiveHighlightComponent = (greenHighlightComponent + 0xFF) / 2;
		int blueEffectiveHighlightComponent = (blueHighlightComponent + 0xFF) / 2;

		// Stores 25500 divided by the lightened channel. For example, a highlight red of 51 gives
		// 153 and scale 166, so a full 255 red filters to 255*100/166 = 153.
		this.redScale = (100 * 0xFF) / redEffectiveHighlightComponent;
		this.greenScale = (100 * 0xFF) / greenEffectiveHighlightComponent;
		this.blueScale = (100 * 0xFF) / blueEffectiveHighlightComponent;

	}

	public int filterRGB(int x, int y, int rgb) 
	{

		int alpha = rgb & 0xff000000;
		int red =   ((rgb & 0x00ff0000) >> 16) * 100 / redScale;
		int green = ((rgb & 0x0000ff00) >> 8) * 100 / greenScale;
		int blue =  ((rgb & 0x000000ff)) * 100 / blueScale;

		return  alpha | (red << 16) | (green << 8) | blue;
	}
}
