package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Dimension;

/**
 * Simple class to ensure a minimum width of 80 on Button value.
 */
class MinWidthButton extends Button 
{
  private final ProgressPanel owner;

  MinWidthButton (ProgressPanel owner)
  {
    super ();

    this.owner = owner;

  }


  public Dimension getPreferredSize ()
  {
    Dimension d = super.getPreferredSize ();
    // For example, a button whose natural width is 50 reports 80, while one at 120 stays at 120.
    d.width = Math.max (d.width, 80);
    return d;
  }
}
