/*
 * Returns the cursor to the left edge, first moving down when line termination asks for it.
 */
package com.pelvaro.client.upd.datatypes;

public class CarriageReturnCommand extends PclCommand {

	public String toString() {

		return super.toString() + " - Carriage Return";
	}


	public void execute(RenderContext context) {

		// Bit 0 of the line-termination setting adds a one-inch vertical move before the reset.
		if (0 != (((Integer) context.get("pagecontrol::linetermination")).intValue() & 1)) {
			context.cursor.moveVerticalInches(1.0);
		}
		context.cursor.setX(0);
	}

}
