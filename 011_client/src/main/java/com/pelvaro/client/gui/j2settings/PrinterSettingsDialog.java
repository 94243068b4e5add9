/*
 * Edits one printer mapping in a modal dialog whose form sits inside a JOptionPane with OK, Cancel
 * and Help buttons. The constructor caches the driver names and builds the form from the given
 * settings, or from a shared blank default. The form's layout follows the settings' type: server
 * printers get a read-only URL and driver-update radios, while other types get a local port entry
 * or an LPR server and queue. Item events from the radios and the enable box switch which fields
 * can be used. Button presses arrive as option pane property changes, and OK only hides the dialog
 * once validateSettings passes. getResult and readSettings then expose the outcome and a new
 * PrinterSettings built from the fields.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.gui.HelpLauncher;
import com.pelvaro.client.util.WindowLocator;

public class PrinterSettingsDialog
   extends JDialog
   implements ItemListener, PropertyChangeListener
{
   /**
    * Both bundles are static and are filled by the first dialog built, so every later dialog
    * reuses them.
    */
   private static ResourceBundle printerSettingsA;
   private static ResourceBundle commonBundle;

   private JOptionPane optionPane;
   private String[] buttonLabels;

   /**
    * Set to 0 by OK and to 1 by Cancel or an Integer value; as an int field it reads 0 before any
    * button is pressed.
    */
   private int result;

   // Driver names offered in the driver box, kept across dialogs
   private static String[] printerNames;
   /**
    * Used whenever no settings are passed in, so all such dialogs share it; readSettings builds a
    * new object instead of changing it.
    */
   private static PrinterSettings defaultPrinter =
      new PrinterSettings("", "", "", false, true);
   /**
    * The type of these settings picks the form layout, the help page and the validation rules
    * throughout the class.
    */
   private PrinterSettings settings;
   private PrinterNameValidator nameValidator;

   private JTextField nameField;
   private JRadioButton localRadio;
   private JRadioButton networkRadio;
   private JTextField localPortField;
   private JTextField urlField;
   /**
    * Holds either the read-only URL field or the local/network group, depending on the type.
    */
   private LabeledComponent connectionPanel;
   private LabeledComponent serverPanel;
   private LabeledComponent queuePanel;
   private JTextField serverField;
   private JTextField queueField;
   private LabeledComponent driverPanel;
   private JComboBox driverBox;
   private JCheckBox enableCheck;
   private JCheckBox defaultCheck;
   /**
    * The three update radios are created only for server printers and stay null for other types,
    * as do the local and network inputs for server printers.
    */
   private JRadioButton postscriptRadio;
   private JRadioButton pcl4Radio;
   private JRadioButton noneRadio;

   /**
    * Remembers the default box while Enable is off, because disabling clears that box; see
    * setFieldsEnabled.
    */
   private boolean savedDefaultChecked = false;

   /**
    * Characters a printer name may not contain; the same list is shown to the user in the name
    * error message.
    */
   private static char[] invalidChars = "\\/;:*?<>|[]{}=".toCharArray();

   PrinterSettingsDialog(JComponent parent,
                         String title,
                         Vector drivers,
                         PrinterNameValidator validator)
   {
      this(parent, title, drivers, validator, null);
   }

   PrinterSettingsDialog(JComponent parent,
                         String title,
                         Vector drivers,
                         PrinterNameValidator validator,
                         PrinterSettings settings)
   {
      // The third argument makes the dialog modal, so showing it blocks the caller until it is
      // hidden.
      super(ClientStrings.getFrame(parent), title, true);

      if (settings == null)
         this.settings = defaultPrinter;
      else
         this.settings = settings;
      nameValidator = validator;

      // The bundles must be set before the button labels below read from them.
      if (printerSettingsA == null)
         printerSettingsA = Bundles.settings;
      if (commonBundle == null)
         commonBundle = Bundles.common;

      buttonLabels = new String[]
      {
         commonBundle.getString("OK"),
         commonBundle.getString("CANCEL"),
         commonBundle.getString("HELP")
      };

      // This must run before buildMainPanel, because the driver box copies the cached names.
      loadDriverNames(drivers);
      JPanel mainPanel = buildMainPanel();

      optionPane = new JOptionPane(mainPanel, JOptionPane.PLAIN_MESSAGE,
                                   JOptionPane.DEFAULT_OPTION, null,
                                   buttonLabels, buttonLabels[0]);
      optionPane.addPropertyChangeListener(this);
      setContentPane(optionPane);

      // Closing the window does nothing by itself; the close is handled by PrinterCloseListener
      // instead.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new PrinterCloseListener(this));

      // Packing first gives the dialog its final size, so the centering below uses real
      // dimensions.
      pack();

      WindowLocator.center(this, parent);
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      Object value = optionPane.getValue();
      // The reset lets the same button fire a change again later. The change caused by the reset
      // carries a value that normally matches no label, so it falls through every branch.
      optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

      if (value.equals(buttonLabels[0]))
      {
         result = 0;
         // The original name is passed so an unchanged name passes without asking the validator.
         // On failure an error is shown and the dialog stays open.
         if (validateSettings(settings.getName()))
            setVisible(false);
      }
      else if (value.equals(buttonLabels[1]) || value instanceof Integer)
      {
         result = 1;
         setVisible(false);
      }
      else if (value.equals(buttonLabels[2]))
      {
         // Type 2 is a server (Java) printer
         HelpLauncher.showHelp
            (settings.getType() == 2 ?
            "J2Autodetprinter.html" : "J2Manualprinter.html");
      }
   }


   int getResult()
   {
      return result;
   }


   private void loadDriverNames(Vector drivers)
   {
      // The static cache is replaced only when the count changes, so a vector with the same number
      // of entries keeps the earlier names.
      if (printerNames == null ||
          printerNames.length != drivers.size())
      {
         printerNames = new String[drivers.size()];
         drivers.copyInto(printerNames);
      }
   }


   private JPanel buildMainPanel()
   {
      // Widely used constraints
      GridBagLayout layout = new GridBagLayout();
      JPanel panel = new JPanel(layout);
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(8, 8, 0, 8);
      constraints.weighty = 1.0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.weightx = 1.0;

      //
      // Name edit field and label
      //
      String name;
      // A printer without a name, such as the blank default, starts with a placeholder name from
      // the bundle.
      if (ClientStrings.isEmpty(settings.getName()))
         name = printerSettingsA.getString("SP_PRINTING_NEW_PRINTER");
      else
         name = settings.getName();
      nameField = new JTextField(name);
      LabeledComponent labeledName =
         new LabeledComponent
         (nameField,
          MessageDialogs.getFormattedString(printerSettingsA,
                                            "SP_PRINTING_NAME"));
      MessageDialogs.setComponentMnemonic(labeledName, "SP_PRINTING_NAME.m");
      panel.add(labeledName, constraints);


      //
      // Connection group
      //
      String uncLabel = printerSettingsA.getString("SP_PRINTING_CONNECTION");

      // Server printers show their connection in a read-only field; every other type gets the
      // editable local/network group.
      if (settings.getType() == 2)
      {
         urlField = new JTextField(settings.getConnection());
         urlField.setEditable(false);
         connectionPanel = new LabeledComponent(urlField, uncLabel);
      }
      else
      {
         JPanel uncPanel = buildConnectionPanel();
         uncPanel.setBorder(BorderFactory.createEtchedBorder());
         connectionPanel = new LabeledComponent(uncPanel, uncLabel);
      }
      panel.add(connectionPanel, constraints);

      //
      // Driver selector
      //
      driverBox = createDriverBox();
      // Because the box is editable, a driver that is not in the list can be typed, and
      // setSelectedItem still shows the settings' driver when it is unlisted.
      driverBox.setEditable(true);
      driverBox.setSelectedItem(settings.getDriver());

      String driverLabel =
         MessageDialogs.getFormattedString(printerSettingsA,
                                           "SP_PRINTING_DRIVER");
      driverPanel = new LabeledComponent(driverBox, driverLabel);
      MessageDialogs.setComponentMnemonic(driverPanel, "SP_PRINTING_DRIVER.m");
      panel.add(driverPanel, constraints);

      // Driver update options for server printers
      if (settings.getType() == 2)
         panel.add(buildDriverPanel(), constraints);

      // The check boxes below keep their natural size at the left instead of stretching across the
      // panel.
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;

      //
      // Default printer check box
      //
      defaultCheck =
         new JCheckBox(MessageDialogs.getFormattedString
                       (printerSettingsA, "SP_PRINTING_DEFAULT"));
      MessageDialogs.setButtonMnemonic(defaultCheck, "SP_PRINTING_DEFAULT.m");
      defaultCheck.setSelected(settings.isDefaultPrinter());
      panel.add(defaultCheck, constraints);

      // Enable check box
      enableCheck =
         new JCheckBox(MessageDialogs.getFormattedString
                       (printerSettingsA, "SP_PRINTING_ENABLE"));
      MessageDialogs.setButtonMnemonic(enableCheck, "SP_PRINTING_ENABLE.m");
      enableCheck.setSelected(settings.isEnabled());
      enableCheck.addItemListener(this);
      // The layout copies constraints on each add, so this bottom gap applies only to the enable
      // box.
      constraints.insets.bottom = 8;
      panel.add(enableCheck, constraints);

      // This must come after every component exists, because it touches the default box, the
      // driver box and the connection panel. It also stores the default box state, so checking
      // Enable again restores it.
      if (!settings.isEnabled())
         setFieldsEnabled(false);

      return panel;
   }


   private JPanel buildConnectionPanel()
   {
      localPortField = new JTextField(12);
      serverField = new JTextField(12);
      queueField = new JTextField(12);
      localRadio = new JRadioButton
         (MessageDialogs.getFormattedString(printerSettingsA,
                                            "SP_PRINTING_LOCAL"));
      networkRadio = new JRadioButton
         (MessageDialogs.getFormattedString(printerSettingsA,
                                            "SP_PRINTING_NETWORK"));
      MessageDialogs.setButtonMnemonic(localRadio, "SP_PRINTING_LOCAL.m");
      MessageDialogs.setButtonMnemonic(networkRadio, "SP_PRINTING_NETWORK.m");

      // Listen to these radios, and enable/disable accordingly
      localRadio.addItemListener(this);
      networkRadio.addItemListener(this);

      ButtonGroup radioGroup = new ButtonGroup();
      radioGroup.add(localRadio);
      radioGroup.add(networkRadio);

      String serverLabel = MessageDialogs.getFormattedString(printerSettingsA,
                                                             "SP_PRINTING_SERVER");
      String queueLabel = MessageDialogs.getFormattedString(printerSettingsA,
                                                            "SP_PRINTING_QUEUE");
      serverPanel = new LabeledComponent(serverField, serverLabel);
      queuePanel = new LabeledComponent(queueField, queueLabel);

      MessageDialogs.setComponentMnemonic(serverPanel, "SP_PRINTING_SERVER.m");
      MessageDialogs.setComponentMnemonic(queuePanel, "SP_PRINTING_QUEUE.m");

      // Constraints for the radios and for the fields below them
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints fanRight = new GridBagConstraints();
      fanRight.gridwidth = GridBagConstraints.REMAINDER;
      fanRight.weightx = 1.0;
      fanRight.anchor = GridBagConstraints.WEST;
      fanRight.fill = GridBagConstraints.VERTICAL;
      fanRight.insets = new Insets(8, 8, 0, 8);
      // Cloning copies the insets too, so the edits to bottom leave fanRight unchanged.
      GridBagConstraints bottom = (GridBagConstraints)fanRight.clone();
      bottom.insets.top = 0;
      bottom.insets.bottom = 8;
      bottom.anchor = GridBagConstraints.CENTER;
      bottom.fill = GridBagConstraints.BOTH;

      // Server and queue share one row below the network radio
      JPanel connectionPanel = new JPanel(layout);
      connectionPanel.add(localRadio, fanRight);
      connectionPanel.add(localPortField, bottom);
      connectionPanel.add(networkRadio, fanRight);
      // With a width of one cell, server and queue sit side by side instead of each taking a full
      // row.
      bottom.gridwidth = 1;
      connectionPanel.add(serverPanel, bottom);
      connectionPanel.add(queuePanel, bottom);

      // The item listeners are already attached, so the selections below also run
      // itemStateChanged.
      if (settings != null)
      {
         // Type 0 is a local port, type 1 an LPR server and queue
         switch (settings.getType())
         {
            case 0 :
               localPortField.setText(settings.getLocalPort());
               localRadio.setSelected(true);
               selectLocal();
               break;
            case 1 :
               serverField.setText(settings.getServer());
               queueField.setText(settings.getQueue());
               // selectNetwork selects the network radio itself, so no separate setSelected call
               // is needed here.
               selectNetwork();
               break;
         }
      }
      else
         selectLocal();

      return connectionPanel;
   }


   private JPanel buildDriverPanel()
   {
      JPanel panel = new JPanel(new BorderLayout());

      postscriptRadio = new JRadioButton
         (MessageDialogs.getFormattedString(printerSettingsA,
                                            "SP_PRINTING_POSTSCRIPT"));
      pcl4Radio = new JRadioButton
         (MessageDialogs.getFormattedString(printerSettingsA,
                                            "SP_PRINTING_PCL4"));
      noneRadio = new JRadioButton
         (MessageDialogs.getFormattedString(printerSettingsA,
                                            "SP_PRINTING_NONE"));
      MessageDialogs.setButtonMnemonic(postscriptRadio,
                                       "SP_PRINTING_POSTSCRIPT.m");
      MessageDialogs.setButtonMnemonic(pcl4Radio, "SP_PRINTING_PCL4.m");
      MessageDialogs.setButtonMnemonic(noneRadio, "SP_PRINTING_NONE.m");

      panel.add(postscriptRadio, BorderLayout.NORTH);
      panel.add(pcl4Radio, BorderLayout.CENTER);
      panel.add(noneRadio, BorderLayout.SOUTH);

      // Unavailable PostScript stays disabled; setFieldsEnabled applies the same rule again when
      // the printer is re-enabled.
      if (!settings.isPostscriptAvailable())
         postscriptRadio.setEnabled(false);

      panel.setBorder
         (BorderFactory.createTitledBorder
          (BorderFactory.createEtchedBorder(),
           printerSettingsA.getString("SP_PRINTING_UPD_DRIVER")));

      ButtonGroup group = new ButtonGroup();
      group.add(postscriptRadio);
      group.add(pcl4Radio);
      group.add(noneRadio);

      // 0 = no update, 1 = PostScript, 2 = PCL4
      switch (settings.getDriverUpdate())
      {
         // A value outside 0 to 2 leaves all three radios unselected.
         case 0:
            noneRadio.setSelected(true);
            break;
         case 1:
            postscriptRadio.setSelected(true);
            break;
         case 2:
            pcl4Radio.setSelected(true);
            break;
      }

      return panel;
   }


   // Local port entry enabling
   private void setLocalPortEnabled(boolean state)
   {
      localPortField.setEnabled(state);
      // The field is both greyed and made read-only, so a disabled port cannot be typed into.
      localPortField.setEditable(state);
   }


   // Network type entry enabling
   private void setNetworkEnabled(boolean state)
   {
      // Labels for decorating text
      serverPanel.setEnabled(state);
      // LabeledComponent.setEnabled also reaches the server and queue fields, so they are greyed
      // as well as made read-only below.
      queuePanel.setEnabled(state);

      // Text fields
      serverField.setEditable(state);
      queueField.setEditable(state);
   }


   /**
    * selectLocal and selectNetwork are mirror images that keep the radio and both input groups in
    * step.
    */
   private void selectLocal()
   {
      localRadio.setSelected(true);
      setLocalPortEnabled(true);
      setNetworkEnabled(false);
   }


   private void selectNetwork()
   {
      networkRadio.setSelected(true);
      setLocalPortEnabled(false);
      setNetworkEnabled(true);
   }


   // Driver box filled with the known driver names
   private JComboBox createDriverBox()
   {
      // The blank entry sits at index 0, so the listed drivers start at index 1; printerNames must
      // already be loaded.
      JComboBox box = new JComboBox();
      // Blank line indicates none selected
      box.addItem("");
      for (int loop = 0; loop < printerNames.length; loop++)
         box.addItem(printerNames[loop]);
      return box;
   }


   protected boolean validateSettings(String originalName)
   {
      // The name is checked first, even for a disabled printer.
      String newName = nameField.getText();
      if (!isValidPrinterName(originalName, newName))
      {
         showError
            (MessageFormat.format(printerSettingsA.getString
              ("ERROR_PRINTER_NAME"), new Object[] {new String(invalidChars)}));
         return false;
      }

      // A disabled printer skips the connection and driver checks; for example, a blank port
      // passes when Enable is unchecked.
      if (!enableCheck.isSelected())
         return true;

      int type = settings.getType();

      if (type != 2)
      {
         if (localRadio.isSelected())
         {
            if (ClientStrings.isEmpty(localPortField.getText()))
            {
               showError
                  (printerSettingsA.getString("ERROR_PRINTER_LOCAL_PORT"));
               return false;
            }
         }
         else
         {
            String server = serverField.getText();
            String queue = queueField.getText();
            if (ClientStrings.isEmpty(server) ||
               ClientStrings.isEmpty(queue))
            {
               showError
                  (printerSettingsA.getString("ERROR_PRINTER_NETWORK"));
               return false;
            }
         }
      }

      // A blank driver fails for every non-server type. For a server printer it fails only when no
      // driver update is chosen, so a server printer with PCL4 selected may leave the driver
      // blank.
      if (ClientStrings.isEmpty((String)driverBox.getSelectedItem()) &&
          (type != 2 || noneRadio.isSelected()))
      {
         showError
            (printerSettingsA.getString("ERROR_PRINTER_DRIVER"));
         return false;
      }

      return true;
   }


   private void showError(String text)
   {
      // The warning is shown modally over this dialog.
      JOptionPane.showMessageDialog(this, text,
                                    commonBundle.getString("ERROR"),
                                    JOptionPane.WARNING_MESSAGE);
   }


   public void itemStateChanged(ItemEvent e)
   {
      Object source = e.getSource();
      // Radios act only on selection, since in a button group one radio's deselection comes with
      // the other's selection; the enable box reacts both ways.
      boolean selected = e.getStateChange() == ItemEvent.SELECTED;
      if (selected)
      {
         if (source == localRadio)
            selectLocal();
         else if (source == networkRadio)
            selectNetwork();
         else if (source == enableCheck)
            setFieldsEnabled(true);
      }
      else if (source == enableCheck)
         setFieldsEnabled(false);
   }


   private void setFieldsEnabled(boolean enable)
   {
      if (settings.getType() == 2)
      {
         // When enabling, PostScript comes back only if the settings report it as available.
         postscriptRadio.setEnabled(enable ? settings.isPostscriptAvailable() : false);
         connectionPanel.setEnabled(enable);
         urlField.setEnabled(enable);
         pcl4Radio.setEnabled(enable);
         noneRadio.setEnabled(enable);
      }
      else
      {
         connectionPanel.setEnabled(enable);
         localRadio.setEnabled(enable);
         networkRadio.setEnabled(enable);

         // Only the input under the chosen radio comes back; for example, with Network selected
         // the port stays off while server and queue return.
         boolean pseudoEnabled = enable && localRadio.isSelected();
         setLocalPortEnabled(pseudoEnabled);

         pseudoEnabled = enable && networkRadio.isSelected();
         setNetworkEnabled(pseudoEnabled);
      }

      // Disabling stores the default box before clearing it, and enabling restores it, so
      // unchecking and rechecking Enable keeps the user's default choice.
      if (enable)
         defaultCheck.setSelected(savedDefaultChecked);
      else
         savedDefaultChecked = defaultCheck.isSelected();
      driverPanel.setEnabled(enable);
      // A disabled driver box also becomes non-editable, so typed text cannot change it.
      driverBox.setEditable(enable);
      defaultCheck.setEnabled(enable);
      defaultCheck.setSelected(enable ? savedDefaultChecked : false);
   }


   PrinterSettings readSettings()
   {
      // Read all fields to build a PrinterSettings instance
      String printerName = nameField.getText();
      String printerConstructorData;
      String unc;

      // The connection string is a scheme prefix plus data; for example, server hostA and queue q1
      // give lpr#hostA:q1.
      if (settings.getType() == 2)
      {
         unc = "javaprinter#";
         printerConstructorData = urlField.getText();
      }
      else
      {
         if (localRadio.isSelected())
         {
            unc = "file#";
            printerConstructorData = localPortField.getText();
         }
         else
         {
            unc = "lpr#";
            printerConstructorData =
               serverField.getText() + ":" + queueField.getText();
         }
      }

      // The driver may be the blank entry or text typed into the editable box.
      String driver = (String)driverBox.getSelectedItem();
      boolean isDefaultPrinter = defaultCheck.isSelected();
      boolean isEnabled = enableCheck.isSelected();

      PrinterSettings returned =
         new PrinterSettings(printerName, (unc + printerConstructorData),
                             driver, isDefaultPrinter, isEnabled);
      // The type is read from the new object. When it is 2, server info and PostScript
      // availability are copied from the edited settings, and the update radios map to 1, 2 or 0.
      if (returned.getType() == 2)
      {
         returned.setServerInfo(settings.getServerInfo());
         returned.setPostscriptAvailable(settings.isPostscriptAvailable());
         if (postscriptRadio.isSelected())
            returned.setDriverUpdate(1);
         else if (pcl4Radio.isSelected())
            returned.setDriverUpdate(2);
         else
            returned.setDriverUpdate(0);
      }

      return returned;
   }


   boolean isValidPrinterName(String originalName, String name)
   {
      // Empty names fail first, then any name containing one of the forbidden characters, such as
      // a/b.
      if (ClientStrings.isEmpty(name))
         return false;
      for (int loop = 0; loop < invalidChars.length; loop++)
         if (name.indexOf(invalidChars[loop]) >= 0)
            return false;
      // The unchanged original name is always accepted
      if (name.equalsIgnoreCase(originalName))
         return true;
      // Only a changed name reaches the validator; renaming Office to office is accepted, while a
      // null original never matches, so the validator is asked.
      return nameValidator.isNameAvailable(name);
   }

   // Internal access to grab its OptionPane
   static JOptionPane getOptionPane(PrinterSettingsDialog internal)
   {
      return internal.optionPane;
   }
}
