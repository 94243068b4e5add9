/*
 * Defines twelve named position constants as a type-safe enumeration: the private constructor
 * allows no other instances, so positions can be compared with ==. fromName turns a text name into
 * the matching constant.
 */
package com.pelvaro.client.widgets;

public class BorderPosition
{
	public static final BorderPosition NORTH = new BorderPosition();
	public static final BorderPosition SOUTH = new BorderPosition();
	public static final BorderPosition EAST  = new BorderPosition();
	public static final BorderPosition WEST  = new BorderPosition();
	
	public static final BorderPosition CENTER  = new BorderPosition();
	
	public static final BorderPosition TOP    = new BorderPosition();
	public static final BorderPosition LEFT   = new BorderPosition();
	public static final BorderPosition RIGHT  = new BorderPosition();
	public static final BorderPosition BOTTOM = new BorderPosition();
	public static final BorderPosition FILL   = new BorderPosition();	
	
	public static final BorderPosition HORIZONTAL = new BorderPosition();
	public static final BorderPosition VERTICAL   = new BorderPosition();
	
	/**
	 * Matching ignores case, so "North" and "NORTH" both give NORTH. An unknown name returns null,
	 * and a null name throws NullPointerException at the first equalsIgnoreCase call.
	 */
	public static BorderPosition fromName(String name)
	{
		BorderPosition value = null;
		
		if (name.equalsIgnoreCase("north"))
		{
			value = NORTH;
		}
		else if (name.equalsIgnoreCase("south"))
		{
			value = SOUTH;
		}
		else if (name.equalsIgnoreCase("east"))
		{
			value = EAST;
		}		
		else if (name.equalsIgnoreCase("west"))
		{
			value = WEST;
		}
		else if (name.equalsIgnoreCase("center"))
		{
			value = CENTER;
		}
		else if (name.equalsIgnoreCase("top"))
		{
			value = TOP;
		}
		else if (name.equalsIgnoreCase("left"))
		{
			value = LEFT;
		}
		else if (name.equalsIgnoreCase("right"))
		{
			value = RIGHT;
		}
		else if (name.equalsIgnoreCase("bottom"))
		{
			value = BOTTOM;
		}
		else if (name.equalsIgnoreCase("fill"))
		{
			value = FILL;
		}
		else if (name.equalsIgnoreCase("vertical"))
		{
			value = VERTICAL;
		}
		else if (name.equalsIgnoreCase("horizontal"))
		{
			value = HORIZONTAL;
		}
		
		return value;
	}
	
	/**
	 * Private, so the constants above are the only instances and identity comparison is enough.
	 */
	private BorderPosition() {}	
}
