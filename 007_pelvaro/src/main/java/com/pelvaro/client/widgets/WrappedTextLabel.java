package com.pelvaro.client.widgets;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * WrappedTextLabel is a label which allows for text to be wrapped
 * to fit onto multiple lines.
 *
 */
public class WrappedTextLabel extends WrappedTextCanvas
{
	/**
	 * Constructs a new WrappedTextLabel.
	 *
	 * @param theLabel  A String containing the text
	 *                  to be displayed as a label.
	 */
	public WrappedTextLabel(String theLabel)
	{
		super(theLabel);
	}

	public WrappedTextLabel(String theLabel, int theWidthInEms)
	{
		super(theLabel, theWidthInEms);
	}


	/**
	 * Keeps every newline as its own token so blank lines can be detected; each text segment is
	 * wrapped separately and the results are flattened into lines in order.
	 */
	public void wrapLines(Font theFont, FontMetrics theMetrics)
	{
		/* Break the text into lines, with newlines as separate tokens */
		StringTokenizer tokenizer = new StringTokenizer(text, "\n", true);
		Vector<Vector<StringBuffer>> tempLines = new Vector<Vector<StringBuffer>>(tokenizer.countTokens());
		String prevToken = null;
		while (tokenizer.hasMoreTokens())
		{
			String theString = tokenizer.nextToken();

			// two newlines in a row produce an empty line
			if (theString.equals("\n") && theString.equals(prevToken))
			{
				Vector<StringBuffer> alines = new Vector<StringBuffer>();
				wrapInto(theFont, theMetrics, alines, "");
				tempLines.addElement(alines);				
			}
			else if (!theString.equals("\n"))
			{
				Vector<StringBuffer> alines = new Vector<StringBuffer>();
				wrapInto(theFont, theMetrics, alines, theString);
				tempLines.addElement(alines);
			}
			prevToken = theString;
		}
		
		int lineCount = tempLines.size();
		for (int i = 0 ; i < lineCount ; i++) {
			Vector<StringBuffer> alines = tempLines.elementAt(i);			
			for (int j = 0 ; j < alines.size() ; j++) {
				lines.addElement(alines.elementAt(j));
			}
		}

	}
}
