package com.pelvaro.client.widgets;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Variant of ParagraphCanvas that:
 * <br>
 * 1. Looks for the newline delimiter which specifies a new line
 * <br>
 * 2. wraps each newline separated part as a separate paragraph
 * <br>
 * Differing only in the updateLines() technique.
 */
public class MultiParagraphCanvas extends ParagraphCanvas {
    public MultiParagraphCanvas(String text) {
        super(text);

    }


    public MultiParagraphCanvas(String text, int alignment) {
        super(text, alignment);

    }

    // this is different to ParagraphCanvas
    public void updateLines(java.awt.Font font, java.awt.FontMetrics fm) {

        // break the text into tokens, using the newline delimiter.
        StringTokenizer st =
                new StringTokenizer(text, "\n", true);

        // create a temporary vector to hold the (large possible) number of
        // newline paragraphs

        Vector wrappedLines = new Vector(st.countTokens());

        // Wrap each part in one shot and add the results, instead of
        // adding line by line.
        int i = 0;
        String line = null;
        String pline = null;
        while (st.hasMoreTokens()) {
            // compare with the previous token to see if we have two newlines in sequence.
            line = st.nextToken();

            // A single newline only ends a paragraph. Only a second newline in a row adds an empty
            // line.
            if (line.equals("\n")) {

                // two newlines in sequence

                if (line.equals(pline)) {
                    // add an empty line
                    Vector temp = new Vector();
                    // Wrapping "" yields one empty line, which stands for the blank row.
                    wrapText(font, fm, temp, "");

                    wrappedLines.addElement(temp);
                }
            } else {

                Vector temp = new Vector();
                wrapText(font, fm, temp, line);

                wrappedLines.addElement(temp);
            }

            // this always gets updated at bottom of loop
            pline = line;
        }

        // now add all the lines to the lines member vector
        int wrappedLinesSize = wrappedLines.size();
        // Appends to lines without clearing; callers such as relayout supply a fresh vector.
        for (i = 0; i < wrappedLinesSize; i++) {
            Vector v = (Vector) wrappedLines.elementAt(i);
            int vSize = v.size();

            for (int j = 0; j < vSize; j++)
                lines.addElement(v.elementAt(j));
        }
    }
}
