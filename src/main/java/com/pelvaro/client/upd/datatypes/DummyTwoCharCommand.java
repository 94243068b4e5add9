/*
 * Placeholder for an unhandled two-character escape; executing it always throws with the command's
 * own description.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

class DummyTwoCharCommand extends PclCommand {

	private char	code;


	public DummyTwoCharCommand(char two) {

		this.code = two;
	}


	public String toString() {

		return super.toString() + " Dummy 2 Char Command: " + code;
	}


	public void execute(RenderContext context) throws PclExecutionException {

		throw new PclExecutionException(this.toString());
	}
}
