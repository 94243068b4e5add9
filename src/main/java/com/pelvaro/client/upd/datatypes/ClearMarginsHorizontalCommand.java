/*
 * Removes both horizontal margin entries from the render context when executed.
 */
package com.pelvaro.client.upd.datatypes;

class ClearMarginsHorizontalCommand extends PclCommand {

	public String toString() {

		return super.toString() + " - Clear Margins Horizontal";
	}


	public void execute(RenderContext context) {

		context.remove("pagecontrol::margin::left");
		context.remove("pagecontrol::margin::right");
	}

}
