/*
 * Records a font ID from the command parameter on the render context's font state when executed.
 */
package com.pelvaro.client.upd.datatypes;

class AssignFontIdCommand extends PclCommand {

	private int	fontId;


	public AssignFontIdCommand(int aFontId) {

		this.fontId = aFontId;
	}


	public String toString() {

		return super.toString() + " - AssignFontID(" + fontId + ")";
	}


	public void execute(RenderContext context) {

		context.fontState.setFontId(this.fontId);
	}

}
