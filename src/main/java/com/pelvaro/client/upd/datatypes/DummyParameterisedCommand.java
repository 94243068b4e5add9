/*
 * Placeholder for a parameterised escape with no handler. It keeps the three characters and the
 * value only to describe itself, and executing it always throws with that description.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

class DummyParameterisedCommand extends PclCommand {

	private double	value;

	private char	thirdChar;

	private char	firstChar;

	private char	secondChar;


	public DummyParameterisedCommand(char one, char two, char three, double value) {

		this.thirdChar = three;
		this.firstChar = one;
		this.secondChar = two;
		this.value = value;
	}


	public String toString() {

		return super.toString() + " Dummy Parameterised Command: " + firstChar + "/" + secondChar + "/" + thirdChar + "(" + value + ")";
	}


	public void execute(RenderContext context) throws PclExecutionException {

		throw new PclExecutionException(this.toString());
	}

}
