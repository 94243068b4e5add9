/*
 * Stacks labelled username, password and domain fields above a checkbox that enables or disables
 * the password field. The panel listens to its own checkbox and applies the checkbox state to the
 * password row. In read-only mode the password row and the checkbox are hidden, and calls that
 * would change the password state have no effect.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

final class CredentialsFields extends Panel
    implements ItemListener
{

    /**
     * Shared by all instances and taken from LocaleManager.pnStrings on first construction.
     */
    static ResourceBundle resourceBundle = null;
    /**
     * The labelled wrapper around the password field, so enabling or hiding it acts on the label
     * and the field together.
     */
    private Component passwordWrapper;
    private Checkbox passwordToggle;
    private boolean readOnly;

    boolean isReadOnly()
    {
        return readOnly;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Checkbox changes are ignored while read-only, so the password row's enabled state stays
        // as it was.
        if(!readOnly)
            setPasswordEnabled(passwordToggle.getState());
    }

    public CredentialsFields(TextField usernameControl, TextField passwordControl, TextField domainControl, Checkbox passwordToggle)
    {
        readOnly = false;
        if(resourceBundle == null)
            resourceBundle = LocaleManager.pnStrings;
        passwordWrapper = new LabeledCheckPanel(passwordControl, resourceBundle.getString("PASSWORD"));
        this.passwordToggle = passwordToggle;
        setLayout(new StackLayout(Anchor.LEFT, Anchor.TOP));
        add(new LabeledCheckPanel(usernameControl, resourceBundle.getString("USERNAME")));
        add(passwordWrapper);
        add(new LabeledCheckPanel(domainControl, resourceBundle.getString("DOMAIN")));
        add(this.passwordToggle);
        // The starting state is copied from the checkbox because the listener added next reacts
        // only to later changes.
        passwordWrapper.setEnabled(passwordToggle.getState());
        passwordToggle.addItemListener(this);
    }

    /**
     * In AWT, Checkbox.setState fires no ItemEvent, so the wrapper must be updated directly here
     * as well. While read-only, this call is dropped, not deferred.
     */
    void setPasswordEnabled(boolean pwEnable)
    {
        if(!readOnly)
        {
            passwordToggle.setState(pwEnable);
            passwordWrapper.setEnabled(pwEnable);
        }
    }

    /**
     * Turning read-only off shows the password row and the checkbox again, but it does not re-sync
     * the enabled state with the checkbox.
     */
    void setReadOnly(boolean ro)
    {
        readOnly = ro;
        if(readOnly)
            passwordWrapper.setVisible(false);
        else
            passwordWrapper.setVisible(true);
        setToggleVisible(!readOnly);
    }

    void setToggleVisible(boolean visible)
    {
        passwordToggle.setVisible(visible);
    }

}
