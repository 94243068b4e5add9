/*
 * Base for operations that render ListByteData text; characters holds per-code entries and is
 * indexed by character code in PclBitmapFont.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;
import java.awt.Graphics2D;
import java.util.Vector;

public abstract class PclOperation {

  public Vector characters;

  public PclOperation() {
    this.characters = new Vector(100);
  }

  public abstract void render(ListByteData data, Graphics2D galgeCtx, GraphicsState state) throws PclExecutionException;
}
