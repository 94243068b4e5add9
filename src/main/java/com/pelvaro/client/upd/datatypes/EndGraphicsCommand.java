/*
 * Ends a raster block at render time. Rows queued in the raster state become one byte-per-pixel
 * bitmap, which is merged with overlapping bitmaps already in the tile grid, drawn scaled at the
 * cursor, and then the cursor moves past it. The bitmap is cached in savedRows at an index fixed
 * on first render, so a later render of the same command reuses it. execute does nothing.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclConstants;
import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.MemoryImageSource;
import java.util.ListIterator;

class EndGraphicsCommand extends PclCommand implements Renderable {

	/**
	 * Index into savedRows; it stays -1 until the first render copies rowIndex into it.
	 */
	private int	pageIndex	= -1;

	private int	height		= 0;

	private int	width		= 0;

	/**
	 * Set when a render finds neither a cached bitmap nor queued rows; isPrintable then answers
	 * false.
	 */
	private boolean done = false;


	public String toString() {

		return super.toString() + " - EndGraphics()";
	}


	public void execute(RenderContext context) {

		// Intentionally blank - we do everything in Render
	}


	/**
	 * Drains the queued rows into dst and sets width and height. Orientation 0 stacks rows
	 * downward, 1 turns each row into a column with the first row rightmost, and 2 and 3 throw.
	 * Example for 1: 3 rows of 4 bytes give width 3 and height 4, with the first row at indices 2,
	 * 5, 8 and 11.
	 */
	private void interleave(byte[] dst, int orientation, double cursorX, double cursorY, RasterState rasterState) throws PclExecutionException {

		if (0 == orientation) {
			height = 0;
			while (rasterState.rows.size() > 0) {
				byte[] currentRow = (byte[]) rasterState.rows.removeFirst();
				System.arraycopy(currentRow, 0, dst, height * rasterState.rowSize, currentRow.length);
				height++;
			}
			width = rasterState.rowSize;
		} else if (1 == orientation) {
			// Landscape
			height = rasterState.rowSize;
			width = rasterState.rows.size();
			for (int i = width - 1; i >= 0; i--) {
				byte[] currentRow = (byte[]) rasterState.rows.removeFirst();

				for (int src = 0, k = i; src < currentRow.length; src++, k += width) {
					dst[k] = currentRow[src];
				}
			}

		} else if (2 == orientation) {
			throw new PclExecutionException("***You really don't want to do this. Trust me on this.");
		} else if (3 == orientation) {
			throw new PclExecutionException("***You really don't want to do this. Trust me on this.");
		}
	}


	/**
	 * ORs into data the overlapping pixels of every other region already held by the tiles
	 * bitmapRectangle touches. It then adds data as a region to each of those tiles so later
	 * bitmaps merge with it.
	 */
	public void orRegion(byte[] data, Rectangle bitmapRectangle, RasterState rasterState) throws PclExecutionException {

		/*
		 * visit each tile that overlaps with the current bitmap to check for
		 * overlapping sections
		 */
		Tile[] tiles = RenderContext.current().tileGrid.tilesIntersecting(bitmapRectangle);
		BitmapRegion currentBitmap = new BitmapRegion(bitmapRectangle.x, bitmapRectangle.y, bitmapRectangle.width, bitmapRectangle.height, data);
		for (int i = 0; i < tiles.length; i++) {
			ListIterator li = tiles[i].iterator();
			while (li.hasNext()) {
				BitmapRegion that = (BitmapRegion) li.next();
				if (that.data == data && that.x == bitmapRectangle.x && that.y == bitmapRectangle.y)
					continue;
				if (!bitmapRectangle.intersects(that.bounds))
					continue;
				// Overlap offsets within each bitmap, clamped at zero. Example: this bitmap at
				// x=10 and that at x=4 give rectX 0 and rectXp 6, so copying reads that from
				// column 6.
				int rectY = that.y - bitmapRectangle.y;
				int rectX = that.x - bitmapRectangle.x;
				int rectYp = bitmapRectangle.y - that.y;
				int rectXp = bitmapRectangle.x - that.x;
				if (0 > rectX)
					rectX = 0;
				if (0 > rectY)
					rectY = 0;
				if (0 > rectXp)
					rectXp = 0;
				if (0 > rectYp)
					rectYp = 0;
				int dstIdx = rectY * bitmapRectangle.width + rectX;
				int srcIdx = rectYp * that.width + rectXp;
				int intHeight = Math.min((bitmapRectangle.y + bitmapRectangle.height), that.y + that.height) - Math.max(bitmapRectangle.y, that.y);
				int intWidth = Math.min((bitmapRectangle.x + bitmapRectangle.width), that.x + that.width) - Math.max(bitmapRectangle.x, that.x);

				for (int y = 0; y < intHeight; y++) {
					for (int x = 0; x < intWidth; x++) {
						data[dstIdx + x] |= that.data[srcIdx + x];
					}
					dstIdx += bitmapRectangle.width;
					srcIdx += that.width;
				}
			}
			tiles[i].addItem(currentBitmap);

		}
	}


	public void render(RenderContext context, Graphics2D g2d) throws PclExecutionException {

		context.rasterState.active = false;
		if (-1 == pageIndex) {
			pageIndex = context.rasterState.rowIndex;
		}

		// Converts raster dots to cursor units; for example, 600 over 300 draws each pixel 2 units
		// wide.
		double pageScale = (double) context.cursor.resolution / ((Integer) context.get("graphics::rasterresolution")).intValue();
		int orientation = ((Integer) context.get("pagecontrol::orientation")).intValue();
		double cursorX = context.cursor.horizontalPositionValue();
		double cursorY = context.cursor.verticalPositionValue();

		// A bitmap saved at pageIndex is reused without touching the row queue.
		if (context.rasterState.savedRows.size() > pageIndex) {
			context.rasterState.currentRow = (byte[]) context.rasterState.savedRows.get(pageIndex);
		} else {
			context.rasterState.currentRow = null;
		}

		if (null == context.rasterState.currentRow) {
			if (0 == context.rasterState.rows.size()) {
				done = true;
				return;
			}
			byte[] bitmap = new byte[context.rasterState.rowSize * context.rasterState.rows.size()];
			interleave(bitmap, orientation, cursorX, cursorY, context.rasterState);
			context.rasterState.currentRow = bitmap;
			if (context.rasterState.savedRows.size() <= pageIndex) {
				// Grows savedRows to 32 past pageIndex so the set below is in range.
				context.rasterState.savedRows.setSize(pageIndex + 32);
			}
			context.rasterState.savedRows.set(pageIndex, context.rasterState.currentRow);
			// In landscape the image's right edge is placed at the cursor.
			if (1 == orientation) {
				// Landscape
				cursorX -= width - 1;
			}
			orRegion(bitmap, new Rectangle((int) cursorX, (int) cursorY, width, height), context.rasterState);
		} else {
			if (1 == orientation) {
				// Landscape
				cursorX -= width - 1;
			}
		}

		g2d.drawImage(RenderContext.toolkit.createImage(new MemoryImageSource(width, height, PclConstants.DEFAULT_COLOR_MODEL, context.rasterState.currentRow, 0, width)),
				new AffineTransform(pageScale, 0, 0, pageScale, cursorX, cursorY), null);
		if (0 == (orientation & 1)) {
			// Portrait
			context.cursor.addVerticalPosition(height);
		} else if (1 == (orientation & 1)) {
			// Landscape
			context.cursor.addHorizontalPosition((double) -width);
		}
	}


	public boolean isPrintable() {

		return !done;
	}

}
