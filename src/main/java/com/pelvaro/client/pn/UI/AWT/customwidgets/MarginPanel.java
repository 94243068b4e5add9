/*
 * Panel whose insets come from a stored Insets value, so its layout manager keeps children that
 * far from each edge. Constructors that take no layout manager keep Panel's default layout.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * An awt Panel class which takes its insets in its constructor, to add
 * padding around components.
 */
public class MarginPanel extends Panel {
  /**
   * A single instance shared by every panel built without explicit margins, and returned as it is
   * by getInsets.
   */
  private static final Insets DEFAULT_MARGINS = new Insets(10, 10, 10, 10);

  private Insets margins;

  public MarginPanel(Insets margins) {
    this.margins = margins;
  }

  public MarginPanel() {
    this(DEFAULT_MARGINS);
  }

  public MarginPanel(int margin) {
    this(margin, margin, margin, margin);
  }

  public MarginPanel(int top, int left, int bottom, int right) {
    this(new Insets(top, left, bottom, right));
  }

  public MarginPanel(LayoutManager manager, Insets margins) {
    super(manager);
    this.margins = margins;
  }

  public MarginPanel(LayoutManager manager) {
    this(manager, DEFAULT_MARGINS);
  }

  public MarginPanel(LayoutManager manager, int margin) {
    this(manager, margin, margin, margin, margin);
  }

  public MarginPanel(LayoutManager manager, int top, int left, int bottom, int right) {
    this(manager, new Insets(top, left, bottom, right));
  }

  public Insets getInsets() {
    return margins;
  }

  /**
   * Only stores the value; it takes effect the next time the panel is laid out.
   */
  public void setMargins(Insets margins) {
    this.margins = margins;
  }

  public void setMargins(int margin) {
    setMargins(margin, margin, margin, margin);
  }
  
  public void setMargins(int top, int left, int bottom, int right) {
    setMargins(new Insets(top, left, bottom, right));
  }
}
