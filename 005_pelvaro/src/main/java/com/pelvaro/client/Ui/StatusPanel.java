package com.pelvaro.client.Ui;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.connections.UI.AWT.customwidgets.TextWidget;

import java.awt.Color;
import java.awt.Font;

/**
 * This class implements a generic status panel
 */
public abstract class StatusPanel extends java.awt.Panel
{
	public StatusPanel()
	{
		setBackground(Color.white);
		add(statusLabel);
        }

	/**
	 * The font is synced on becoming visible because getFont may still be null before the panel is
	 * shown.
	 */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (visible)
		{
			syncFont();
        	}
	}

	public void showStatus(String status)
	{
		if (status==null)
			statusLabel.setVisible(false);
		else
		{
			statusLabel.setLabelText(status);
			statusLabel.setVisible(true);
			/*
			** Force a re-layout so that the text label
			** will be centered correctly. Once we alter
			** the text of the label, its 'cached' size
			** will change, along with where its center
			** will be computed to lie. Without forcing
			** this relayout here, this panel may fail 
			** to update itself until some time later.
			*/
			doLayout();
			statusLabel.repaint();
		}
	}

        private void syncFont()
        {
		/*
		** While the label still uses the panel's font,
		** give it a bold font 30% larger than that of
		** the panel itself.
		*/
		Font font = getFont();
		// The bold font is applied only while the label still shares the panel's own Font object;
		// once it has its own font, or the font is locked or null, nothing changes, so repeated
		// layouts never grow it again.
		if (statusLabel.getFont()!=font || font==null || ImageLoader.isFontLocked(font))
			return;

		// Bold and 30% larger, truncated: a 12 point panel font gives a 15 point label.
		statusLabel.setFont
			(new Font(font.getName(),(font.getStyle()|Font.BOLD),
			    (int)(font.getSize()*1.3)));
        }

	public void doLayout()
	{
		// The font has to be synced before the superclass lays out, so the label's preferred size
		// reflects the larger font.
		syncFont();
		super.doLayout();
	}

	//
	// Attributes
	//

	TextWidget		statusLabel = new FramedPanel();
}
