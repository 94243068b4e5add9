package com.pelvaro.client.widgets;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A Multi paragraph canvas is a specialized version of a ParagraphCanvas which
 * supports multiple paragraphs of text.  Paragraphs are delimited by newline
 * characters. 
 *
 */

public class MultiParagraphCanvas extends ParagraphCanvas {

    public MultiParagraphCanvas(String s) {
	super(s);
    }

    public MultiParagraphCanvas(String s, int alignment) {
      super(s, alignment);
    }

    /**
     * Wraps each newline-separated paragraph apart; a blank line between two newlines becomes an
     * empty paragraph.
     */
    public void updateLayout (Font f, FontMetrics fm) {
        // Newlines are returned as tokens so consecutive ones can be seen as blank paragraphs.
        StringTokenizer paragraphs = new StringTokenizer(this.text, "\n", true);
        Vector pContainer = new Vector (paragraphs.countTokens());

	String p = null;
        String pp = null;
        Vector currentLines = null;

        while (paragraphs.hasMoreTokens()) {
	    p = paragraphs.nextToken();
	    // A newline following a newline marks an empty paragraph; leading, trailing and single
	    // newlines add nothing.
	    if (p.equals("\n") && p.equals(pp)) {
	      // two newlines in a row: an empty paragraph
	      currentLines = new Vector();
	      wrapInto (f, fm, currentLines, "");
	      pContainer.addElement (currentLines);
	    } else if (!p.equals("\n")) {
  	      currentLines = new Vector();
              wrapInto (f, fm, currentLines, p);
	      pContainer.addElement (currentLines);
	    }

	    pp = p;
	}

	// we now have a Vector of Vectors, need a vector of Strings:

	int numP = pContainer.size();
	for (int i = 0; i < numP; i++) {
	    Vector paragraphLines = (Vector)pContainer.elementAt(i);
	    int numL = paragraphLines.size();
	    for (int j = 0; j < numL; j++) {
		lines.addElement(paragraphLines.elementAt(j));
	    }
	}
    }
}
