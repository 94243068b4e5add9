/*
 * Implemented by commands that draw to a Graphics2D using a render context's state.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Graphics2D;

import com.pelvaro.client.upd.PclExecutionException;

public interface Renderable {
  public void render(RenderContext context, Graphics2D g) throws PclExecutionException;
}
