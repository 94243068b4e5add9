/*
 * Shows a tabbed editor for the settings of one Profile and keeps at most one such dialog per
 * Profile in a static table. The constructor builds one SettingsPage tab per area, adding the
 * Japanese keys, CDM and printing tabs only when the locale or a module probe allows them. It
 * wraps the tabs in a JOptionPane whose OK, Cancel and Help buttons reach propertyChange. A tab
 * switch reaches stateChanged, which refuses to leave a tab whose input fails validation. OK
 * validates, saves every tab and then the Profile; Cancel rolls back every tab.
 */
package com.pelvaro.client.Ui.j2settings;

import com.pelvaro.client.ClientInit;
import com.pelvaro.client.ComponentUtil;
import com.pelvaro.client.LocaleBundles;
import com.pelvaro.client.Ui.HelpViewer;
import com.pelvaro.client.Ui.application.AppContext;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.module.ModuleCheck;
import com.pelvaro.client.util.ProfileBinder;
import com.pelvaro.client.util.WindowPlacer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsDialog extends JDialog
        implements PropertyChangeListener, ChangeListener {
    private JOptionPane optionPane;
    private GeneralSettingsPanel generalPanel;
    private BitmapCachePanel bitmapCachePanel;
    private HotkeysPanel hotkeysPanel;
    private JapaneseKeysPanel japaneseKeysPanel;
    private CdmPanel cdmPanel;
    private PrintingPanel printingPanel;
    private ProxyPanel proxyPanel;
    private Profile profile;
    /**
     * Shared by all dialogs and loaded only by the first constructor to run, so that dialog's
     * locale fixes the strings for every later one.
     */
    protected static ResourceBundle settingsStrings;
    protected static ResourceBundle commonStrings;
    private String okLabel;
    private String cancelLabel;
    private String helpLabel;
    private boolean japaneseUi;
    /**
     * Field initializers run before the constructor body, so both module probes finish before the
     * optional tabs are chosen.
     */
    private boolean cdmAvailable = hasCdmModule();
    private boolean printingAvailable = hasPrintingModule();
    private JTabbedPane tabbedPane;
    /**
     * Last tab that passed validation; stateChanged moves it forward, and propertyChange validates
     * it and asks it for help topics.
     */
    private Component selectedPanel;

    // Only one settings dialog per Profile: the hash table holds the
    // dialogs indexed by their Profile object.
    private static volatile Hashtable instances = new Hashtable();


    /**
     * A new dialog already shows itself in its constructor and is shown again below. A hidden
     * cached dialog gets each tab rebound to the profile before reuse. A visible one is simply
     * brought up again.
     */
    public static void showInstance(Component parent, Profile profile) {
        SettingsDialog dialog;

        Object selected = instances.get(profile);
        // The instanceof test also rejects null, so the null check only makes the intent explicit.
        if ((selected == null) || !(selected instanceof SettingsDialog)) {
            dialog = new SettingsDialog(parent, profile);
        } else {
            dialog = (SettingsDialog) selected;

            if (!dialog.isShowing()) {
                instances.remove(profile);

                JTabbedPane tabbedPane = dialog.tabbedPane;
                int numTabs = tabbedPane.getTabCount();

                // Every tab is cast to SettingsPage; a tab component of any other type would throw
                // ClassCastException here and in the other tab loops.
                for (int i = 0; i < numTabs; ++i) {
                    SettingsPage sp = (SettingsPage) tabbedPane
                            .getComponentAt(i);
                    sp.setProfile(profile);
                }

            }
        }

        instances.put(profile, dialog);
        dialog.show();
    }

    private SettingsDialog(Component parent, Profile profile) {
        super(ComponentUtil.getOwnerFrame(parent));

        // Sets the look and feel for the whole process; any failure is swallowed and the current
        // look and feel stays.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        } ;

        if (parent != null) {
            setLocale(parent.getLocale());
        }

        if (settingsStrings == null) {
            LocaleBundles.loadBundles(getLocale());
            commonStrings = LocaleBundles.commonBundle;
            settingsStrings = LocaleBundles.settingsBundle;
            UiHelper.setBundles(commonStrings, settingsStrings);
        }

        // Only the locale language decides whether the Japanese keys tab exists, not the keyboard
        // or the profile.
        japaneseUi = getLocale().getLanguage().equals("ja");

        setTitle(settingsStrings.getString("ICA_SETTINGS") + " - "
                + "8.0.1673 ");

        this.profile = profile;
        // Counts the tabs actually added so each mnemonic lands on the right index even when
        // optional tabs are skipped: with Japanese off and both modules present, CDM gets index 3,
        // Printing 4 and Proxy 5.
        int tabIndex = 0;

        tabbedPane = new JTabbedPane();

        // Create the General panel
        generalPanel = new GeneralSettingsPanel(profile);
        tabbedPane.addTab(settingsStrings.getString("SP_GENERAL"), null,
                generalPanel);
        UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_GENERAL.m");

        // Create the Bitmap cache panel
        bitmapCachePanel = new BitmapCachePanel(profile);
        tabbedPane.addTab(settingsStrings.getString("SP_BITMAP_CACHE"), null,
                bitmapCachePanel);
        UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_BITMAP_CACHE.m");

        // Create the Hot Keys panel
        hotkeysPanel = new HotkeysPanel(profile);
        tabbedPane.addTab(settingsStrings.getString("SP_HOTKEYS"), null,
                hotkeysPanel);
        UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_HOTKEYS.m");

        // Create the Japanese Keys panel
        if (japaneseUi) {
            japaneseKeysPanel = new JapaneseKeysPanel(profile);
            tabbedPane.addTab(settingsStrings.getString("SP_JAPANESE_KEYS"),
                    null, japaneseKeysPanel);
            UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_JAPANESE_KEYS.m");
        }

        // Create the CDM panel
        if (cdmAvailable) {
            cdmPanel = new CdmPanel(profile);
            tabbedPane.addTab(settingsStrings.getString("SP_CDM"), null,
                    cdmPanel);
            UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_CDM.m");
        }

        // Create the Printing panel
        if (printingAvailable) {
            printingPanel = new PrintingPanel(profile);
            tabbedPane.addTab(settingsStrings.getString("SP_PRINTING"), null,
                    printingPanel);
            UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_PRINTING.m");
        }

        // Create the Proxy panel
        proxyPanel = new ProxyPanel(profile);
        tabbedPane.addTab(settingsStrings.getString("SP_PROXY"), null,
                proxyPanel);
        UiHelper.setTabMnemonic(tabbedPane, tabIndex++, "SP_PROXY.m");

        // The first tab added, General, is selected, so it becomes the starting point for
        // validation on tab changes.
        selectedPanel = tabbedPane.getSelectedComponent();
        tabbedPane.addChangeListener(this);

        okLabel = commonStrings.getString("OK");
        cancelLabel = commonStrings.getString("CANCEL");
        helpLabel = commonStrings.getString("HELP");

        // Clicking one of the three string options stores that string as the pane's value, which
        // fires the property change handled in propertyChange.
        optionPane = new JOptionPane(tabbedPane,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.CLOSED_OPTION, null,
                new String[]{okLabel, cancelLabel, helpLabel}, okLabel);

        setContentPane(optionPane);
        optionPane.addPropertyChangeListener(this);

        // Closing the window does not hide it by default; the listener added next decides what a
        // close does.
        setDefaultCloseOperation(
                WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));

        pack();
        setResizable(false);
        WindowPlacer.placeWindow(this, parent);
        show();
    }

    /**
     * Handle property changes in the option pane.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Resetting the value lets the same button fire again on a later click, because an
        // unchanged value fires no event. The reset itself fires a nested call whose value matches
        // no branch. The handler also runs for any other property of the pane, where the value is
        // normally still uninitialized.
        Object value = optionPane.getValue();
        optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

        // Only the current tab is validated here, because stateChanged refused to leave any
        // earlier tab until it passed.
        if (value.equals(okLabel)) {
            String errorCode = ((SettingsPage) selectedPanel).validateSettings();

            // A null code means valid; any other code is a key into the settings bundle for the
            // error text.
            if (errorCode == null) {
                saveSettings();
                String message = settingsStrings
                        .getString("WARNING_NON_IMMEDIATE");
                String title = commonStrings.getString("WARNING");
                UiHelper.showMessage(selectedPanel, message, title, 40);
                setVisible(false);
            } else {
                String message = settingsStrings.getString(errorCode);
                String title = commonStrings.getString("ERROR");
                // Keeps the failing tab in front so the user sees the field that needs correcting.
                tabbedPane.setSelectedComponent(selectedPanel);
                JOptionPane.showMessageDialog(selectedPanel, message, title,
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (value.equals(cancelLabel) || value instanceof Integer) {
            // The edits of every tab are rolled back, not only those of the current one, since the
            // user may have changed several tabs.
            setVisible(false);

            // Cancel the editing that has been done in each panel
            int numTabs = tabbedPane.getTabCount();

            for (int i = 0; i < numTabs; ++i) {
                SettingsPage sp = (SettingsPage) tabbedPane.getComponentAt(i);
                sp.cancel();
            }
        } else if (value.equals(helpLabel)) {
            HelpViewer.showHelp(
                    ((SettingsPage) selectedPanel).getHelpTopic(),
                    getLocale()
            );
        }
    }

    /**
     * Setting the old tab back below fires this listener again. That nested call finds the old tab
     * already selected and returns at once, so the error box is not shown twice.
     */
    public void stateChanged(ChangeEvent ce) {
        Component newSelectedPanel = tabbedPane.getSelectedComponent();
        if (newSelectedPanel == selectedPanel) {
            return;
        }

        // For example, leaving General for Proxy with invalid General input puts General back in
        // front and shows the error. selectedPanel stays General.
        String errorCode = ((SettingsPage) selectedPanel).validateSettings();

        if (errorCode != null) {
            String message = LocaleBundles.settingsBundle.getString(errorCode);
            tabbedPane.setSelectedComponent(selectedPanel);
            JOptionPane.showMessageDialog(selectedPanel, message,
                    commonStrings.getString("ERROR"),
                    JOptionPane.ERROR_MESSAGE);
        } else {
            selectedPanel = newSelectedPanel;
        }
    }

    /**
     * Save the settings for all of the panels.
     */
    private void saveSettings() {
        // Each page saves into the Profile, and the Profile is persisted once after all pages have
        // saved.
        int numTabs = tabbedPane.getTabCount();

        for (int i = 0; i < numTabs; ++i) {
            SettingsPage sp = (SettingsPage) tabbedPane.getComponentAt(i);

            sp.save();
        }

        profile.save();
    }

    /**
     * Loads the CDM check class by name, creates it with its no-argument constructor and asks
     * whether the module can load. The caught failures give false. Anything else, such as
     * ClassCastException when the class is not a ModuleCheck, propagates out of the field
     * initializer and so out of the constructor.
     */
    private boolean hasCdmModule() {
        boolean present;

        try {
            Class cls = Class.forName("com.pelvaro.client.module.vd.cdm.CanLoad");
            ModuleCheck mc = (ModuleCheck) cls.newInstance();
            present = mc.canLoad();
        } catch (ClassNotFoundException e) {
            present = false;
        } catch (IllegalAccessException e) {
            present = false;
        } catch (IllegalArgumentException e) {
            present = false;
        } catch (InstantiationException e) {
            present = false;
        } catch (SecurityException e) {
            present = false;
        } catch (ClassFormatError e) {
            present = false;
        }

        return present;
    }

    /**
     * Same probe as hasCdmModule, applied to the printer module's check class.
     */
    private boolean hasPrintingModule() {
        boolean present;

        try {
            Class cls = Class.forName("com.pelvaro.client.module.vd.printer.CanLoad");
            ModuleCheck mc = (ModuleCheck) cls.newInstance();
            present = mc.canLoad();
        } catch (ClassNotFoundException e) {
            present = false;
        } catch (IllegalAccessException e) {
            present = false;
        } catch (IllegalArgumentException e) {
            present = false;
        } catch (InstantiationException e) {
            present = false;
        } catch (SecurityException e) {
            present = false;
        } catch (ClassFormatError e) {
            present = false;
        }

        return present;
    }

    /**
     * Stand-alone harness: sets up locale bundles and client initialization, then builds a Profile
     * from the command-line context and opens the dialog over a frame with one button.
     */
    public static final void main(String args[]) {

        Locale l = LocaleBundles.getDefaultLocale();
        LocaleBundles.setDefaultLocale(l);
        LocaleBundles.loadBundles(l);

        ClientInit.initialize();

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        } ;

        AppContext ctx = AppContext.create(args);

        JFrame frame = new JFrame("Settings test program");
        JButton b = new JButton("Click");

        // The context is cast to Profile, so a context of another type throws ClassCastException
        // here.
        ProfileBinder.bind((Profile) ctx);
        // Calls the constructor directly, so this dialog is not entered in the per-Profile
        // instance table.
        SettingsDialog foo = new SettingsDialog(frame, (Profile) ctx);
        b.addActionListener(new ButtonListener(foo));
        frame.getContentPane().add(b);

        frame.addWindowListener(new ExitWindowListener());
        frame.pack();
        WindowPlacer.placeWindow(frame, null);

        frame.setVisible(true);

        foo.setVisible(true);

    }

    /**
     * Exposes the private option pane to classes in the same package.
     */
    static JOptionPane getOptionPane(SettingsDialog dialog) {
        return dialog.optionPane;
    }
}
