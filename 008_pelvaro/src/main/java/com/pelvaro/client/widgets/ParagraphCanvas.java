package com.pelvaro.client.widgets;

import com.pelvaro.client.Platform;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A ParagraphCanvas is a canvas which contains a paragraph of breakable text.
 */

public class ParagraphCanvas extends Canvas {

    public static final int DEFAULT_WIDTH = 300;

    /**
     * Paragraph source text; lines holds its wrapped form for the current font and wrapWidth.
     */
    protected String text;

    protected Font font;
    protected FontMetrics fontMetrics;

    private int lineSpacing, alignment;

    protected Vector lines;

    protected int wrapWidth, textHeight;

    private Dimension preferredSize;

    public static final int ALIGN_CENTER = 0x01;

    /**
     * Reentrancy guard: super.setSize and setBounds can call back into these overrides during
     * layout.
     */
    private boolean resizing;

    static boolean debug = false;
    static String debugPrefix = "ParagraphCanvas>";

    protected ParagraphCanvas() {
    	alignment = 0;
    	lines = new Vector();
    	wrapWidth = DEFAULT_WIDTH;
    	textHeight = 0;
    	preferredSize = new Dimension(0, 0);
    	resizing = false;
    }

    public ParagraphCanvas(String s) {
	this(s, 0);
    }

    public ParagraphCanvas(String s, int alignment) {
	this();

	this.alignment = alignment;
	this.lineSpacing = 0;

	this.text = s;

	// getFont can still be null here since the component has no parent yet.
	Font f = getFont();
	if (f == null) {
	    // fall back to a default font
	    f = new Font("Dialog", Font.PLAIN, 12);
	}
	// With an application font the constructor leaves font and fontMetrics null and lines empty;
	// later layout waits for setFont or relayout.
	if (f == null || Platform.isApplicationFont(f))  {
	    return;
	}

	FontMetrics fm = getFontMetrics(f);

	updateLayout (f, fm);

	// Height is one font height per line plus half a line of padding.
	textHeight = lines.size() * fm.getHeight() + fm.getHeight()/2;
	
	// final assignment:
	if (!Platform.isApplicationFont(f)) {
	    this.font = f;
	    this.fontMetrics = fm;
	}
    }
    

    /** 
     * Update the layout of this paragraph of text.  This can be
     * overridden to perform any other layout tasks that may be required.
     *
     * @param f the font
     * @param fm the font metrics
     */
    protected void updateLayout (Font f, FontMetrics fm) {
	wrapInto (f, fm, lines, text);
    }

    /**
     * Wrap the given string into the given container (a Vector of String).
     *
     * @param f the font
     * @param fm the font metrics
     * @param container the Vector receiving the lines
     * @param s the text to wrap
     */
    protected final void wrapInto (Font f, FontMetrics fm, Vector container, String s) {
      // Words come from a line BreakIterator, so each piece keeps its trailing spaces and the
      // joined lines rebuild the text.
      int width = wrapWidth;
      
      Vector wordVector = new Vector();
      BreakIterator words = BreakIterator.getLineInstance();
      words.setText(s);

      int start = words.first();
      int end = words.next();
     
      
      while (end != BreakIterator.DONE){
	wordVector.addElement(s.substring(start,end));
	start = end;
	end = words.next(); 
      }

      int[] widths = new int[wordVector.size()];

      // widths is the array we put the width of each word into, totalWidth is the width of all the words put together
      int totalWidth = 0;

      for (int i = 0; i < wordVector.size(); i++) {
        widths[i] = fm.stringWidth((String)wordVector.elementAt(i));
	totalWidth = totalWidth + widths[i];
      }

      int[] breaks;

      // Only text wider than the wrap width goes through the costly break search; otherwise all
      // words are one line.
      if (totalWidth > width) {
        breaks = computeBreaks(widths, width);
      } else {  // all words fit on a single line
	breaks = new int[2];
	breaks[0] = 0;
	breaks[1] = wordVector.size();
      }

      int pos = breaks[0];
      StringBuffer line = new StringBuffer();

      // Consecutive entries of breaks bracket a line's words; the loop stops at the entry equal to
      // the word count, since later entries are unused.
      for (int p = 0; p < breaks.length - 1; p++) // build breaks.length-1 lines, with words wordVector[breaks[p]] .. wordVector[breaks[p+1]-1]
       {
        line.setLength (0);
        for (int j = breaks[p]; j < breaks[p+1]; j++) {
          line.append((String) wordVector.elementAt(j));
        }
        container.addElement (line.toString());

        if (breaks[p+1] == wordVector.size()) {  // we just built the last line
          break;
        }
      }

    }

    /**
     * Wrap the paragraph text into words.
     */
    public void wrapWords() {

	// simple greedy wrapping on spaces

	int width = wrapWidth;

	int currentWidth = 0;
	int index = 0;

	StringBuffer line = new StringBuffer();
	while (index < text.length()) {
	    int index2 = index;
	    while (index2 < text.length() && text.charAt(index2) != ' ') {
		index2++;
	    }
	    String word = text.substring(index, index2);
	    index = index2+1;
	    	    
	    // A word wider than the whole width still gets its own line, and the first such overflow
	    // can add an empty line.
	    if (currentWidth + fontMetrics.stringWidth(word) > width) {
		lines.addElement(line.toString());
		line.setLength(0);
		line.append(word).append(" ");

		currentWidth = fontMetrics.stringWidth(word) + 
		    fontMetrics.stringWidth(" ");
	    } else {
		line.append(word).append(" ");
		currentWidth += fontMetrics.stringWidth(word) + 
		    fontMetrics.stringWidth(" ");
	    }
	} 
	if (line.length() > 0) {
	    lines.addElement(line.toString());
	}
    }


    // paint: (this overrides Component.paint)
    public void paint(Graphics g) {
	// see if the font has changed:
	Font f = getFont();
	FontMetrics fm = fontMetrics;
	// Relays out when the component font differs from the one last laid out with.
	if (f != null && !f.equals(font)) {
	    fm = getFontMetrics(f);
	    lines = new Vector();
	    updateLayout (f, fm);
	    if (!Platform.isApplicationFont(f)) {
		this.font = f;
		this.fontMetrics = fm;
	    }
	}

	// Baseline offset is one line height; the block is then centred vertically.
	int y = fm.getHeight();

	// calculate the total height of the text:

	int stringHeight = lines.size() * (lineSpacing + y) + y/2;
	// calculate the height above the first baseline:
	y = y + (getSize().height - stringHeight) / 2;
        
	int x;

	if((alignment & ALIGN_CENTER) == ALIGN_CENTER) {
	    // Centring calls getPreferredSize, which relays out to wrapWidth as a side effect.
	    x = (getSize().width - getPreferredSize().width) /2;
	} else {
	    x = 0;
	}

	for (int i = 0; i < lines.size(); i++) {
	    g.drawString((String)lines.elementAt(i), x, y);
	    y = y + fm.getHeight() + lineSpacing;
	}
    }
   

    /**
     * Relays out to wrapWidth each call, then measures the widest line plus 2 pixels.
     */
    public Dimension getPreferredSize() {

	// lay out at the current wrap width:
	relayout(wrapWidth, textHeight);

	int maxWidth = 0;
	Enumeration e = lines.elements();
	while (e.hasMoreElements()) {
	    String line = (String) e.nextElement();
	    int width = fontMetrics.stringWidth(line);
	    if (width > maxWidth) {
		maxWidth = width;
	    }
	}

	preferredSize.width = maxWidth+2; 
	preferredSize.height = lines.size() * (lineSpacing + fontMetrics.getHeight()) + fontMetrics.getHeight()/2;

	return preferredSize;
    }

    public Dimension getMinimumSize() {
	return getPreferredSize();
    }

    public void resizeAndRelayout(int x, int y) {
    	if (resizing) {
    		super.setSize(x, y);
    		return;
    	}

    	resizing = true;
    	
    	super.setSize(x, y);

    	// re-layout the lines for the new size:
    	relayout(x, y);

    	resizing = false;
    }

    /**
     * Keeps the guard set across relayout so nested setBounds calls only move the component.
     */
    public void setBounds(int x, int y, int width, int height) {
       	if (resizing) {
    		super.setBounds(x, y, width, height);
    		return;
    	}

       	resizing = true;
    	
    	super.setBounds(x, y, width, height);
  
	if (width > 0)
	    wrapWidth = width;

	textHeight = height;
  
	relayout(wrapWidth, textHeight);

    	resizing = false;
    }


    public void setBounds2(Rectangle r) {
        if (resizing) {
    		super.setBounds(r);
    		return;
    	}

       	resizing = true;
    	
    	super.setBounds(r);

    	// re-layout the lines for the new size:
    	relayout(r.width, r.height);

    	// finished resizing:
    	resizing = false;

    }
    
    
    /**
     * Replaces lines before updateLayout, which only appends; an application font returns with
     * lines left empty.
     */
    private void relayout(int x, int y) {

    	// re-lay out the lines for the given wrap width
    	
    	wrapWidth = x;
    	lines = new Vector();
    	
    	// get the font here:
    	Font f = getFont();
    	FontMetrics fm = fontMetrics;
	if (f != null) {
	    // application fonts are not used for layout
	    if (Platform.isApplicationFont(f)) {        
		return;
	    }

	    if (!f.equals(font)) {
		fm = getFontMetrics(f);
	    }
	}
    	updateLayout(f, fm);

	textHeight = lines.size() * fm.getHeight() + fm.getHeight()/2;

	// final assignment:
	if (!Platform.isApplicationFont(f)) {
	    this.font = f;
	    this.fontMetrics = fm;
	}

    }


    // computes the word indexes at which lines start, for the given word widths:

    protected static int[] computeBreaks(int[] width, int maxWidth) {
      if (debug) {
        System.out.print(debugPrefix + "[");
        for (int i = 0; i < width.length; i++) {
          System.out.print(width[i] + ",");
        }
        System.out.println("], " + maxWidth);
      }

      // the solution:
      int[] breaks = new int[width.length + 1];
      breaks[0] = 0;
  
      // cost can never be negative
      int cost = searchBreaks(width, maxWidth, breaks, 0, Integer.MAX_VALUE);

      if (debug) {
        System.out.print(debugPrefix + " ===> [");
        for (int i = 0; i < breaks.length; i++) {
          System.out.print(breaks[i] + ",");
        }
        System.out.println("], " + cost);
      }

      return breaks; // the solution
    }


    /**
     * Recursive branch and bound: r[s] is where line s starts and minCost caps the slack allowed
     * to the rest. Slack is the squared unused width, with the last line free.
     */
    private static int searchBreaks(int[] width, int maxWidth, int[] r, int s, int minCost) {

      if (debug) {
        System.out.print(debugPrefix + " [");
        for (int i = 0; i < r.length; i++) {
          System.out.print(r[i] + ",");
        }
        System.out.println("], " + s + ", " + minCost);
      }
      

      int[] bestR = r;
      int breakCost, i;

      
      // Past the end there is no line left to place; the cost here is MAX_VALUE.
      if (s >= r.length || r[s] >= width.length) { // reached n+m
	r[s] = width.length;
	breakCost = Integer.MAX_VALUE;
      } else if (width[r[s]] > maxWidth) {         // word doesn't fit
	r[s+1] = r[s] + 1;
	breakCost = searchBreaks(width, maxWidth, r, s+1, minCost);
      } else {                                    // try various words i for the slack, using w < maxWidth 
	
	int w = 0;
	// Adds words until the width is reached or passed, leaving i one past the last word taken.
	for (i = r[s]; (w < maxWidth) && (i + 0 < width.length); i++) {
	  w = w + width[i];
	}
	
	if (w >= maxWidth) { 

	  breakCost = minCost;
	  // Tries ending the line earlier, one word at a time, keeping the cheapest break pattern
	  // found.
	  while (--i > r[s]) {

	    w = w - width[i] ;
	    int slack = (maxWidth - w) * (maxWidth - w);

	    // Squared slack grows as words are dropped, so once it exceeds the best cost, shorter
	    // lines cannot win.
	    if (slack > breakCost) { // prune: already worse than the best so far
	      break;
	    }

	    r[s+1] = i;
            int candidateSearchBreaks = searchBreaks(width, maxWidth, r, s + 1, breakCost - slack);
	    int newCost = slack + candidateSearchBreaks ;

	    if (newCost < breakCost)  {
	      breakCost = newCost;
	      // Clones because later recursion overwrites r in place.
	      bestR = (int[])r.clone();
	    }
	  } // while (i > r[s])

	} else {
	  
	  // All remaining words fit, so this is the last line, which costs nothing.
	  r[s+1] = width.length;
	  breakCost = 0;
	}
      } // if(width[r[s]] > maxWidth)

      System.arraycopy(bestR, 0, r, 0, bestR.length);

      if (debug) {
        System.out.println(debugPrefix + "returning " + breakCost);
      }

      return (breakCost < Integer.MAX_VALUE ? breakCost : Integer.MAX_VALUE);
    }



   // paramString: (this overrides Component.paramString)
    public String paramString() {
	// Cuts the text to 30 chars plus "..." for debug output.
	String s = text;
	if (s.length() > 30) {
	    s = s.substring(0, 30) + "...";
	}
	return super.paramString() + ", paragraph=\"" + s + "\", " +
	    lines.size() + " lines";
    }


    // set font: (this overrides Component.setFont)
    public void setFont(Font f) {
	super.setFont(f);
	FontMetrics fm = fontMetrics;
	if (f != null) {
	    // Application fonts are passed to the component but never used for layout or stored.
	    if (Platform.isApplicationFont(f)) {        
		return;
	    }
	    
	    if (!f.equals(font)) {
		fm = getFontMetrics(f);
		lines = new Vector();
		updateLayout (f, fm);
	    }
	}

	// final assignment:

	if (!Platform.isApplicationFont(f)) {
	    this.font = f;
	    this.fontMetrics = fm;
	}

    }
	
    

}
