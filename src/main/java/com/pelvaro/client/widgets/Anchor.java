package com.pelvaro.client.widgets;

/**
 * An enumeration for specifying an absolute or relative position of a
 * widget element.  Note, class does not have a functional constructor,
 * use one of the pre-defined constants.
 * <br><br>
 * <ul><li>NORTH  - upper middle of frame, container, component containing frame</li>
 *     <li>SOUTH  - lower middle</li>
 *     <li>EAST   - right center</li>
 *     <li>WEST   - left middle</li>
 *     <li>CENTER - central center</li>
 *     <li>TOP    - near upper edge</li>
 *     <li>LEFT   - near left edge</li>
 *     <li>RIGHT  - near right edge</li>
 *     <li>BOTTOM - near lower edge</li>
 *     <li>FILL   - fill the containing component horizontally or vertically</li>
 *     <li>VERTICAL - orientation is vertical</li>
 *     <li>HORIZONTAL - orientation is horizontal</li></ul>
 *
 */

public class Anchor {

	/**
	 * Each constant is a separate instance, and the constructor is private, so anchors are
	 * compared by identity with ==.
	 */
	public static final Anchor NORTH = new Anchor();
	public static final Anchor SOUTH = new Anchor();
	public static final Anchor EAST = new Anchor();
	public static final Anchor WEST = new Anchor();
	public static final Anchor CENTER = new Anchor();
	public static final Anchor TOP = new Anchor();
	public static final Anchor LEFT = new Anchor();
	public static final Anchor RIGHT = new Anchor();
	public static final Anchor BOTTOM = new Anchor();
	public static final Anchor FILL = new Anchor();
    public static final Anchor HORIZONTAL = new Anchor();
    public static final Anchor VERTICAL = new Anchor();
 
	public static Anchor fromName(String name) {
		// An unknown name gives null; a null name throws NullPointerException.
		Anchor value = null;
		if (name.equalsIgnoreCase("north")) value = NORTH;
		else if (name.equalsIgnoreCase("south")) value = SOUTH;
		else if (name.equalsIgnoreCase("east")) value = EAST;
		else if (name.equalsIgnoreCase("west")) value = WEST;
		else if (name.equalsIgnoreCase("center")) value = CENTER;
		else if (name.equalsIgnoreCase("top")) value = TOP;
		else if (name.equalsIgnoreCase("left")) value = LEFT;
		else if (name.equalsIgnoreCase("right")) value = RIGHT;
		else if (name.equalsIgnoreCase("bottom")) value = BOTTOM;
		else if (name.equalsIgnoreCase("fill")) value = FILL;
		else if (name.equalsIgnoreCase("vertical")) value = VERTICAL;
		else if (name.equalsIgnoreCase("horizontal")) value = HORIZONTAL;
		
		return value;
	}

	// private dummy constructor
	private Anchor() {}
}
