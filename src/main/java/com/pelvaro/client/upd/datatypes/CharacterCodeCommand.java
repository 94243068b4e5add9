/*
 * Stores a character code on the font state for the next character download; executing it draws
 * nothing.
 */
package com.pelvaro.client.upd.datatypes;

class CharacterCodeCommand extends PclCommand {

	private int	charCode;


	public CharacterCodeCommand(int code) {

		this.charCode = code;
	}


	public String toString() {

		return super.toString() + " - CharacterCode(" + charCode + ")";
	}


	public void execute(RenderContext context) {

		context.fontState.setCharCode(this.charCode);
	}


	/**
	 * Answers false, overriding the base default of true.
	 */
	public boolean isPrintable() {

		return false;
	}

}
