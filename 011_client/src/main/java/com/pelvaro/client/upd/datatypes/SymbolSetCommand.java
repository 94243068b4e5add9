/*
 * Records a symbol set name in the font state and then assigns the font id it was built from.
 */
package com.pelvaro.client.upd.datatypes;

/**
 * Selects the primary or secondary symbol set.
 */

class SymbolSetCommand extends PrinterCommand {
    boolean primary;
    String symbolSet;
    int id;
    
    public SymbolSetCommand (boolean primary, int id, char character) {
        this.primary = primary;
        // The name is the decimal id followed by the character, so id 8 with 'U' gives "8U".
        this.symbolSet = (new Integer(id)).toString() + character;
        this.id = id;
    }

    public String toString () {
        return super.toString() + " - SymbolSet(" + symbolSet + ")";
    }

    public void execute (GraphicsState state) {
        // The key is font::primarysymbolset or font::secondarysymbolset, chosen by primary.
        state.setValue("font::" + (primary ? "primary" : "secondary") + "symbolset", symbolSet);
        (new AssignFontId(id)).execute(state);
    }
}
