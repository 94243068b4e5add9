package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.CustomIcaConnection;
import com.pelvaro.client.pn.UI.AWT.customwidgets.BaseWidget;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;

import java.awt.SystemColor;

/**
 * List row adding a name column and a value column beside the icon and label.
 */
public class NameValueListPanel extends IconItemPanel {
    
    private BaseWidget nameLabel;
    private BaseWidget valueLabel;
  
    public NameValueListPanel(ConfigNode n,ItemContainerPanel container) {
        super(n, container);
    }

    void buildUi(ConfigNode n, ItemContainerPanel container) {
        super.buildUi(n, container);
        // Type 2 is read as a ServerEntry: flag bit 1 set shows "Disabled", clear shows "Enabled".
        // Type 1 is read as a CustomIcaConnection showing address and transport driver.
        if (n.getType()== 2){
            if ((((ServerEntry)n).getAppData().getFlags() & 1) == 0){
                nameLabel = new BaseWidget("Enabled",0);
            } else {
                nameLabel = new BaseWidget("Disabled",0);
            }
            valueLabel = new BaseWidget(n.getDescription(),0);
        } else if (n.getType() == 1){
            nameLabel = new BaseWidget(((CustomIcaConnection)n).getAddress(),0);
            valueLabel = new BaseWidget(((CustomIcaConnection)n).getTransportDriver(),0);
        } else {
            // Other types get empty labels, so the getters never return null once buildUi has run.
            nameLabel = new BaseWidget("",0);
            valueLabel = new BaseWidget("",0);
        }
    }
    
    BaseWidget getNameLabel(){
        return nameLabel;
    }
    
    BaseWidget getValueLabel(){
        return valueLabel;
    }
    
    
    /**
     * Applies highlight colors and a disabled icon, requests a repaint, then restores normal text
     * colors with no background and re-enables the icon.
     */
    public void highlightSelection(){
        label.setForeground(SystemColor.textHighlightText);
        label.setBackground(SystemColor.textHighlight);
        nameLabel.setForeground(SystemColor.textHighlightText);
        nameLabel.setBackground(SystemColor.textHighlight);
        valueLabel.setForeground(SystemColor.textHighlightText);
        valueLabel.setBackground(SystemColor.textHighlight);
        iconWidget.setDisabled(true);
        repaint();
        label.setForeground(SystemColor.textText);
        label.setBackground(null);
        nameLabel.setForeground(SystemColor.textText);
        nameLabel.setBackground(null);
        valueLabel.setForeground(SystemColor.textText);
        valueLabel.setBackground(null);  
        iconWidget.setDisabled(false);
        super.repaint();
    }
}
