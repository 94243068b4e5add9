/*
 * Stores the symbol set id, number then letter (19 and 'X' give "19X"), under
 * font::primarysymbolset or font::secondarysymbolset. It then executes an AssignFontIdCommand with
 * the number.
 */
package com.pelvaro.client.upd.datatypes;

class SymbolSet extends PclCommand {

  boolean primary;
  String symbolSetId;
  int symbolSetNumber;
  
  public SymbolSet(boolean primary, int symbolSetNumber, char symbolSetId) {
    this.primary = primary;
    this.symbolSetId = new Integer(symbolSetNumber).toString() + symbolSetId;
    this.symbolSetNumber = symbolSetNumber;
  }

  public String toString() {
    return super.toString() + " - SymbolSet(" + this.symbolSetId + ")";
  }
  
  public void execute(RenderContext context) {
    context.put("font::" + (this.primary?"primary":"secondary") + "symbolset", this.symbolSetId);
    new AssignFontIdCommand(this.symbolSetNumber).execute(context);
  }

}
