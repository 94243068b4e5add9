package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;

/**
 * A text input dialog that validates the entered text before
 * accepting it.
 */
public class ValidatedInputDialog extends TextInputDialog
{
    InputValidator nv;
    String helpKey;

    public ValidatedInputDialog (Component parent, String title,
                                 String description, String initialname,
                                 InputListener post, InputValidator nv,
                                 Object notifyingComponent, String helpKey)
    {
    // The base constructor packs and places first; this runs again after the subclass fields are
    // set, then shows the dialog.
    super(parent, title, description, initialname, post, notifyingComponent);
    this.nv = nv;
    this.helpKey = helpKey;
    pack();
    centerOn(parent);
    setResizable(false);
    setVisible(true);
    }

    /**
     * onOk - result is committed only if the validator accepts it.
     */
    protected void onOk()
    {
    // First test to see pre-conditions are satisfied.
    String title = getInputText();
    // Without a validator any text is accepted; when the text is rejected, OK does nothing and
    // the dialog stays open.
    if (nv == null || nv.isValid(title))
    {
        // If so, do the ok.
        super.onOk();
    }
    }


    protected String getHelpPage()
    {
    return helpKey;
    }
}
