package com.pelvaro.client.upd.datatypes;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A list of glyph bitmaps belonging to one page tile
 */

public class CommandList {
    /**
     * Glyph bitmaps in insertion order. The iterator walks this list itself.
     */
    private LinkedList commands;

    public CommandList () {
        commands = new LinkedList();
    }

    public ListIterator iterator () {return commands.listIterator();}

    public void add (GlyphBitmap glyphBitmap) {commands.add(glyphBitmap);}
}
