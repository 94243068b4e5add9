/*
 * Panel grouping a SOCKS enable checkbox with address and port fields that are enabled only while
 * the checkbox is checked. The caller supplies the text fields and the checkbox; the text fields
 * are wrapped in LabeledCheckPanel with localized captions and placed in one row as address,
 * colon, port beneath the checkbox. The checkbox's item events keep the enabled state in step, and
 * key listeners added to this panel are passed on to both wrapped fields.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Checkbox;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

public class SocksProxyPanel extends Panel implements ItemListener 
{
    /**
     * Static field, filled from LocaleManager.pnStrings by the first instance.
     */
    static ResourceBundle resources;

    private Checkbox enableCheckbox;
    private LabeledCheckPanel addressField;
    private LabeledCheckPanel portField;
    private Label separatorLabel;

    public SocksProxyPanel(TextField addressText, TextField portText, Checkbox cb) 
    {
        if (resources == null) {
          resources = LocaleManager.pnStrings;
        }

        addressField = new LabeledCheckPanel(addressText, resources.getString("SOCKS_ADDRESS"));
        portField = new LabeledCheckPanel(portText, resources.getString("SOCKS_PORT"));
        separatorLabel = new Label(":", Label.CENTER);

        enableCheckbox = cb;

        setLayout(new StackLayout(Anchor.FILL, Anchor.TOP));

        add(enableCheckbox);

        Container c = new Panel();
        GridBagLayout l = new GridBagLayout();  // layout grouping box contents
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        c.setLayout(l);

        // Extra width is split by weight 20 to 4, so 120 spare pixels give 100 to the address and
        // 20 to the port, while the colon stays at weight 0.
        gbc.weightx = 20;
            l.setConstraints(addressField, gbc);  c.add(addressField);
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.SOUTH;// center text nicer in tall fields
        gbc.ipady = 5;                        // pad/center text nicer in tall fields
            l.setConstraints(separatorLabel, gbc); c.add(separatorLabel);
        gbc.weightx = 4;
        // The same constraints object is reused, so the port keeps the SOUTH anchor but loses the
        // padding.
        gbc.ipady = 0;                        // pad/center text nicer in tall fields
            l.setConstraints(portField, gbc); c.add(portField);
        add(c);

        // Sets the initial state from the checkbox as passed in; itemStateChanged keeps the fields
        // in step after that.
        addressField.setEnabled(enableCheckbox.getState());
        portField.setEnabled(enableCheckbox.getState());

        enableCheckbox.addItemListener(this);
    }


    public void addKeyListener(KeyListener listener)
    {
      super.addKeyListener(listener);

      addressField.addKeyListener(listener);
      portField.addKeyListener(listener);
    }

     /**
      * Must mirror addKeyListener so that a listener is removed from all three places it was
      * added.
      */
     public void removeKeyListener(KeyListener listener)
    {
      super.removeKeyListener(listener);

      addressField.removeKeyListener(listener);
      portField.removeKeyListener(listener);
    }


    public void itemStateChanged(ItemEvent ev) 
    {
      addressField.setEnabled(enableCheckbox.getState());
      portField.setEnabled(enableCheckbox.getState());
    }
}
