/*
 * Shows the default connection and window options of custom ICA connections as a two-page
 * properties dialog and validates them. The page names are localised strings loaded once into
 * static fields. The same strings key the pages added to the container from createPage, pick the
 * page to validate in changing and choose the help file in onHelp. The constructor builds, packs
 * and shows the dialog itself.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.connections.CustomConnection;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ComponentPadding;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LayoutWrapper;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.pn.UI.AWT.customwidgets.TitledPanel;
import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.ParagraphCanvas;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Dialog that shows the properties of a custom ICA connection
 */
final class ConnectionPropertiesDialog extends AbstractSettingsPanel
        implements ChangeListener {

    /**
     * Loaded once and shared by all instances. The same strings are also the page keys compared in
     * changing and showHelp.
     */
    private static String connectionLabel;
    private static String optionsLabel;

    public ConnectionPropertiesDialog(CustomConnection connection,Component frame) {
        super(frame, connection);
        Object[] args = { WizardDialog.resources.getString("CUSTOM_ICA_CONNECTIONS") };
        // The localised CUSTOM_ICA_CONNECTIONS text is substituted into the PROPERTIES_TITLE
        // pattern as argument 0.
        setTitle(MessageFormat.format(WizardDialog.resources.getString("PROPERTIES_TITLE"), args));
        // Both labels are set together, so checking one is enough; every later dialog reuses the
        // strings loaded by the first one.
        if (connectionLabel == null) {
            connectionLabel = WizardDialog.resources.getString("CONNECTION");
            optionsLabel = WizardDialog.resources.getString("DEFAULT_OPTIONS");
        }

        // createPage is given this dialog and returns the container the pages go into; each page
        // is added under its label, which getPageValue later reports back to onHelp.
        Container nav = createPage(this);
        nav.add(connectionLabel, createConnectionPage());
        nav.add(optionsLabel, createOptionsPage());

        pack();
        setResizable(false);
        // The dialog is shown from the constructor, so callers only need to construct it.
        setVisible(true);
    }

    /**
     * The defaults have no default of their own to fall back on: no "use default" boxes.
     */
    protected String getGroupName() {
        return null;
    }

    /**
     * Creates the network settings section of the wizard
     */
    private Component createConnectionPage() {
        // The explanation sits at the top, and the protocol field and keyboardPanel go below it
        // inside a titled server location group.
        Container pn = new Panel();
        pn.setLayout(new BorderLayout());
        pn.add(BorderLayout.NORTH, new MultiParagraphCanvas(WizardDialog.resources
                .getString("PN_CUSTOM_DEFAULT_CONN_EXPLAIN")));
        Container host = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        host.add(new LabeledCheckPanel(protocolField, WizardDialog.resources
                .getString("NETWORK_PROTOCOL")));
        host.add(keyboardPanel);
        LayoutWrapper wrapper = new TitledPanel(host, WizardDialog.resources
                .getString("SERVER_LOCATION"));
        wrapper.setPadding(new ComponentPadding(null, 0));
        pn.add(BorderLayout.SOUTH, wrapper);
        return pn;

    }

    /**
     * Creates the options section.
     */
    private Component createOptionsPage() {
        Container pn = new Panel(new BorderLayout());
        pn.add(BorderLayout.NORTH, new ParagraphCanvas(WizardDialog.resources
                .getString("PN_CUSTOM_DEFAULT_OPTIONS_EXPLAIN")));
        Container opt = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        opt.add(soundCheckbox);

        // The titled wrapper is created around tmp before tmp is filled; the colours and size
        // options then join it, and the whole group is stacked under the sound checkbox.
        Container tmp = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        LayoutWrapper wrapper = new TitledPanel(tmp, WizardDialog.resources
                .getString("WINDOW_PROPERTIES"));
        wrapper.setPadding(new ComponentPadding(null, 0));
        tmp.add(colorsOption);
        tmp.add(sizeOption);

        opt.add(wrapper);
        pn.add(BorderLayout.SOUTH, opt);
        return pn;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.Ui.settings.widgets.ChangeListener#changing(com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent)
     */
    public void changing(ValueChangeEvent e) {
        String msg = null;
        String sourceKey = e.getOldLabel(); // current tab
        // Only leaving the options page validates, in either direction, because no index check is
        // made here, unlike in the wizard. A failure shows a message and consumes the event to
        // stay on the page.
        if (optionsLabel.equals(sourceKey)) {
            if (msg == null) {
                msg = validateInput();
            }
        }
        if (msg != null) {
            showMessage(msg);
            e.consume();
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.Ui.settings.widgets.ChangeListener#changed(com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent)
     */
    public void changed(ValueChangeEvent e) {
    }

    /**
     * Called when the user clicks the help link to display the help page
     * associated with the selected page.
     */
    protected void onHelp() {
        // Maps the current page label to its help file; a null or unknown label opens nothing.
        String command = getPageValue();
        Locale locale = getLocale();
        if (command == null) {
            return;
        }
        if (command.equals(connectionLabel)) {
            HelpViewer.showHelp("pnh00154.htm", locale);
        } else if (command.equals(optionsLabel)) {
            HelpViewer.showHelp("pnh00135.htm", locale);
        }
    }
}
