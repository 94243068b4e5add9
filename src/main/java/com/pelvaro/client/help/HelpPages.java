/*
 * Names the HTML help files as string constants: one table of contents page and the rest numbered
 * pages. As interface fields they are implicitly public, static and final, so implementing classes
 * can use them unqualified.
 */
package com.pelvaro.client.help;

public abstract interface HelpPages
{
  public static final String tocPage = "toc.htm";
  public static final String helpPage00064 = "pnh00064.htm";
  /**
   * helpPage00061A and helpPage00061B both hold pnh00061.htm, and 00063A and 00063B both hold
   * pnh00063.htm, so each pair opens the same file.
   */
  public static final String helpPage00061A = "pnh00061.htm";
  public static final String helpPage00063A = "pnh00063.htm";
  public static final String helpPage00040 = "pnh00040.htm";
  public static final String helpPage00061B = "pnh00061.htm";
  public static final String helpPage00063B = "pnh00063.htm";
  public static final String helpPage00062 = "pnh00062.htm";
  public static final String helpPage00154 = "pnh00154.htm";
  public static final String helpPage00135 = "pnh00135.htm";
  
  /**
   * Apart from those pairs, each constant's name carries the same number as its file, so the name
   * alone tells which page it opens.
   */
  public static final String helpPage00065 = "pnh00065.htm";
  public static final String helpPage00075 = "pnh00075.htm";
  public static final String helpPage00153 = "pnh00153.htm";
  
  public static final String helpPage00066 = "pnh00066.htm";
  public static final String helpPage00068 = "pnh00068.htm";
  public static final String helpPage00069 = "pnh00069.htm";
  public static final String helpPage00114 = "pnh00114.htm";
  public static final String helpPage00115 = "pnh00115.htm";
  public static final String helpPage00116 = "pnh00116.htm";
  public static final String helpPage00125 = "pnh00125.htm";
  
  public static final String helpPage00076  = "pnh00076.htm";
  public static final String helpPage00121  = "pnh00121.htm";
  public static final String helpPage00122  = "pnh00122.htm";
  public static final String helpPage00123  = "pnh00123.htm";
  public static final String helpPage00124  = "pnh00124.htm";
  public static final String helpPage00120  = "pnh00120.htm";
  public static final String helpPage00137  = "pnh00137.htm";
  
  public static final String helpPage00202  = "pnh00202.htm";
  public static final String helpPage00206  = "pnh00206.htm";

  
}
