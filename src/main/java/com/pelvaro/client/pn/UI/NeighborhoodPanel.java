/*
 * Shows a caption bar with a 16x16 icon on the left and a label filling the rest, both in the
 * system active-caption colours. The label shows the localized program-neighborhood title,
 * optionally followed by a suffix. updateTitle picks the suffix from the node it is given.
 * setNeighborhoodName stores a fallback suffix and refreshes the title at once.
 */
package com.pelvaro.client.pn.UI;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.connections.SubscribedItem;
import com.pelvaro.client.widgets.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;

public class NeighborhoodPanel extends Panel
{
    Label     label;
    Image     icon;
    /**
     * Fallback suffix, used when no node is given or the node is of no special kind.
     */
    String    neighborhoodName;

    public NeighborhoodPanel()
    {
        setLayout(new BorderLayout());

        label = new NeighborhoodLabel(LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD"));
        label.setBackground(SystemColor.activeCaption);
        label.setForeground(SystemColor.activeCaptionText);
        add("Center", label);

        icon = StringUtils.loadImage(this, "com/pelvaro/client/pnicon.gif", 398).
	    getScaledInstance(16, 16, Image.SCALE_SMOOTH);
        add("West", new ImageCanvas(icon, 16, 16, false, SystemColor.activeCaption));
    }

    public void setNeighborhoodName(String name)
    {
	this.neighborhoodName = name;
	updateTitle(null);
    }

    public void updateTitle(ConfigNode node)
    {
	String  title = LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD");
	String  tmp;

	if (node == null)
	{
	    label.setText(title + (neighborhoodName == null ? "" : (" - " + neighborhoodName)));
	    return;
	}

        // For a farm named "Sales" the text becomes the title plus " - Sales"; a null or empty
        // name leaves the bare title.
        if (node instanceof ProgramNeighborhoodFarm)
        {
            tmp = ((ProgramNeighborhoodFarm)node).getName();
            label.setText(title + (tmp == null || tmp.equals("") ? "" : (" - " + tmp)));
        }
        else if (node instanceof SubscribedItem)
        {
            // Subscribed items show the name of the set they belong to; a null parent set here
            // throws NullPointerException.
            tmp = ((SubscribedItem)node).getParentSet().getName();
            label.setText(title + (tmp == null || tmp.equals("") ? "" : (" - " + tmp)));
        }
        else if (node.getName().equals(LocaleManager.pnStrings.getString("PN_APP_SET_MGR")))
            label.setText(title);
        else if (node.getName().equals(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")))
            label.setText(title + " - " + LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN"));
        else
	    label.setText(title + (neighborhoodName == null ? "" : (" - " + neighborhoodName)));

        label.validate();
    }

    private final class NeighborhoodLabel extends Label
    {
        /**
         * The fixed 1000x20 request sets the bar's preferred height to 20 whatever the font, and
         * asks for ample width beside the icon.
         */
        public Dimension getPreferredSize()
        {
            return new Dimension(1000, 20);
        }

        NeighborhoodLabel(String title)
        {
            super(title);
        }
    }
}
