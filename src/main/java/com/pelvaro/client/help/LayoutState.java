/*
 * Holds the running formatting state while help-page HTML is laid out. handleTag updates
 * alignment, indent, fonts, colors and the link index from each tag, and it drives line breaks and
 * spans on the view's TextFlowLayout. Nested inline tags push the current font index, and
 * sometimes the text color, onto parallel stacks that the matching closing tag pops. After each
 * tag, currentAlign is recomputed from paragraphAlign or centered.
 */
package com.pelvaro.client.help;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

class LayoutState
{
	/**
	 * fontStack and colorStack are parallel arrays indexed by stackDepth; a null color slot means
	 * that push left the text color alone.
	 */
	private int fontStack[];
	private Color colorStack[];
	private int stackDepth;

	private HelpNavigator pageSource;
	private HelpScrollPane view;
	private int viewWidth;

	// data members used for layout
	public int paragraphAlign; // -1 when no alignment is given
	public int centered;
	public int indent;
	public int currentAlign;
	public int anchorIndex; // -1 if none
	public int lineStart;
	public int lineLeft;
	public int lineEnd;
	public boolean preformatted;
	public boolean inTitle;

	public int fontIndex;
	public Color backgroundColor;
	public Color textColor;
	public Color linkColor;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	public LayoutState(HelpNavigator pageSource, HelpScrollPane view)
	{
		this.pageSource = pageSource;
		this.view = view;
		// The 616 fallback applies when the width minus 35 is zero or less.
		viewWidth = this.view.getSize().width - 35;
		// For example, a view 651 pixels wide gives 616 either way, while a width of 0 gives -35
		// and takes the fallback.
		if (viewWidth <= 0)
			viewWidth = 616;
		lineStart = lineLeft = 0;
		lineEnd = viewWidth;
		paragraphAlign = -1;
		currentAlign = ALIGN_LEFT;
		centered = ALIGN_LEFT;
		preformatted = false;
		inTitle = false;
		anchorIndex = -1;
		indent = 0;

		// The starting font is serif, plain, size step 2, which is index 2 and 18 points in
		// FontProvider's table.
		fontIndex = FontProvider.encode(FontProvider.FAMILY_SERIF,FontProvider.STYLE_PLAIN,2);
		fontStack = new int[200];
		colorStack = new Color[200];
		stackDepth = 0;

		backgroundColor = SystemColor.controlLtHighlight;
		textColor = Color.black;
		linkColor = Color.blue;
		this.view.content.setBackground(backgroundColor);
	}

	/**
	 * Copies alignment, indent, font index, link index and colors, but not lineStart, lineLeft,
	 * lineEnd or the stacks, then reapplies the background to the view's content.
	 */
	public void copyFrom( LayoutState prev)
	{
		paragraphAlign = prev.paragraphAlign;
		centered = prev.centered;
		currentAlign = prev.currentAlign;
		preformatted = prev.preformatted;
		inTitle = prev.inTitle;
		anchorIndex = prev.anchorIndex;
		indent = prev.indent;

		fontIndex = prev.fontIndex;

		backgroundColor = prev.backgroundColor;
		textColor = prev.textColor;
		linkColor = prev.linkColor;
		view.content.setBackground(backgroundColor);
	}

	/*
		Handle a tag
	*/
	public void handleTag(TagParser root)
	{
		Component content = view.content;
		TextFlowLayout parser = view.parser;
		String p = root.getTagName();
		LayoutLine line = parser.currentLine;


		if (p.equals("META"))
		{
			String c = root.findValue("charset", true);
			if (c != null)
			{
				// strip an X- prefix from the charset name
				if (c.startsWith("X-"))
				{
					c = c.substring(2);
				}
				pageSource.findText(c);
			}
		}
		else if (p.equals("BODY"))
		{
			Color bgcolor = root.getColor("BGCOLOR");

			if (bgcolor != null)
			{
				this.backgroundColor = bgcolor;
				content.setBackground(backgroundColor);
			}

			Color textcolor = root.getColor("TEXT");

			if (textcolor != null)
			{
				this.textColor = textcolor;
			}

			Color linkcolor = root.getColor("LINK");

			if (linkcolor != null)
			{
				this.linkColor = linkcolor;
			}

		}
		else if (p.equals("TITLE"))
		{
			inTitle = true;
		}
		else if (p.equals("/TITLE"))
		{
			inTitle = false;
		}
		else if (p.equals("P"))
		{
			// P and /P both break lines and reset paragraphAlign to -1. An ALIGN value other than
			// CENTER or RIGHT still forces left alignment, whereas no ALIGN at all leaves the
			// choice to centered.
			parser.breakLines(1);
			paragraphAlign = -1;
			String value = root.findValue("ALIGN");
			if (value != null)
			{
				if (value.equals("CENTER"))
					{paragraphAlign = ALIGN_CENTER;}
				else if (value.equals("RIGHT"))
					{paragraphAlign = ALIGN_RIGHT;}
				else
					{paragraphAlign = ALIGN_LEFT;}
			}
		}
		else if (p.equals("/P"))
		{
			parser.breakLines(1);
			paragraphAlign = -1;
		}
		else if (p.equals("CENTER"))
		{
			parser.startNewLine();
			centered = ALIGN_CENTER;
		}
		else if (p.equals("/CENTER"))
		{
			parser.startNewLine();
			centered = ALIGN_LEFT;
		}
		else if (p.equals("PRE"))
		{
			// PRE forces left alignment (0 is ALIGN_LEFT) and switches to monospaced through the
			// font stack, so popFont in /PRE restores the font used before it.
			paragraphAlign = 0;
			preformatted = true;
			pushFont(FontProvider.withFamily(fontIndex,FontProvider.FAMILY_MONOSPACED));
			parser.breakLines(1);
		}
		else if (p.equals("/PRE"))
		{
			paragraphAlign = -1;
			preformatted = false;
			popFont();
			parser.breakLines(1);
		}
		else if (p.equals("IMG"))
		{
			parser.breakLines(1);
			LayoutLine currentLine = parser.currentLine;
			String src = root.findValue("SRC");
			if (src != null)
			{
				int width = root.getInt("WIDTH");
				int height = root.getInt("HEIGHT");
				currentLine.addImage(pageSource.resolveUrl(src),
									 width, height, view);
				currentLine.startNewSpan();
			}
		}
		else if (p.equals("A"))
		{
			// now need to see what attrib
			if (root.containsText("HREF")) // link
			{
				// For a link, the value that parser.addImage returns for the HREF is kept in
				// anchorIndex until /A resets it to -1. The link color is pushed with the font, so
				// /A restores the earlier text color.
				anchorIndex = parser.addImage(root.findValue("HREF"));
				pushFontAndColor(fontIndex, linkColor);
			}
			else
			{
				String name = root.findValue("NAME");
				if (name != null)
				{
					parser.addAnchor(name);
				}
				// A named anchor still pushes the unchanged font so that its /A pops a matching
				// entry.
				pushFont(fontIndex);
			}
			line.startNewSpan();
		}
		else if (p.equals("/A"))
		{
			/* dump font */
			popFont();
			anchorIndex = -1;
			line.startNewSpan();
		}
		else if (p.equals("BR"))
		{
			parser.breakLines(0);
		}
		else if (p.equals("HR"))
		{
			parser.breakLines(1);
			// HR gets a line of its own holding one box span as wide as lineEnd - lineLeft, drawn
			// in the background color, and the line width grows by the same amount.
			parser.currentLine.currentSpan.setColor(RenderItem.STYLE_BOX, lineEnd - lineLeft, this.backgroundColor);
			parser.currentLine.width += (lineEnd - lineLeft);
			int size = root.getInt("SIZE");
			if (size <= 2) size = 2; // minimum 2 pixels
			parser.currentLine.height = size;
			parser.breakLines(1);
		}
		else if (p.equals("UL") || p.equals("OL"))
		{
			// Each list or definition list level adds 32 pixels of indent and its closing tag
			// takes them back, so two nested lists give 64.
			indent += 32;
			parser.breakLines(0);
		}
		else if (p.equals("/UL") || p.equals("/OL"))
		{
			indent -= 32;
			parser.breakLines(0);
		}
		else if (p.equals("LI"))
		{
			parser.breakLines(0);
			// After the break, LI marks the span recorded as previousSpan as a bullet at the
			// current indent in the text color; when there is no such span, nothing is marked.
			RenderItem span = parser.currentLine.previousSpan;
			if (span != null)
			{
				span.setColor(RenderItem.STYLE_BULLET, indent, this.textColor);
			}
		}
		else if (p.equals("DL"))
		{
			indent += 32;
			parser.breakLines(0);
		}
		else if (p.equals("/DL"))
		{
			indent -= 32;
			parser.breakLines(1);
		}
		else if (p.equals("DT"))
		{
			// breakLines runs while indent is 32 lower, and indent is restored afterwards, so the
			// net indent does not change.
			indent -= 32;
			parser.breakLines(0);
			indent += 32;
		}
		else if (p.equals("DD"))
		{
			parser.breakLines(0);
		}
		else if(p.equals("B") || p.equals("STRONG"))
		{
			// Each style tag pushes one entry that its closing tag pops, and each starts a new
			// span so that text on either side of the change lands in separate spans.
			pushFont(FontProvider.withStyle(fontIndex,FontProvider.STYLE_BOLD));
			line.startNewSpan();
		}
		else if(p.equals("/B") || p.equals("/STRONG"))
		{
			popFont();
			line.startNewSpan();
		}
		else if(p.equals("I") || p.equals("CITE") || p.equals("EM"))
		{
			pushFont(FontProvider.withStyle(fontIndex,FontProvider.STYLE_ITALIC));
			line.startNewSpan();
		}
		else if(p.equals("/I") || p.equals("/CITE") || p.equals("/EM"))
		{
			popFont();
			line.startNewSpan();
		}
		else if(p.equals("TT") || p.equals("CODE"))
		{
			pushFont(FontProvider.withFamily(fontIndex,FontProvider.FAMILY_MONOSPACED));
			line.startNewSpan();
		}
		else if(p.equals("/TT") || p.equals("/CODE"))
		{
			popFont();
			line.startNewSpan();
		}
		else if(p.equals("FONT"))
		{
			Color fc = root.getColor("COLOR");
			int f = fontIndex;
			String size = root.findValue("SIZE");
			if (size != null)
			{
				// Example: at size step 2, SIZE="+3" gives 5, SIZE="-4" gives -2 and is clamped to
				// 0, and SIZE="4" gives step 3; any other first character keeps the current step.
				int i = FontProvider.sizeIndex(fontIndex);
				char first = size.charAt(0);
				if (first =='+')
				{
					i += (size.charAt(1) - '0');
				}
				else if (first == '-')
				{
					i -= (size.charAt(1) - '0');
				}
				else if ((first >= '1') && (first <= '7'))
				{
					i = first - '1';
				}
				if (i > 6) i = 6;
				if (i < 0) i = 0;
				f = FontProvider.withSize(f, i);
			}
			// With COLOR, the old text color is saved too so that /FONT restores it; otherwise
			// only the font is pushed.
			if (fc != null)
			{
				pushFontAndColor(f, fc);
			}
			else
			{
				pushFont(f);
			}

			line.startNewSpan();
		}
		else if(p.equals("/FONT"))
		{
			popFont();
			line.startNewSpan();
		}
		else if(p.equals("SMALL") || p.equals("BIG"))
		{
			// SMALL and BIG move one size step within 0 to 6 and push even at the limit, so the
			// closing tag still pops one entry.
			int i = FontProvider.sizeIndex(fontIndex);

			if(p.equals("SMALL") && i > 0)
			{
				i--;
			}
			else if(p.equals("BIG") && i < 6)
			{
				i++;
			}

			pushFont(FontProvider.withSize(fontIndex, i));
			line.startNewSpan();
		}
		else if(p.equals("/SMALL") || p.equals("/BIG"))
		{
			popFont();
			line.startNewSpan();
		}
		else if (p.length() == 2 && p.charAt(0) == 'H')
		{
			char c = p.charAt(1);
			if (c >= '1' && c <= '6')
			{
				// H1 to H6 map to size steps 5 down to 0 (H1 gives 5 - 0 = 5, H6 gives 0) and add
				// bold while keeping any italic; ALIGN is read the same way as for P.
				pushFont(FontProvider.withStyle(FontProvider.withSize(fontIndex, 5 - (c - '1')),
								FontProvider.STYLE_BOLD));

				paragraphAlign = -1;
				String value = root.findValue("ALIGN");
				if (value != null)
				{
					if (value.equals("CENTER"))
						{paragraphAlign = ALIGN_CENTER;}
					else if (value.equals("RIGHT"))
						{paragraphAlign = ALIGN_RIGHT;}
					else
						{paragraphAlign = ALIGN_LEFT;}
				}

				parser.breakLines(0);

			}
		}
		else if (p.length() == 3 && (p.charAt(0) == '/') && (p.charAt(1) == 'H'))
		{
			char c = p.charAt(2);
			if (c >= '1' && c <= '6')
			{
				popFont();
				paragraphAlign = -1;
				parser.breakLines(1);
			}
		}

		// This runs after every tag, unknown ones included. A set paragraphAlign takes precedence
		// over centered, so inside CENTER, P ALIGN=RIGHT gives right alignment and /P returns to
		// center.
		if (paragraphAlign < 0)
		{
			currentAlign = centered;
		}
		else
		{
			currentAlign = paragraphAlign;
		}

	}

	// text color is left unchanged
	void pushFont(int fontIndex)
	{
		fontStack[stackDepth] = this.fontIndex;
		colorStack[stackDepth] = null;
		stackDepth++;
		this.fontIndex = fontIndex;
	}

	void pushFontAndColor(int fontIndex, Color color)
	{
		fontStack[stackDepth] = this.fontIndex;
		colorStack[stackDepth] = this.textColor;
		stackDepth++;
		this.fontIndex = fontIndex;
		this.textColor = color;
	}


	/**
	 * On an empty stack nothing happens, so an unmatched closing tag keeps the current font; a
	 * saved color is restored and its slot is cleared.
	 */
	void popFont()
	{
		if (stackDepth > 0)
		{
			stackDepth--;
			fontIndex = fontStack[stackDepth];

			if (colorStack[stackDepth] != null)
			{
				textColor = colorStack[stackDepth];
				colorStack[stackDepth] = null;
			}
		}
	}

}
