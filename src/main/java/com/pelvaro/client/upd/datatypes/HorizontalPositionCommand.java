/*
 * Moves the cursor horizontally at render time, in columns, raw units or decipoints depending on
 * the position type. Non-negative values are absolute and negative ones are relative. If raster
 * graphics are active, the move first ends them and then restarts them, so the image block is
 * split at the move.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Graphics2D;

public class HorizontalPositionCommand extends PclCommand implements Renderable {

	private double				position;

	private byte				positionType;

	/**
	 * Created on first need and kept, so any later render of this command also ends and restarts
	 * graphics.
	 */
	private Renderable			endGraphics	= null;

	private PclCommand	startGraphics 	= null;


	public HorizontalPositionCommand(int type, double pos) {

		this.position = pos;
		this.positionType = (byte) type;
	}


	public String toString() {

		return super.toString() + " - HorizontalPosition(" + position + ")";
	}


	public void execute(RenderContext context) {

		// no op
	}


	public void render(RenderContext context, Graphics2D g2d) throws PclExecutionException {

		// finish pending raster graphics before moving, then restart them
		if ( context.rasterState.active || null != endGraphics) {
			if (null == endGraphics)
				endGraphics = new EndGraphicsCommand();
			if (null == startGraphics)
				startGraphics = new StartRasterGraphics(false);
			endGraphics.render(context, g2d);
			startGraphics.execute(context);
		}

		if (position >= 0) {
			if (1 == positionType) {
				context.cursor.setColumn(position);
			} else if (2 == positionType) {
				context.cursor.setX((int) position);
			} else if (3 == positionType) {
				context.cursor.setXDecipoints((int) position);
			}
		} else {
			// Negative positions move relative to the cursor; for example, -30 with type 2 moves
			// 30 units left.
			if (1 == positionType) {
				context.cursor.moveColumns(position);
			} else if (2 == positionType) {
				context.cursor.addHorizontalPosition((double) (int) position);
			} else if (3 == positionType) {
				context.cursor.moveXDecipoints((int) position);
			}
		}
	}
}
