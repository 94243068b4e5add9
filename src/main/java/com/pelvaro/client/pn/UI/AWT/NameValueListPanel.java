/*
 * Builds a row for list views. On top of what IconItemPanel builds, it adds a name label and a
 * value label whose text depends on the node type, and it can flash all the labels and the icon in
 * the highlight style.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.CustomIcaConnection;
import com.pelvaro.client.widgets.LightLabel;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;

import java.awt.SystemColor;

public class NameValueListPanel extends IconItemPanel {
    
    private LightLabel nameLabel;
    private LightLabel valueLabel;
  
    public NameValueListPanel(ConfigNode n,ItemContainerPanel container) {
        super(n, container);
    }

    void buildUi(ConfigNode n, ItemContainerPanel container) {
        super.buildUi(n, container);
        if (n.getType()== ConfigNode.TYPE_SERVER_ENTRY){
            // Bit 1 of the server attributes decides the name text: clear gives "Enabled" and set
            // gives "Disabled". For example, attributes 6 give Enabled and 7 give Disabled.
            if ((((ServerEntry)n).getServerSettings().getAttributes() & 1) == 0){
                nameLabel = new LightLabel("Enabled",0);
            } else {
                nameLabel = new LightLabel("Disabled",0);
            }
            valueLabel = new LightLabel(n.getDescription(),0);
        } else if (n.getType() == ConfigNode.TYPE_CUSTOM_ICA_CONNECTION){
            nameLabel = new LightLabel(((CustomIcaConnection)n).getAddress(),0);
            valueLabel = new LightLabel(((CustomIcaConnection)n).getTransportDriver(),0);
        } else {
            // Other node types get empty labels, so after buildUi neither the getters nor
            // flashHighlight see null.
            nameLabel = new LightLabel("",0);
            valueLabel = new LightLabel("",0);
        }
    }
    
    LightLabel getNameLabel(){
        return nameLabel;
    }
    
    LightLabel getValueLabel(){
        return valueLabel;
    }
    
    
    public void flashHighlight(){
        // Switches the text to highlight colours and the icon to pressed, and requests a repaint.
        // It then restores normal text colours with a null background, which in AWT inherits the
        // parent's, and requests another repaint.
        label.setForeground(SystemColor.textHighlightText);
        label.setBackground(SystemColor.textHighlight);
        nameLabel.setForeground(SystemColor.textHighlightText);
        nameLabel.setBackground(SystemColor.textHighlight);
        valueLabel.setForeground(SystemColor.textHighlightText);
        valueLabel.setBackground(SystemColor.textHighlight);
        iconWidget.setPressed(true);
        repaint();
        label.setForeground(SystemColor.textText);
        label.setBackground(null);
        nameLabel.setForeground(SystemColor.textText);
        nameLabel.setBackground(null);
        valueLabel.setForeground(SystemColor.textText);
        valueLabel.setBackground(null);  
        iconWidget.setPressed(false);
        super.repaint();
    }
}
