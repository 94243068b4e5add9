/*
 * Sets the underline flag when executed: -1 removes the setting, 0 turns it off, 3 turns it on,
 * and any other state leaves it unchanged.
 */
package com.pelvaro.client.upd.datatypes;

class FontUnderlineCommand extends PclCommand {

	private int	state;


	public FontUnderlineCommand(int state) {

		this.state = state;
	}


	public String toString() {

		return super.toString() + " - FontUnderline(" + state + ")";
	}


	public void execute(RenderContext context) {

		switch (state) {
		case -1:
			context.remove("font::underline");
			break;
		case 0:
			context.put("font::underline", false);
			break;
		case 3:
			context.put("font::underline", true);
			break;
		}
	}

}
