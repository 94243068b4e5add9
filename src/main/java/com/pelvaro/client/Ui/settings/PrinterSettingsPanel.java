/*
 * Edits the local client printers held in an ICA profile's "user" section. Printers are read into
 * four parallel vectors of names, drivers, ports and comments, with one index per printer. The AWT
 * list shows them in the same order, which refreshList sorts by locale collation. The add, modify
 * and delete buttons and list activation open PrinterEditDialog, which writes back through
 * addOrRenamePrinter and the set methods at the selected list index. savePrinters writes the
 * vectors back to the profile.
 */
package com.pelvaro.client.Ui.settings;

import java.awt.Button;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.widgets.LightLabel;

public class PrinterSettingsPanel extends Panel
        implements ConfigurableItem, ActionListener, ItemListener {
    /**
     * Comment value that marks the default printer. refreshList adds a localized suffix to that
     * printer's label, and setComment keeps the mark on at most one printer.
     */
    private static final String DEFAULT_MARK = "WFCDefault";
    private static final String EMPTY = "";
    private final String newPrinterLabel;

    /**
     * Parallel to printerDrivers, printerPorts and printerComments. Every insert, removal and
     * reorder must touch all four at the same index, because list indexes are used to address
     * them.
     */
    private Vector printerNames;
    private Vector printerDrivers;
    private Vector printerPorts;
    private Vector printerComments;

    /**
     * Snapshots that exist only while restoreOrder runs, so entries can be copied from their old
     * positions without being overwritten mid-pass.
     */
    private transient Vector backupNames;
    private transient Vector backupDrivers;
    private transient Vector backupPorts;
    private transient Vector backupComments;
    /**
     * Maps each name to its position in the vectors before the current sort; it is rebuilt at the
     * start of refreshList.
     */
    private Hashtable indexByName;
    private Vector existingNames;

    private IcaProfileWriter profile;

    private List printerList;
    private Button addButton;
    private Button deleteButton;
    private Button modifyButton;

    private GridBagLayout layout;

    private ResourceBundle messages;

    Thread refreshThread;


    /**
     * The steps run in order: loadPrinters fills the vectors and map, then initLayout builds the
     * list and sorts the loaded printers through refreshList. addKeyListener and the button
     * handlers need the components that initLayout creates.
     */
    public PrinterSettingsPanel(IcaProfileWriter profile) {
        printerNames = new Vector();
        printerDrivers = new Vector();
        printerPorts = new Vector();
        printerComments = new Vector();

        indexByName = new Hashtable();

        existingNames = new Vector();

        this.profile = profile;
        if (messages == null)
            messages = LocaleManager.configStrings;
        newPrinterLabel = messages.getString("SP_PRINTING_NEW_PRINTER");
        loadPrinters(profile);
        startRefreshThread();
        initLayout();
    }

    /**
     * Returns a new vector of the names in collator order and leaves the input untouched. Each
     * outer pass swaps the smallest remaining name into slot i before appending it. For [b, a, c],
     * pass 0 swaps to [a, b, c] and appends a, then b and c follow unchanged.
     */
    private Vector sortedCopy(Vector origVec) {
        Collator collator = Collator.getInstance(LocaleManager.getLocale());

        Vector result = new Vector(origVec.size());
        String[] printers = new String[origVec.size()];
        origVec.copyInto(printers);

        // Simple exchange sort using the locale's collator
        for (int i = 0; i < printers.length; i++) {
            for (int j = i + 1; j < printers.length; j++) {
                if ( collator.compare( printers[j], printers[i]) < 0) {
                    String tmp = printers[i];
                    printers[i] = printers[j];
                    printers[j] = tmp;
                }
            }
            result.addElement(printers[i]);
        }
        return result;
    }
    

    /**
     * Label constraints are cloned before weightx is set, so the label takes no extra width and
     * sits at the west edge. Button constraints are cloned before weighty and fill are set, so
     * buttons keep their size while the list, with weighty 1 and fill BOTH, takes the spare space.
     */
    private void initLayout() {
        layout = new GridBagLayout();
        setLayout(layout);
        GridBagConstraints c = new GridBagConstraints();
        GridBagConstraints buttonLayout;
        GridBagConstraints labelLayout;

        printerList = new List();
        refreshList((String) null);
       
        c.gridwidth = GridBagConstraints.REMAINDER;

        // Leave 5 pixels above and below each component
        c.insets = new Insets(5, 0, 5, 0);
        labelLayout = (GridBagConstraints) c.clone();
        labelLayout.anchor = GridBagConstraints.WEST;
        c.weightx = 1;

        buttonLayout = (GridBagConstraints) c.clone();

        c.weighty = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        printerList.addItemListener(this);
        printerList.addActionListener(this);

        String lbl = messages.getString("SP_PRINTING_PRINTERS");

        Component printersLabel = new LightLabel(lbl, Label.LEFT, 0, 0);
        add(printersLabel, labelLayout);
        add(printerList, c);

        buttonLayout.anchor = GridBagConstraints.NORTH;
        // Add and Delete share one row, and Modify takes REMAINDER to end it.
        buttonLayout.gridwidth = 1;
        buttonLayout.fill = GridBagConstraints.NONE;
        buttonLayout.weighty = 0;

        addButton = new Button(messages.getString("SP_PRINTING_ADD_NEW"));
        addButton.addActionListener(this);
        add(addButton, buttonLayout);

        deleteButton = new Button(messages.getString("SP_PRINTING_DELETE"));
        deleteButton.addActionListener(this);
        add(deleteButton, buttonLayout);
        // Delete and Modify stay disabled until itemStateChanged sees a selection.
        deleteButton.setEnabled(false);

        buttonLayout.gridwidth = GridBagConstraints.REMAINDER;

        modifyButton = new Button(messages.getString("SP_PRINTING_MODIFY"));
        modifyButton.addActionListener(this);
        add(modifyButton, buttonLayout);
        modifyButton.setEnabled(false);
    }

    private void backupLists() {
        backupNames = (Vector) printerNames.clone();
        backupPorts = (Vector) printerPorts.clone();
        backupComments = (Vector) printerComments.clone();
        backupDrivers = (Vector) printerDrivers.clone();
    }

    /**
     * Rearranges all four vectors into the given name order. For each target slot i, it looks up
     * the name's old index j in indexByName and copies entry j from the backups. Reads therefore
     * never see a slot that has already been overwritten.
     */
    private void restoreOrder(Vector sortedNamesVector) {
        backupLists();
        for (int i = 0; i < sortedNamesVector.size(); i++) {
            int j =
                ((Integer) indexByName.get(sortedNamesVector.elementAt(i)))
                    .intValue();
            if (j != i)
                copyEntry(i, j);
        }
        backupNames = backupPorts = backupComments = backupDrivers = null;
    }

    /**
     * Copies entry copied of each backup into slot dest of the matching live vector.
     */
    private void copyEntry(int dest, int copied) {
        Object thingy = backupNames.elementAt(copied);
        printerNames.setElementAt(thingy, dest);

        thingy = backupPorts.elementAt(copied);
        printerPorts.setElementAt(thingy, dest);

        thingy = backupDrivers.elementAt(copied);
        printerDrivers.setElementAt(thingy, dest);

        thingy = backupComments.elementAt(copied);
        printerComments.setElementAt(thingy, dest);
    }

    /**
     * Reads the names listed under LocalClientPrinters and their Driver, Port and Comment values.
     * A printer is kept only if its port is non-empty and the text before the first '#' is not
     * "javaprinter" in any case. So "JavaPrinter#2" is dropped, while "LPT1" and "net#1" are kept.
     * idx counts kept printers only, so map values match vector positions.
     */
    private void loadPrinters(IcaProfileWriter prof) {
        // Load information on configured printers

        String section = "user";

        String[] printers =
            prof.getValues("user", "LocalClientPrinters");
        if (printers != null) {
            int nprinters = printers.length;
            printerNames.ensureCapacity(nprinters);
            printerDrivers.ensureCapacity(nprinters);
            printerPorts.ensureCapacity(nprinters);
            printerComments.ensureCapacity(nprinters);
            int idx = 0;
            for (int i = 0; i < nprinters; i++) {
                String printer = printers[i];
                String driver =
                    prof.getStringWithDefault(
                        section,
                        printer,
                        "Driver",
                        null);
                String port =
                    prof.getStringWithDefault(
                        section,
                        printer,
                        "Port",
                        null);
                String comment =
                    prof.getStringWithDefault(
                        section,
                        printer,
                        "Comment",
                        null);
                if (port != null && port.length() != 0) {
                    int hash = port.indexOf('#');
                    if ((hash == -1)
                        || !port.substring(0, hash).equalsIgnoreCase(
                            "javaprinter")) {
                        printerNames.addElement(printer);
                        indexByName.put(printer, new Integer(idx++));
                        printerDrivers.addElement(driver);
                        printerPorts.addElement(port);
                        printerComments.addElement(comment);
                    }
                }
            }
        }
    }

    private void startRefreshThread() {
        // Start the printer driver loader thread
        refreshThread = new PrinterDriverLoader(this);
        refreshThread.start();
    }

    /**
     * Forwards the listener to the list and the three buttons rather than the panel. It relies on
     * the components created by initLayout, which the constructor runs.
     */
    public void addKeyListener(KeyListener kl) {
        printerList.addKeyListener(kl);
        addButton.addKeyListener(kl);
        deleteButton.addKeyListener(kl);
        modifyButton.addKeyListener(kl);
    }

    String validateSettings() {
        return null;
    }

    /**
     * First calls setBooleanInSection with true for each printer the profile lists, on its
     * LocalClientPrinters entry and its Driver, Port, Comment, Fields, Options and Description
     * keys. Then it writes each current printer: an empty value under LocalClientPrinters, plus
     * Driver, Port, Comment and Fields "0" in a section named after it.
     */
    void savePrinters() {
        String[] printerNameArray =
            profile.getValues("user", "LocalClientPrinters");

        if (printerNameArray != null) {
            for (int i = 0; i < printerNameArray.length; i++) {
                String oldPrinter = printerNameArray[i];
                profile.setBooleanInSection("user", "LocalClientPrinters", oldPrinter, true);
                profile.setBooleanInSection("user", oldPrinter, "Driver", true);
                profile.setBooleanInSection("user", oldPrinter, "Port", true);
                profile.setBooleanInSection("user", oldPrinter, "Comment", true);
                profile.setBooleanInSection("user", oldPrinter, "Fields", true);
                profile.setBooleanInSection("user", oldPrinter, "Options", true);
                profile.setBooleanInSection("user", oldPrinter, "Description", true);
            }
        }

        for (int i = 0; i < printerNames.size(); i++) {
            String p = (String) printerNames.elementAt(i);
            String d = (String) printerDrivers.elementAt(i);
            String port = (String) printerPorts.elementAt(i);
            String comment = (String) printerComments.elementAt(i);

            profile.setStringInSection("user", "LocalClientPrinters", p, "", true);
            profile.setStringInSection("user", p, "Driver", d, true);
            profile.setStringInSection("user", p, "Port", port, true);
            profile.setStringInSection("user", p, "Comment", comment, true);
            profile.setStringInSection("user", p, "Fields", "0", true);
        }
    }

    // prohibited characters for printer names
    static final String INVALID_CHARS = "/\\;:*?<>|[]{}=";
    private static char[] invalidCharArray = INVALID_CHARS.toCharArray();

    /**
     * Rejects any name that contains a character from INVALID_CHARS. A name equal to currCandidate
     * ignoring case passes, so a printer can keep its name or change only its case; otherwise any
     * case-insensitive match with a stored name rejects it. With "Laser" and "Ink" stored, editing
     * "Laser" to "LASER" passes, "ink" fails and "a/b" fails.
     */
    boolean isValidName(String currCandidate, String candidate) {
        for (int i = 0; i < invalidCharArray.length; i++) {
            if (candidate.indexOf(invalidCharArray[i]) >= 0) {
                return false;
            }
        }

        if (candidate.equalsIgnoreCase(currCandidate))
            return true;

        // Compares against the printer names, the default printer's without the suffix its list
        // item carries.
        String[] names = new String[printerNames.size()];
        printerNames.copyInto(names);
        for (int i = 0; i < names.length; i++)
            if (candidate.equalsIgnoreCase(names[i]))
                return false;
        return true;
    }

    /**
     * Rebuilds the list from the vectors after sorting them. If highlighted is not empty, it is
     * selected by its position among the sorted names.
     */
    public void refreshList(String highlighted) {
        indexByName.clear();
        // Build the name-to-index map
        for (int i = 0; i < printerNames.size(); i++) {
            indexByName.put(printerNames.elementAt(i), new Integer(i));
        }

        printerList.removeAll();

        // Sort all four tables on name
        restoreOrder(sortedCopy(printerNames));

        Enumeration printers = printerNames.elements();
        int index = 0;
        while (printers.hasMoreElements()) {
            printerList.add((String) printers.nextElement());
        }

        // Only the first printer whose comment is DEFAULT_MARK gets the default suffix, and its
        // vector entry keeps the plain name.
        for (index = 0; index < printerList.getItemCount(); index++) {
            String comment = (String) printerComments.elementAt(index);
            if(DEFAULT_MARK.equals(comment)) {
                String defaultPrinter = (String)printerNames.elementAt(index);

                String defaultPrinterLabel = defaultPrinter;
                defaultPrinterLabel += messages.getString("SP_PRINTING_IS_DEFAULT");
                printerList.replaceItem(defaultPrinterLabel, index);
                break;
            }
        }

        if (!StringUtils.isEmpty(highlighted)) {
            int i = printerNames.indexOf(highlighted);
            printerList.select(i);
        }
    }
    
    /**
     * An existing origName is renamed in place at the selected list index, which matches the
     * vector index because the list and vectors share one order; the rename is not re-sorted. A
     * new name is appended with empty driver, port and comment, then refreshList sorts and selects
     * it.
     */
    void addOrRenamePrinter(String origName, String newName) {
        if (printerNames.contains(origName)) {
            int i = printerList.getSelectedIndex();
            printerNames.setElementAt(newName, i);
            printerList.replaceItem(newName, i);
            printerList.select(i);
        } else {
            printerNames.addElement(newName);
            printerDrivers.addElement(EMPTY);
            printerPorts.addElement(EMPTY);
            printerComments.addElement(EMPTY);
            this.refreshList(newName);
        }
        modifyButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    /**
     * Requires a selection: with none, getSelectedIndex returns -1 and setElementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    void setPort(String port) {
        int i = printerList.getSelectedIndex();
        printerPorts.setElementAt(port, i);
    }

    void setDriver(String driver) {
        int i = printerList.getSelectedIndex();
        printerDrivers.setElementAt(driver, i);
    }

    /**
     * Setting DEFAULT_MARK first clears it from every other printer. So with A marked as default,
     * marking B leaves A's comment empty.
     */
    void setComment(String comment) {
        int i = printerList.getSelectedIndex();

        if(DEFAULT_MARK.equals(comment)) {
            for(int j=0; j<printerComments.size(); j++) {
                String oldComment = (String)printerComments.elementAt(j);
                if(DEFAULT_MARK.equals(oldComment)) {
                    printerComments.setElementAt(EMPTY, j);
                }
            }            
        }

        printerComments.setElementAt(comment, i);
    }

    ////////////////////////////////////////////////////////////////////////
    //                                                                    //
    // Listener interface implementations                                 //
    //                                                                    //
    ////////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // The dialog gets this panel as its store and saves back through addOrRenamePrinter and
        // the set methods.
        if (source == addButton) {
            String title = messages.getString("SP_PRINTING_ADD");
            PrinterEditDialog printerDialog = new PrinterEditDialog(this, title, existingNames);
            printerDialog.setStore(this);
            printerDialog.setPrinterName(newPrinterLabel);
            printerDialog.setConnectionString(EMPTY);
            printerDialog.setDriver(EMPTY);
            printerDialog.show();
            // Block until the dialog is closed
            while (printerDialog.isShowing()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {}
            }
        } else if (source == modifyButton || source == printerList) {
            int i = printerList.getSelectedIndex();
            String newname =
                (String) printerNames.elementAt(i);
            String newdriver =
                (String) printerDrivers.elementAt(i);
            String newPort =
                (String) printerPorts.elementAt(i);
            String newComment =
                (String) printerComments.elementAt(i);
            String title = messages.getString("SP_PRINTING_CHANGE");
            PrinterEditDialog printerDialog = new PrinterEditDialog(this, title, existingNames);
            printerDialog.setPrinterName(newname);
            printerDialog.setConnectionString(newPort);
            printerDialog.setDriver(newdriver);
            printerDialog.setDefault(newComment);
            printerDialog.setStore(this);
            printerDialog.show();
            // Block until the dialog is closed
            while (printerDialog.isShowing()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {}
            }
        } else if (source == deleteButton) {
            // Removes the selected entry from all four vectors and the list. The selection then
            // moves to the item that took its place, or to the previous one when the last was
            // removed. Deleting index 2 of 3 selects 1, and deleting the only printer leaves i at
            // -1 and disables both buttons.
            int i = printerList.getSelectedIndex();
            printerList.deselect(i);
            if (i >= 0) {
                printerNames.removeElementAt(i);
                printerDrivers.removeElementAt(i);
                printerPorts.removeElementAt(i);
                printerComments.removeElementAt(i);
                printerList.remove(i);
            }
            if (i >= printerList.getItemCount())
                i--;
            printerList.select(i);
            modifyButton.setEnabled(i >= 0);
            deleteButton.setEnabled(i >= 0);
        }
    }

    /**
     * Enables Modify and Delete on SELECTED and disables them on DESELECTED, so they follow the
     * list selection.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == printerList) {
            modifyButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            deleteButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
        }
    }
    
    /**
     * Static accessor to the shared existingNames vector that is handed to PrinterEditDialog.
     */
    static Vector getExistingNames(PrinterSettingsPanel instance) {
        return instance.existingNames;
    }
}
