/*
 * A Choice whose preferred and minimum widths are raised to at least 275 pixels, leaving heights
 * and larger widths as Choice reports them.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Choice;
import java.awt.Dimension;

public final class NamedChoice extends Choice
{
	private int minWidth = 275;
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if(d.width < minWidth)
			d.width = minWidth;
		return d;
	}

	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();
		if(d.width < minWidth)
			d.width = minWidth;
		return d;
	}
}
