package com.pelvaro.client.widgets;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is a Canvas which can display multiple lines of text given the
 * maximum canvas width.  It does this by implementing its own very simple wordwrap.
 *
 */

public class MultiLineText extends ParagraphCanvas {

	public MultiLineText (String text) {
		super (text);
	}

	public MultiLineText (String text, int alignment) {
		super (text, alignment);
	}

	public void wrapText() {
		// Split into lines, keeping the newline delimiters as tokens
		StringTokenizer st = new StringTokenizer (text, "\n", true);
		Vector v = new Vector(st.countTokens());
		
		String current = null;
		String last = null;
		while (st.hasMoreTokens()) {
			current = st.nextToken();
			
			// Only a second consecutive newline adds an empty paragraph, so "a\n\nb" gives a blank
			// line between a and b, while a single newline only separates them.
			if (current.equals("\n") && current.equals(last)) {
				Vector vLines = new Vector();
				wrapLines (vLines, "");
				v.addElement (vLines);				
			} else {
				if (!current.equals("\n")) {
					Vector vLines = new Vector();
					wrapLines (vLines, current);
					v.addElement (vLines);
				}	
			}			
			last = current;
		}

		// The per-paragraph wrapped lines are joined into the single lines list in order.
		int count = v.size();
		for (int i=0; i<count; i++) {
			Vector vLines = (Vector) v.elementAt(i);
			int lineCount = vLines.size();
			for (int j=0; j<lineCount; j++) {
				lines.addElement (vLines.elementAt(j));
			}
		}
	}
}
