/*
 * Provides a fixed set of twelve position values that are compared by identity, plus parse, which
 * maps a name to one of them.
 */
package com.pelvaro.client.widgets;

// Type-safe position and alignment constants.
public class Position
{
    /**
     * Each constant is a distinct object with no state; only its identity matters.
     */
    public static final Position NORTH = new Position();
    public static final Position SOUTH = new Position();
    public static final Position EAST = new Position();
    public static final Position WEST = new Position();
    public static final Position CENTER = new Position();
    public static final Position TOP = new Position();
    public static final Position LEFT = new Position();
    public static final Position RIGHT = new Position();
    public static final Position BOTTOM = new Position();
    public static final Position FILL = new Position();
    public static final Position HORIZONTAL = new Position();
    public static final Position VERTICAL = new Position();

    /**
     * Matching ignores case, so "North" and "NORTH" both give NORTH; an unrecognized name yields
     * null, and a null argument throws NullPointerException from equalsIgnoreCase.
     */
    public static Position parse(String constant)
    {
        Position position = null;

        if (constant.equalsIgnoreCase("north"))
        {
            position = NORTH;
        } else if (constant.equalsIgnoreCase("south"))
        {
            position = SOUTH;
        } else if (constant.equalsIgnoreCase("east"))
        {
            position = EAST;
        } else if (constant.equalsIgnoreCase("west"))
        {
            position = WEST;
        } else if (constant.equalsIgnoreCase("center"))
        {
            position = CENTER;
        } else if (constant.equalsIgnoreCase("top"))
        {
            position = TOP;
        } else if (constant.equalsIgnoreCase("left"))
        {
            position = LEFT;
        } else if (constant.equalsIgnoreCase("right"))
        {
            position = RIGHT;
        } else if (constant.equalsIgnoreCase("bottom"))
        {
            position = BOTTOM;
        } else if (constant.equalsIgnoreCase("fill"))
        {
            position = FILL;
        } else if (constant.equalsIgnoreCase("vertical"))
        {
            position = VERTICAL;
        } else if (constant.equalsIgnoreCase("horizontal"))
        {
            position = HORIZONTAL;
        }
        // StackLayout's constructor rejects a null result with IllegalArgumentException, since
        // null matches none of its allowed values.
        return position;
    }

    /**
     * Private so that no instances beyond the constants exist and == comparison stays valid.
     */
    private Position()
    {
    }

}
