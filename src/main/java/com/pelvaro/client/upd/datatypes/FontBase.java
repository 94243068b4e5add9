/*
 * Base type for downloaded fonts: characters holds per-code headers indexed by character code, and
 * subclasses draw a byte string through them.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Graphics2D;
import java.util.Vector;

import com.pelvaro.client.upd.PclConstants;
import com.pelvaro.client.upd.PclExecutionException;

public abstract class FontBase implements PclConstants {
  public Vector characters = new Vector(100); // of RasterHeader

  public abstract void draw(RasterBytes bytes, Graphics2D g, RenderContext context) throws PclExecutionException;
}
