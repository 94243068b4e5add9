/*
 * Runs a four-page wizard that builds a new application set and attaches it to the configuration
 * tree. The constructor puts the pages into the navigator returned by createWizardPage and
 * registers itself as that navigator's change listener. From then on, changing validates each
 * forward move and can refuse it, and changed swaps the left-hand picture. onHelp opens the help
 * file for the current page key, and onOk registers, saves and attaches the new settings before
 * reloading the parent view. The page keys set in addPages tie changing and onHelp to the pages.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.application.ImageCanvas;
import com.pelvaro.client.connections.AddApplicationSetNode;
import com.pelvaro.client.connections.ConfigNode;
import com.pelvaro.client.connections.FarmListener;
import com.pelvaro.client.connections.ProgramNeighborhoodFarm;
import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.Ui.settings.widgets.ChangeListener;
import com.pelvaro.client.Ui.settings.widgets.AbstractCardPanel;
import com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent;
import com.pelvaro.client.help.HelpViewer;
import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.MultiParagraphCanvas;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.SystemColor;
import java.util.Locale;

final class AddApplicationSetWizard extends AppSetPanel implements ChangeListener {
    private Image wizardImage;
    private Image entryImage;    
    /**
     * Left-hand picture cards, shown through cardLayout inside cardPanel: entryPanel while the
     * first page is showing, lanPanel on every later page.
     */
    private Component lanPanel;
    private Component entryPanel;
    private CardLayout cardLayout;
    private Panel cardPanel;
    private AbstractCardPanel navigator;
    /**
     * Node the wizard was opened from; it supplies the profile, the farm manager and the parent
     * node that onOk uses.
     */
    private AddApplicationSetNode wizardContext;
    private ItemContainerPanel parentFrame;
    
    /**
     * The Wizard for adding an application set to the tree.
     */
    public AddApplicationSetWizard(AddApplicationSetNode context, ItemContainerPanel parent) {
        // The farm handed to the superclass is created with an empty first argument plus the
        // context's profile and callbacks.
        super(parent, new ProgramNeighborhoodFarm("",context.getProfile(),context.getCallbacks()));
        wizardImage = StringUtils.loadImage(this, "com/pelvaro/client/wizardlan.gif",2740);
        entryImage = StringUtils.loadImage(this, "com/pelvaro/client/entrywiz.gif",1378);
        lanPanel = new ImageCanvas(wizardImage);
        entryPanel = new ImageCanvas(entryImage);
        cardLayout = new CardLayout();
        cardPanel = new Panel(cardLayout);
        setTitle(WizardDialog.resources.getString("PN_ADD_NEW_APPLICATIONSET"));
        this.parentFrame =  parent;
        wizardContext = context;
        setBackground(SystemColor.menu);
        // The listener is registered before the pages are added, so every later page move is
        // reported to changing and changed.
        navigator = createWizardPage();
        navigator.addChangeListener(this);
        addPages(navigator);
        // CardLayout shows the first card added, so the wizard opens on the entry picture; changed
        // switches to "lan" once the user leaves page 0.
        cardPanel.add("entry",entryPanel);
        cardPanel.add("lan",lanPanel);
        add(BorderLayout.WEST,cardPanel);
        // pack sizes the dialog first, so centerOn can place it over the parent using its final
        // size.
        pack();
        centerOn(parent);
        setResizable(false);
    }

    /**
     * Adds the wizard pages to the working area.
     */
    private void addPages(Container pn) {
        // These keys are what getCurrentName returns. showHelp and changing compare against
        // the same strings, so renaming one means renaming all of them.
        pn.add("connection", connectionPage());
        pn.add("location", locationPage());
        pn.add("options", optionsPage());
        pn.add("finish", finishPage());
    }

    /**
     * Creates the first page of the wizard
     */
    private Container connectionPage() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // Each component ends its own row (REMAINDER), stretches across the full width and shares
        // spare vertical space equally with the other rows.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        Container pn = new Panel(gbl);
        MultiParagraphCanvas mlt;
        mlt = new MultiParagraphCanvas(WizardDialog.resources.getString("APPSET_WIZ_STARTED_LABEL"));
        gbl.setConstraints(mlt, gbc);
        pn.add(mlt);
        Container subpn = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        subpn.add(new MultiParagraphCanvas(WizardDialog.resources.getString("APPSET_WIZ_SELECT_CONNECTION_LABEL")));
        subpn.add(networkChoice);
        gbl.setConstraints(subpn, gbc);
        pn.add(subpn);
        // The wizard starts with the first network choice selected.
        networkChoice.select(0);
        return pn;
    }
    
    /**
     * Creates the location page of the wizard
     */
    private Container locationPage() {
        Container pn = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        pn.add(new LabeledCheckPanel(hostField, WizardDialog.resources.getString("APPSET_WIZ_APPSET_DESCRIP")));
        pn.add(new LabeledCheckPanel(ConnectionSettingsPage.wrapInPanel(nameChooser),
                WizardDialog.resources.getString("APPSET_WIZ_SELECT_APPSET")));
        // Picking an application set copies its name into hostField with characters such as '=',
        // '/' and ':' stripped, but only until the user has typed in hostField.
        nameChooser.addChoiceItemListener(new TextFieldSanitizer(hostField));
        pn.add(new LocationOptionsPanel(keyboardPanel, this));
        return pn;
    }
    
    /**
     * Creates the options page of the wizard
     */
    private Container optionsPage() {
        Container firstPn = new Panel(new StackLayout(Anchor.FILL, Anchor.TOP));
        firstPn.add(new MultiParagraphCanvas(WizardDialog.resources.getString("APPSET_WIZ_OVERRIDE_DEFAULT")));
        firstPn.add(soundOption);
        firstPn.add(colorsOption);
        firstPn.add(sizeOption);
        return firstPn;
    }
    
    /**
     * Creates the finish page of the wizard
     */
    private Container finishPage() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // Same row rules as connectionPage, so each of the three paragraphs takes a full-width
        // row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        Container pn = new Panel(gbl);
        MultiParagraphCanvas mlt;
        mlt = new MultiParagraphCanvas(WizardDialog.resources.getString("APPSET_WIZ_FINISHED_LABEL"));
        gbl.setConstraints(mlt, gbc);
        pn.add(mlt);
        mlt = new MultiParagraphCanvas(WizardDialog.resources.getString("APPSET_WIZ_CLICK_FINISH_LABEL"));
        gbl.setConstraints(mlt, gbc);
        pn.add(mlt);
        mlt = new MultiParagraphCanvas(WizardDialog.resources.getString("APPSET_WIZ_USE_PROPERTIES_LABEL"));
        gbl.setConstraints(mlt, gbc);
        pn.add(mlt);
        return pn;
    }
    
    /**
     * Save all the parameters and return
     */
    protected void onOk() {
        // Superclass handling runs first. The new settings then get the context's profile and farm
        // listener, are registered with that farm, saved, attached under the context's parent node
        // and given the farm icon, and the parent view reloads to show them.
        super.onOk();
        ConfigNode parent = wizardContext.getParent();
        settings.setProfile(wizardContext.getProfile());
        FarmListener farm = wizardContext.getManager();
        settings.setListener(farm);
        farm.addConnection(settings);
        settings.save();
        parent.attachChild(settings);
        settings.setImage(StringUtils.getFarmIcon(parentFrame));
        parentFrame.reloadCurrent();
    }

    /**
     * Called when the user clicks the help link to display the help page
     * associated with the selected page.
     */
    protected void onHelp() {        
        // The key is one of the four names set in addPages; a null key or any other value opens no
        // help.
        String command = navigator.getCurrentName();
        Locale locale = getLocale();
        if (command == null) {
            return;
        }
        if (command.equals("connection")) {
            HelpViewer.showHelp("pnh00114.htm", locale);
        } else if (command.equals("location")) {
            HelpViewer.showHelp("pnh00115.htm", locale);
        } else if (command.equals("options")) {
            HelpViewer.showHelp("pnh00116.htm", locale);
        } else if (command.equals("finish")) {
            HelpViewer.showHelp("pnh00125.htm", locale);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.Ui.settings.widgets.ChangeListener#changing(com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent)
     */
    public void changing(ValueChangeEvent e) {
        // A move to a lower index, such as location (1) back to connection (0), skips validation,
        // so only forward moves are checked.
        if (e.getOldIndex() > e.getNewIndex()) {
            // Allow pushing of the back button
            return;
        }
        String msg = null;
        String sourceKey = e.getOldLabel(); // current tab
        if ("location".equals(sourceKey)) {
            // An empty description is filled from the chosen application set name before
            // validation, so accepting the suggested name needs no typing.
            if (hostField.getText().equals("")) {
                hostField.setText(nameChooser.getValue());
            }
            // The server is validated only when the description passes, so one message is shown at
            // a time.
            msg = validateDescription();
            if (msg == null) {
                msg = validateServer();
            }
        } else {
            // Leaving options, for example options (2) to finish (3), runs validateInput; leaving
            // connection or finish validates nothing.
            if ("options".equals(sourceKey)) {
                if (msg == null) {
                    msg = validateInput();
                }
            }
        }
        // A message is shown to the user and the event is consumed, which keeps the wizard on the
        // current page.
        if (msg != null) {
            showMessage(msg);
            e.consume();
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.Ui.settings.widgets.ChangeListener#changed(com.pelvaro.client.Ui.settings.widgets.ValueChangeEvent)
     */
    public void changed(ValueChangeEvent e) {
        // Only moves into or out of page 0 change the picture: 0 to 1 shows "lan", 1 to 0 shows
        // "entry", and 2 to 3 leaves it as it is.
        boolean oldFirst = e.getOldIndex() == 0;
        boolean newFirst = e.getNewIndex() == 0;
        if (oldFirst && !newFirst) {
            // show LAN image
            cardLayout.show(cardPanel, "lan");
        }
        if (!oldFirst && newFirst) {
            // show Welcome image
            cardLayout.show(cardPanel, "entry");
        }
        // Takes focus and then hands it on to the next focusable component after the page change.
        requestFocus();
        transferFocus();
    }
}
