/*
 * Moves the cursor down half an inch when executed, leaving the horizontal position alone.
 */
package com.pelvaro.client.upd.datatypes;

class HalfLineFeedCommand extends PclCommand {

	public HalfLineFeedCommand() {

	}


	public String toString() {

		return super.toString() + " - Half Line Feed";
	}


	public void execute(RenderContext context) {

		context.cursor.moveVerticalInches(0.5D);
	}

}
