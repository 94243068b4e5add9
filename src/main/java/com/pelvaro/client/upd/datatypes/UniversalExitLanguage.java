/*
 * Command whose execution leaves the render context unchanged; toString identifies it.
 */
package com.pelvaro.client.upd.datatypes;

class UniversalExitLanguage extends PclCommand {
  
  public String toString() {
    return super.toString() + " - UniversalExitLanguage ()";
  }
  
  public void execute(RenderContext context) { 
  }

}
