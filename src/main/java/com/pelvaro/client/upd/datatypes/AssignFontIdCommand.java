package com.pelvaro.client.upd.datatypes;

class AssignFontIdCommand extends PclCommand {

	private int	fontId2;


	public AssignFontIdCommand(int aFontId) {

		this.fontId2 = aFontId;
	}


	public String toString() {

		return super.toString() + " - AssignFontID(" + fontId2 + ")";
	}


	public void execute(RenderContext context) {

		context.fontState.setFontId(this.fontId2);
	}

}
