/*
 * Fills a rectangle at the cursor at render time, sized by the rectangle-size settings. It also
 * records a matching bitmap region in every tile it overlaps, so later raster images OR with it.
 * Solid black sets every bitmap byte to 1, while white and light shading leave them at 0.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;

class FillRectangleAreaCommand extends PclCommand implements Renderable {

	public static final byte		PATTERN_BLACK			= 0;

	public static final byte		PATTERN_WHITE			= 1;

	public static final byte		PATTERN_50_PERCENT		= 2;

	public static final byte		PATTERN_CROSS_HATCH		= 3;

	public static final byte		PATTERN_USER_DEFINED	= 4;

	public static final byte		PATTERN_CURRENT			= 5;

	private byte					pattern;


	public FillRectangleAreaCommand(byte pattern) {

		this.pattern = pattern;
	}


	public void execute(RenderContext context) {

		// no op.
	}


	public void render(RenderContext context, Graphics2D g2d) throws PclExecutionException {

		boolean transparent = false;

		if (PATTERN_WHITE != pattern)
			transparent = ((Boolean) context.get("graphics::patterntransparency")).booleanValue();

		int x = (int) context.cursor.horizontalPositionValue();
		int y = (int) context.cursor.verticalPositionValue();

		int w = ((Integer) context.get("graphics::rectanglehorizontalsize")).intValue();
		int h = ((Integer) context.get("graphics::rectangleverticalsize")).intValue();

		// One byte per pixel, all zero to start; for example, 10 by 5 gives 50 bytes.
		byte[] bitmap = new byte[w * h];

		switch (pattern) {
		case PATTERN_WHITE:
			g2d.setColor(Color.white);
			break;
		case PATTERN_BLACK:
			g2d.setColor(Color.black);
			Arrays.fill(bitmap, (byte) 1);
			break;
		case PATTERN_50_PERCENT:
			// The 50-percent case draws black when the pattern ID setting is 50 or more and white
			// otherwise; for example, 40 gives white.
			if (((Integer) context.get("graphics::patternid")).intValue() >= 50) {
				g2d.setColor(Color.BLACK);
				Arrays.fill(bitmap, (byte) 1);
				break;
			}
			g2d.setColor(Color.WHITE);
			break;
		// Patterned fills throw before anything is drawn or recorded.
		case PATTERN_CROSS_HATCH:
		case PATTERN_USER_DEFINED:
		case PATTERN_CURRENT:
			throw new PclExecutionException("***Not supporting patterned fills");
		}
		// A pattern value outside 0 to 5 reaches here with the current colour and an all-zero
		// bitmap.
		Rectangle bounds = new Rectangle(x, y, w, h);
		g2d.fill(bounds);

		/* visit each tile that overlaps with the current bitmap */
		Tile[] tiles = context.tileGrid.tilesIntersecting(bounds);
		BitmapRegion currentBitmap = new BitmapRegion(x, y, w, h, bitmap);
		for (int i = 0; i < tiles.length; i++) {
			tiles[i].addItem(currentBitmap);
		}
	}


	public String toString() {

		return super.toString() + " - FillRectangleArea(" + pattern + ")";
	}
}
