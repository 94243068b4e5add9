package com.pelvaro.client.Ui.settings;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.Resources;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileStore;
import com.pelvaro.client.widgets.PaddedLabel;

/**
   PrinterSettingsPanel is a GUI for adding, removing and modifying printer settings.
   @see PrinterAddModDialog
*/

public class PrinterSettingsPanel extends Panel implements ClientConstants, ActionListener, ItemListener
{
    /** value of Printer.Comment that indicates the default printer */
    private static final String DEFAULT_MARKER = "WFCDefault";
    /** value of Printer.Comment that indicates a non-default printer */
    private static final String EMPTY = "";

    /** label of printer created by Add . . . command */
    private final String newPrinterLabel;
    /** names printer configuration sections */
    private Vector printerNames = new Vector();
    /** Driver for corresponding printerName */
    private Vector printerDrivers = new Vector();
    /** Port for corresponding printerName */
    private Vector printerPorts = new Vector();
    /** printerComments value for corresponding printerName */
    private Vector printerComments = new Vector();
    /** Copy of printerNames taken before reordering */
    private transient Vector savedNames; // these aren't saved to disk
    /** Drivers corresponding to savedNames */
    private transient Vector savedDrivers; // these aren't saved to disk
    /** Ports corresponding to savedNames */
    private transient Vector savedPorts; // these aren't saved to disk
    /** Comments corresponding to savedNames */
    private transient Vector savedComments; // these aren't saved to disk

    /** Maps each printer name to its index in printerNames */
    private Hashtable printerIndexes = new Hashtable();
    /** Passed to the add and modify dialogs */
    private Vector pendingPrinters = new Vector();
    /** Reference to client profile to access configuration settings */
    private IcaProfile profile;
    /** List of configured printers */
    private List printerList;
    /** Reference to the Add button in the button list */
    private Button addButton;
    /** Reference to the Delete button in the button list */
    private Button deleteButton;
    /** Reference to the Modify button in the button list */
    private Button modifyButton;
    /**
     * Created in buildUi; the panel lays out its children with it.
     */
    private GridBagLayout layout;
    private ResourceBundle messages;
    /**
     * Started in the constructor after loadPrinters and before buildUi; PrinterDriverLoader
     * receives this panel.
     */
    Thread refreshThread;
    /**
     * isValidName rejects any new name containing one of these characters.
     */
    static final String INVALID_CHARS = "/\\;:*?<>|[]{}="; // Characters not allowed in printer names.
    private static char[] invalidCharArray = INVALID_CHARS.toCharArray();

    /**
       Constructs the UI panel based on the current values in the given profile.
       @param p reference to profile to modify.
    */
    public PrinterSettingsPanel(IcaProfile p)
    {
        profile = p;
        if (messages == null)
        {
            messages = Resources.messages;
        }

        newPrinterLabel = messages.getString("SP_PRINTING_NEW_PRINTER");
        loadPrinters(p);
        startRefreshThread();
        buildUi();
    }

    /**
     * Returns a new Vector of the strings in locale collation order; original is not changed.
     * Every element must be a String.
     */
    private Vector sortedCopy(Vector original)
    {
        // Use collator to compare strings
        Collator collator = Collator.getInstance(Resources.getLocale());

        // given the size hint, adding elements should not cause the Vector to resize itself
        Vector copy = new Vector(original.size());

        // convert Vector to array since arrays are easier to work with
        String[] temp = new String[original.size()];
        original.copyInto(temp);

        // exchange sort
        for(int i = 0; i < temp.length; i++)
        {
            for(int j = i + 1; j < temp.length; j++)
            {
                // After the inner loop temp[i] holds the smallest remaining string, so it can be
                // appended at once; e.g. "b","a","c" gives "a","b","c".
                if(collator.compare(temp[j], temp[i]) < 0)
                {
                    String swap = temp[i];
                    temp[i] = temp[j];
                    temp[j] = swap;
                }
            }
            copy.addElement(temp[i]);
        }

        return copy;
    }

    private void buildUi()
    {
        layout = new GridBagLayout();
        setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();

        printerList = new List();
        // Needs printerList created and printerNames already loaded.
        refreshList((String)null); // add the list entries

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(5, 0, 5, 0);
        // Cloned before weightx is set, so the label keeps weight 0 and sits left-aligned.
        GridBagConstraints labelConstraints = (GridBagConstraints)constraints.clone();
        labelConstraints.anchor = GridBagConstraints.WEST;

        constraints.weightx = 1;

        // Cloned before weighty and fill are set, so buttons neither stretch nor take spare
        // height.
        GridBagConstraints buttonConstraints = (GridBagConstraints)constraints.clone();

        // the list takes the remaining space
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;
        printerList.addItemListener(this);
        printerList.addActionListener(this);
        String listLabel = messages.getString("SP_PRINTING_PRINTERS");
        add(new PaddedLabel(listLabel, 0, 0, 0), labelConstraints);
        add(printerList, constraints);

        // buttons share one row below the list
        buttonConstraints.anchor = GridBagConstraints.NORTH;
        buttonConstraints.gridwidth = 1;
        buttonConstraints.fill = GridBagConstraints.NONE;
        buttonConstraints.weighty = 0;

        addButton = new Button(messages.getString("SP_PRINTING_ADD_NEW"));
        addButton.addActionListener(this);
        add(addButton, buttonConstraints);

        deleteButton = new Button(messages.getString("SP_PRINTING_DELETE"));
        deleteButton.addActionListener(this);
        add(deleteButton, buttonConstraints);
        deleteButton.setEnabled(false);

        // last button ends the row
        buttonConstraints.gridwidth = GridBagConstraints.REMAINDER;
        modifyButton = new Button(messages.getString("SP_PRINTING_MODIFY"));
        modifyButton.addActionListener(this);
        add(modifyButton, buttonConstraints);
        modifyButton.setEnabled(false);
    }

    /**
     * moveEntry overwrites the live vectors, so it must read old positions from these copies.
     */
    private void snapshotVectors()
    {
        // get local copies of the vectors
        savedNames = (Vector)printerNames.clone();
        savedPorts = (Vector)printerPorts.clone();
        savedComments = (Vector)printerComments.clone();
        savedDrivers = (Vector)printerDrivers.clone();
    }

    /**
     * Puts all four parallel vectors into cloneNames order. printerIndexes must map every name to
     * its position before the reorder, as refreshList rebuilds it; names sharing one key in
     * printerIndexes would share one old position.
     */
    private void reorderPrinters(Vector cloneNames)
    {
        // names in savedNames correspond to the vectors names, ports, and comments
        // clone the arrays to keep the original data stable
        snapshotVectors();

        // move entries from oldIndex to newIndex
        for(int newIndex = 0; newIndex < cloneNames.size(); newIndex++)
        {
            String name = (String)cloneNames.elementAt(newIndex);
            int oldIndex = ((Integer)printerIndexes.get(name)).intValue();

            if(oldIndex != newIndex)
            {
                moveEntry(newIndex, oldIndex);
            }
        }

        // clean up
        savedNames = savedPorts = savedComments = savedDrivers = null;
    }

    /**
     * Copies the entry at oldIndex in the snapshot to newIndex in each of the four vectors,
     * keeping them aligned.
     */
    private void moveEntry(int newIndex, int oldIndex)
    {
        Object name = savedNames.elementAt(oldIndex);
        printerNames.setElementAt(name, newIndex);

        Object port = savedPorts.elementAt(oldIndex);
        printerPorts.setElementAt(port, newIndex);

        Object driver = savedDrivers.elementAt(oldIndex);
        printerDrivers.setElementAt(driver, newIndex);

        Object comment = savedComments.elementAt(oldIndex);
        printerComments.setElementAt(comment, newIndex);
    }

    /**
     * Fills the four parallel vectors from the user LocalClientPrinters keys; position i in each
     * refers to the same printer.
     */
    private void loadPrinters(IcaProfile p)
    {
        String[] names = ((IcaProfileStore)p).getKeyNames("user", "LocalClientPrinters");

        if (names != null)
        {
            int sz = names.length;
            printerNames.ensureCapacity(sz);
            printerDrivers.ensureCapacity(sz);
            printerPorts.ensureCapacity(sz);
            printerComments.ensureCapacity(sz);
            int idx = 0;

            for (int i = 0; i < sz; i++)
            {
                String name = names[i];
                String driver = ((IcaProfileStore)p).getValue("user", name, "Driver", null);
                String port = ((IcaProfileStore)p).getValue("user", name, "Port", null);
                String comment = ((IcaProfileStore)p).getValue("user", name, "Comment", null);

                // Printers without a port are skipped
                if ((port != null) && (port.length() != 0))
                {
                    // Don't display the new javaprinter lpt mapped ports as a printer
                    int hashIndex = port.indexOf('#');
                    // A port like "javaprinter#1" is skipped, while "LPT1:" is kept; the prefix
                    // check ignores case.
                    if ((hashIndex == -1) || !port.substring(0, hashIndex).equalsIgnoreCase("javaprinter"))
                    {
                        printerNames.addElement(name);
                        // idx counts only kept printers, so it matches each printer's position in
                        // the vectors.
                        printerIndexes.put(name, new Integer(idx++));
                        printerDrivers.addElement(driver);
                        printerPorts.addElement(port);
                        printerComments.addElement(comment);
                    }
                }
            }
        }
    }

    private void startRefreshThread()
    {
        refreshThread = new PrinterDriverLoader(this);
        refreshThread.start();
    }

    public void addKeyListener(KeyListener kl)
    {
        printerList.addKeyListener(kl);
        addButton.addKeyListener(kl);
        deleteButton.addKeyListener(kl);
        modifyButton.addKeyListener(kl);
    }

    String defaultName()
    {
        return null;
    }

    /**
     * Removes every section the profile lists before writing, so deleted or renamed printers leave
     * nothing behind; current entries are then written with Fields "0", and Options and
     * Description are not rewritten.
     */
    void savePrinters()
    {
        String[] printerMapStrings = ((IcaProfileStore)profile).getKeyNames("user", "LocalClientPrinters");
        int i;

        // clear old values
        if (printerMapStrings != null)
        {
            for (i = 0; i < printerMapStrings.length; i++)
            {
                String sectionToRemove = printerMapStrings[i];
                profile.removeValue("user", "LocalClientPrinters", sectionToRemove, true);
                profile.removeValue("user", sectionToRemove, "Driver", true);
                profile.removeValue("user", sectionToRemove, "Port", true);
                profile.removeValue("user", sectionToRemove, "Comment", true);
                profile.removeValue("user", sectionToRemove, "Fields", true);
                profile.removeValue("user", sectionToRemove, "Options", true);
                profile.removeValue("user", sectionToRemove, "Description", true);
            }
        }

        // save the printer configurations
        for (i = 0; i < printerNames.size(); i++)
        {
            String printerName = (String)printerNames.elementAt(i);
            String printerDriver = (String)printerDrivers.elementAt(i);
            String printerPort = (String)printerPorts.elementAt(i);
            String printerComment = (String)printerComments.elementAt(i);
            profile.setValue("user", "LocalClientPrinters", printerName, "", true);
            profile.setValue("user", printerName, "Driver", printerDriver, true);
            profile.setValue("user", printerName, "Port", printerPort, true);
            profile.setValue("user", printerName, "Comment", printerComment, true);
            profile.setValue("user", printerName, "Fields", "0", true);
        }
    }

    /**
     * Rejects names with an invalid character, accepts a name equal to oldName ignoring case, and
     * otherwise rejects a match, ignoring case, with any printer name. The default printer is
     * compared by its name, without the suffix its list item carries.
     */
    boolean isValidName(String oldName, String newName)
    {
        // check for invalid characters first
        for (int i = 0; i < invalidCharArray.length; i++)
        {
            if (newName.indexOf(invalidCharArray[i]) >= 0)
            {
                return false;
            }
        }
        if (newName.equalsIgnoreCase(oldName))
        {
            return true;
        }

        String[] names = new String[printerNames.size()];
        printerNames.copyInto(names);

        for (int i = 0; i < names.length; i++)
        {
            if (newName.equalsIgnoreCase(names[i]))
            {
                return false;
            }
        }

        return true;
    }

    /**
       Updates Printers list and GUI, sorting the entries and adding default notation.
       @param name used to set the selection.
    */
    public void refreshList(String name)
    {
        // rebuild list of indexes
        printerIndexes.clear();

        // Positions must be current before reorderPrinters looks them up.
        for (int i = 0; i < printerNames.size(); i++)
        {
            printerIndexes.put(printerNames.elementAt(i), new Integer(i));
        }

        printerList.removeAll();
        // sort the entries
        Vector temp = sortedCopy(printerNames);
        reorderPrinters(temp);
        Enumeration e;

        for (e = printerNames.elements(); e.hasMoreElements();)
        {
            printerList.add((String)e.nextElement());
        }

        // add default indication
        for (int i = 0; i < printerList.getItemCount(); i++)
        {
            // Only the first printer with DEFAULT_MARKER gets the suffix; setComment keeps at most
            // one.
            if (DEFAULT_MARKER.equals(printerComments.elementAt(i)))
            {
                String item = (String)printerNames.elementAt(i);
                item += messages.getString("SP_PRINTING_IS_DEFAULT");
                printerList.replaceItem(item, i);
                break;
            }
        }

        // reset the listbox's selection
        if (!ClientInfo.isNullOrEmpty(name))
        {
            // indexOf gives -1 when name is absent.
            printerList.select(printerNames.indexOf(name));
        }
    }

    /**
     * An existing originalPrinter is renamed at the selected row, so the selection must be that
     * printer. A new one is appended with empty driver, port and comment, then refreshList sorts
     * it into place and selects it.
     */
    void updatePrinter(String originalPrinter, String alteredPrinter)
    {
        if (printerNames.contains(originalPrinter))
        {
            int index = printerList.getSelectedIndex();
            printerNames.setElementAt(alteredPrinter, index);
            printerList.replaceItem(alteredPrinter, index);
            printerList.select(index);
        }
        else
        {
            printerNames.addElement(alteredPrinter);
            printerDrivers.addElement("");
            printerPorts.addElement("");
            printerComments.addElement("");
            refreshList(alteredPrinter);
        }

        // keep buttons up to date for modification dialog
        modifyButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    void setPort(String port)
    {
        // setPort, setDriver and setComment all act on the selected row.
        int index = printerList.getSelectedIndex();
        printerPorts.setElementAt(port, index);
    }

    void setDriver(String driver)
    {
        int index = printerList.getSelectedIndex();
        printerDrivers.setElementAt(driver, index);
    }

    void setComment(String comment)
    {
        int index = printerList.getSelectedIndex();

        // Only one printer may carry DEFAULT_MARKER, so it is cleared from all others first.
        if (DEFAULT_MARKER.equals(comment))
        {
            // remove default from other printer
            for (int i = 0; i < printerComments.size(); i++)
            {
                if (DEFAULT_MARKER.equals((String)printerComments.elementAt(i)))
                {
                    printerComments.setElementAt(EMPTY, i);
                }
            }
        }

        printerComments.setElementAt(comment, index);
    }

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        if (src == addButton)
        {
            String title = messages.getString("SP_PRINTING_ADD");
            PrinterAddModDialog dlg = new PrinterAddModDialog(this, title, pendingPrinters);
            dlg.setCallback(this);
            dlg.setPrinterName(newPrinterLabel);
            dlg.setConnection(EMPTY);
            dlg.setDriver(EMPTY);
            dlg.show();

            // Waits until the dialog closes, checking once a second; interruptions are ignored.
            while (dlg.isShowing())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie)
                {}
            }
        }
        else if (src == modifyButton || src == printerList)
        {
            // Also reached by double-clicking a list entry, which fires an action event.
            int index = printerList.getSelectedIndex();
            String title = messages.getString("SP_PRINTING_CHANGE");
            PrinterAddModDialog dlg = new PrinterAddModDialog(this, title, pendingPrinters);
            dlg.setPrinterName((String)printerNames.elementAt(index));
            dlg.setConnection((String)printerPorts.elementAt(index));
            dlg.setDriver((String)printerDrivers.elementAt(index));
            dlg.setDefaultFlag((String)printerComments.elementAt(index));
            dlg.setCallback(this);
            dlg.show();

            while (dlg.isShowing())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {}
            }
        }
        else if (src == deleteButton)
        {
            int index = printerList.getSelectedIndex();
            printerList.deselect(index);

            // getSelectedIndex gives -1 when nothing is selected, so nothing is removed.
            if (index >= 0)
            {
                printerNames.removeElementAt(index);
                printerDrivers.removeElementAt(index);
                printerPorts.removeElementAt(index);
                printerComments.removeElementAt(index);
                printerList.remove(index);
            }

            // After removing the last row the new last row is selected; on an empty list index
            // becomes -1 and both buttons are disabled.
            if (index >= printerList.getItemCount())
            {
                index--;
            }

            printerList.select(index);
            modifyButton.setEnabled(index >= 0);
            deleteButton.setEnabled(index >= 0);
        }
    }

    public void itemStateChanged(ItemEvent e)
    {
        // enable the buttons only while a printer is selected
        if (e.getSource() == printerList)
        {
            // Buttons are enabled only while a list item is selected.
            modifyButton.setEnabled(e.getStateChange() == e.SELECTED);
            deleteButton.setEnabled(e.getStateChange() == e.SELECTED);
        }
    }

    /**
     * Gives the dialogs access to the shared pending list.
     */
    static Vector getPendingPrinters(PrinterSettingsPanel printer)
    {
        return printer.pendingPrinters;
    }
}
