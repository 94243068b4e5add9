/*
 * Base for PCL escape commands, plus factories that map a parsed escape to a command object.
 * createFromParameters dispatches on the three characters through nested switches that can fall
 * into later cases and end at a placeholder. Some commands read their payload from the current
 * parser while being created, so creation must follow stream order. Subclasses supply execute, and
 * isPrintable defaults to true.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclConstants;
import com.pelvaro.client.upd.PclExecutionException;
import com.pelvaro.client.upd.PclParser;
import com.pelvaro.client.upd.PclPrintException;

public abstract class PclCommand extends Operation implements PclConstants {

	/**
	 * Integer settings truncate the value, so 2.7 becomes 2. Example: &lB matches nothing under
	 * 'l', passes through the 'u' switch, misses the 'a' cases and returns the placeholder at the
	 * end of the 'a' block.
	 */
	public static PclCommand createFromParameters(char one, char two, char three, double parameter) throws PclPrintException {

		// unmatched cases fall through to the following ones
		switch (one) {
		case '&':
			switch (two) {
			case 'l':
				// &l
				switch (three) {
				case 'A':
					// &lA
					return new PageSize((int) parameter);
				case 'C':
					// &lC
					return new SettingCommand("pagecontrol::vmi", parameter);
				case 'D':
					// &lD
					return new SettingCommand("fonts::linespacing", parameter);
				case 'E':
					// &lE
					return new Margin((byte) 0, parameter);
				case 'F':
					// &lF
					return new SettingCommand("pagecontrol::textlength", parameter);
				case 'G':
					// &lG
					return new SettingCommand("pagecontrol::outputbin", (int) parameter);
				case 'H':
					// &lH
					return new SettingCommand("pagecontrol::pagesource", (int) parameter);
				case 'L':
					// &lL
					return new SettingCommand("pagecontrol::perforationskip", parameter);
				case 'M':
					// &lM
					return new SettingCommand("pagecontrol::mediatype", (int) parameter);
				case 'O':
					// &lO
					return new SettingCommand("pagecontrol::orientation", (int) parameter);
				case 'S':
					// &lS
					return new SettingCommand("jobcontrol::duplex", (int) parameter);
				case 'U':
					// &lU
					return new SettingCommand("jobcontrol::registration::leftoffset", parameter);
				case 'X':
					// &lX
					return new SettingCommand("jobcontrol::copies", (int) parameter);
				case 'Z':
					// &lZ
					return new SettingCommand("jobcontrol::registration::topoffset", parameter);
				}
			case 'u':
				// &u
				switch (three) {
				case 'D':
					// &uD
					return new SettingCommand("jobcontrol::userDefinedUnits", parameter);
				}
			case 'a':
				// &a
				switch (three) {
				case 'C':
					// &aC
					return new HorizontalPositionCommand(1, parameter);
				case 'H':
					// &aH
					return new HorizontalPositionCommand(3, parameter);
				case 'L':
					// &aL
					return new Margin((byte) 1, parameter);
				case 'M':
					// &aM
					return new Margin((byte) 2, parameter);
				case 'R':
					// &aR
					return new VerticalPosition(1, parameter);
				case 'V':
					// &aV
					return new VerticalPosition(3, parameter);
				}
				// Sequences that miss every case in this block become placeholders that throw when
				// executed.
				return new DummyParameterisedCommand(one, two, three, parameter);
			case 'k':
				// &k
				switch (three) {
				case 'G':
					return new SettingCommand("pagecontrol::linetermination", (int) parameter);
				case 'H':
					return new SettingCommand("pagecontrol::hmi", parameter);
				}
			case 'd':
				// &d
				switch (three) {
				case '@':
					// &d@
					return new FontUnderlineCommand(-1);
				}
			}
		case '%':
			// %
			switch (two) {
			// A zero second character marks an escape with no parameter character.
			case '\0':
				switch (three) {
				// Only the value -12345 yields the universal exit; any other value gives a
				// placeholder.
				case 'X':
					// %X
					if (parameter == -12345D)
						return new UniversalExitLanguage();
					return new DummyParameterisedCommand(one, two, three, parameter);
				}
				return new DummyParameterisedCommand(one, two, three, parameter);
			}
		case '*':
			// *
			switch (two) {
			case 'p':
				// *p
				switch (three) {
				case 'X':
					// *pX
					return new HorizontalPositionCommand(2, parameter);
				case 'Y':
					// *pY
					return new VerticalPosition(2, parameter);
				}
				return new DummyParameterisedCommand(one, two, three, parameter);
			case 'c':
				// *c
				switch (three) {
				case 'A':
					// *cA
					return new RectangleHorizontalSize((byte) 2, (int) parameter);
				case 'B':
					// *cB
					return new RectangleVerticalSize((byte) 2, (int) parameter);
				case 'D':
					// *cD
					return new AssignFontIdCommand((int) parameter);
				case 'E':
					// *cE
					return new CharacterCodeCommand((int) parameter);
				case 'G':
					// *cG
					return new SettingCommand("graphics::patternid", (int) parameter);
				case 'H':
					// *cH
					return new RectangleHorizontalSize((byte) 3, (int) parameter);
				// The value is narrowed to a byte pattern number; 0 to 5 are the fill command's
				// known patterns.
				case 'P':
					// *cP
					return new FillRectangleAreaCommand((byte) (int) parameter);
				case 'V':
					// *cV
					return new RectangleVerticalSize((byte) 3, (int) parameter);
				}
			case 'v':
				// *v
				switch (three) {
				case 'N':
					// *vN
					return new SettingCommand("graphics::sourcetransparency", 0.0 == parameter);
				case 'O':
					// *vO
					return new SettingCommand("graphics::patterntransparency", 0.0 == parameter);
				// The payload is read from the parser and dropped, keeping the stream in step.
				case 'W':
					// *vW
					PclParser.current().readBytes((int) parameter);
					return new DummyParameterisedCommand(one, two, three, parameter);
				}
				return new DummyParameterisedCommand(one, two, three, parameter);
			case 'b':
				// *b
				switch (three) {
				case 'M':
					// *bM
					return new SettingCommand("graphics::rastercompression", (int) parameter);
				// The row bytes are read from the parser now, using the value as their count.
				case 'W':
					// *bW
					return new TransferRasterData(PclParser.current().readBytes((int) parameter));
				}
			case 'r':
				// *r
				switch (three) {
				case 'A':
					// *rA
					return new StartRasterGraphics(0.0 == parameter);
				// B and C both end raster graphics, but only with value 0.
				case 'B':
				case 'C':
					if (parameter == 0.0)
						return new EndGraphicsCommand();
					return new DummyParameterisedCommand(one, two, three, parameter);
				case 'S':
					// *rS
					return new SettingCommand("graphics::rasterareawidth", (int) parameter);
				case 'T':
					// *rT
					return new SettingCommand("graphics::rasterareaheight", (int) parameter);
				}
			case 't':
				// *t
				switch (three) {
				case 'R':
					// *tR
					return new SettingCommand("graphics::rasterresolution", (int) parameter);
				}
			}
		case '(':
			// (
			switch (two) {
			// With no second character, '(' and ')' both build a symbol-set command that differs
			// only in its flag, which is true for '('.
			case '\0':
				return new SymbolSet(true, (int) parameter, three);
			case 's':
				// (s
				switch (three) {
				case 'W':
					// (sW
					return new DownloadCharacterCommand(PclParser.current().readBytes((int) parameter));
				}
				// An unmatched (s escape breaks out of this switch, passes through the ')' case
				// without matching and reaches the final placeholder.
				break;
			}
		case ')':
			// )
			switch (two) {
			case '\0':
				return new SymbolSet(false, (int) parameter, three);
			case 's':
				// )s
				switch (three) {
				case 'W':
					// )sW
					return new FontDescriptorCommand(PclParser.current().readBytes((int) parameter));
				}
				break;
			}
		}
		// Anything unmatched above becomes a placeholder that throws when executed.
		return new DummyParameterisedCommand(one, two, three, parameter);
	}

	/**
	 * Maps a single-character escape to a command; only E, 9 and = have handlers, and every other
	 * code, z included, gives a placeholder.
	 */
	public static PclCommand createFromCode(char code) {

		switch (code) {
		case 'E':
			return new ResetPrinter();
		case '9':
			return new ClearMarginsHorizontalCommand();
		case '=':
			return new HalfLineFeedCommand();
		case 'z':
			return new DummyTwoCharCommand(code);
		}
		return new DummyTwoCharCommand(code);
	}

	/**
	 * Base default; the font, character-code and download commands answer false.
	 */
	public boolean isPrintable() {
		return true;
	}

	/**
	 * Applies the command to the context; renderable commands may leave this empty and act in
	 * render.
	 */
	public abstract void execute(RenderContext context) throws PclExecutionException;
}
