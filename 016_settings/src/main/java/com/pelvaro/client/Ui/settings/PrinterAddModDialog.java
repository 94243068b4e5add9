/*
 * Edits one printer mapping in a dialog. A mapping has a name, a connection that is either a local
 * port or a server and queue, a driver picked from a list or typed in, and a default flag. The
 * caller fills the dialog through its package-level setters and must set the callback before OK is
 * pressed. Radio groups enable only the fields of the chosen option. Item, text and focus events
 * keep the driver list and the typed driver field in step. On OK the fields are checked in order,
 * and if all pass they are written back to the callback, with the connection in the same string
 * form that setConnection reads.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientInfo;
import com.pelvaro.client.Ui.settings.widgets.ButtonDialog;
import com.pelvaro.client.Ui.settings.widgets.InsetPanel;
import com.pelvaro.client.Ui.settings.widgets.LabeledField;
import com.pelvaro.client.Ui.settings.widgets.ListChoice;
import com.pelvaro.client.Ui.settings.widgets.ListChoiceFactory;
import com.pelvaro.client.widgets.BaseDialog;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Vector;

public class PrinterAddModDialog extends ButtonDialog
   implements ItemListener, TextListener, FocusListener
{
   /**
    * Marker for a default printer: compared case-insensitively when read, and written exactly like
    * this when saved.
    */
   private static final String DEFAULT_FLAG = "WFCDefault";
   private static final String EMPTY_STRING = "";
   private static final int FIELD_WIDTH = 20;
   /**
    * Static, so the driver names are shared by every dialog of this class.
    */
   private static String driverNames[];
   private static final int MARGIN = 5;
   private TextField printerNameField;
   private CheckboxGroup connectionGroup;
   private Checkbox localCheck;
   private Checkbox networkCheck;
   private TextField localPortField;
   private TextField serverField;
   private TextField queueField;
   private CheckboxGroup driverGroup;
   private Checkbox selectDriverCheck;
   private Checkbox customDriverCheck;
   private ListChoice driverChoice;
   private TextField customDriverField;
   private Checkbox defaultDriverCheck;
   /**
    * Receives every change on OK; it must be set before onOk runs.
    */
   PrinterSettingsPanel callback;
   /**
    * The name the printer had when the dialog was filled. It is passed to the callback for both
    * validation and rename.
    */
   String originalName;

   /**
    * The panels must exist before attachKeyListener runs, because it reaches into their fields.
    */
   PrinterAddModDialog(Component parent, String title, Vector driverList)
   {
      super(parent);
      setTitle(title);
      loadDriverNames(driverList);
      layoutPanels();
      attachKeyListener(this);
      addKeyListener(this);
      pack();
      setResizable(false);
      centerOnParent(parent);
   }

   private void loadDriverNames(Vector driverList)
   {
      // Refills the shared cache only when it is empty or its size differs from the list. A list
      // of the same size as the cache keeps the cached names.
      if(driverNames == null || driverNames.length != driverList.size())
      {
         driverNames = new String[driverList.size()];
         driverList.copyInto(driverNames);
      }
   }

   private void layoutPanels()
   {
      add(createMainPanel(), "Center");
      layoutButtons();
   }

   private Panel createMainPanel()
   {
      GridBagLayout gridbaglayout = new GridBagLayout();
      Panel panel = new Panel(gridbaglayout);
      GridBagConstraints gridbagconstraints = new GridBagConstraints();
      // Insets and weighty are set before the clone, so the checkbox's constraints share only
      // those two settings. gridwidth 0 is GridBagConstraints.REMAINDER, so each labeled section
      // takes a whole row, stretched horizontally (fill 2) and anchored west (17).
      gridbagconstraints.insets = new Insets(5, 5, 0, 5);
      gridbagconstraints.weighty = 1D;
      GridBagConstraints gridbagconstraints1 = (GridBagConstraints)gridbagconstraints.clone();
      gridbagconstraints.gridwidth = 0;
      gridbagconstraints.fill = 2;
      gridbagconstraints.anchor = 17;
      gridbagconstraints.weightx = 1D;
      printerNameField = new TextField();
      panel.add(new LabeledField(printerNameField, bundle.getString("SP_PRINTING_NAME")), gridbagconstraints);
      Panel panel1 = createConnectionPanel();
      InsetPanel insetpanel = new InsetPanel(panel1, 2);
      String s = bundle.getString("SP_PRINTING_CONNECTION");
      panel.add(new LabeledField(insetpanel, s), gridbagconstraints);
      Panel panel2 = createDriverPanel();
      InsetPanel insetpanel1 = new InsetPanel(panel2, 2);
      String s1 = bundle.getString("SP_PRINTING_DRIVER");
      panel.add(new LabeledField(insetpanel1, s1), gridbagconstraints);
      String s2 = bundle.getString("SP_PRINTING_DEFAULT");
      defaultDriverCheck = new Checkbox(s2);
      // The default checkbox keeps its natural size (fill 0, NONE) and is anchored north-west
      // (18).
      gridbagconstraints1.gridwidth = 1;
      gridbagconstraints1.fill = 0;
      gridbagconstraints1.weightx = 0D;
      gridbagconstraints1.anchor = 18;
      panel.add(defaultDriverCheck, gridbagconstraints1);
      // No radio is selected yet, so getSelectedCheckbox returns null and both updates disable
      // every field. They stay disabled until a setter or the user picks an option.
      updateConnectionFields();
      updateDriverFields();
      return panel;
   }

   private Panel createConnectionPanel()
   {
      localPortField = new TextField(20);
      serverField = new TextField(20);
      queueField = new TextField(20);
      connectionGroup = new CheckboxGroup();
      localCheck = new Checkbox(bundle.getString("SP_PRINTING_LOCAL"), false, connectionGroup);
      networkCheck = new Checkbox(bundle.getString("SP_PRINTING_NETWORK"), false, connectionGroup);
      localCheck.addItemListener(this);
      networkCheck.addItemListener(this);
      String s = bundle.getString("SP_PRINTING_SERVER");
      String s1 = bundle.getString("SP_PRINTING_QUEUE");
      LabeledField labeledfield = new LabeledField(serverField, s);
      LabeledField labeledfield1 = new LabeledField(queueField, s1);
      GridBagLayout gridbaglayout = new GridBagLayout();
      GridBagConstraints gridbagconstraints = new GridBagConstraints();
      gridbagconstraints.gridwidth = 0;
      gridbagconstraints.weightx = 1D;
      gridbagconstraints.anchor = 17;
      gridbagconstraints.fill = 3;
      gridbagconstraints.insets = new Insets(5, 5, 0, 5);
      // GridBagConstraints.clone also copies the insets, so changing top and bottom here leaves
      // the radio rows untouched. fill 1 (BOTH) and anchor 10 (CENTER) let each field fill its
      // cell.
      GridBagConstraints gridbagconstraints1 = (GridBagConstraints)gridbagconstraints.clone();
      gridbagconstraints1.insets.top = 0;
      gridbagconstraints1.insets.bottom = 5;
      gridbagconstraints1.anchor = 10;
      gridbagconstraints1.fill = 1;
      Panel panel = new Panel(gridbaglayout);
      panel.add(localCheck, gridbagconstraints);
      panel.add(localPortField, gridbagconstraints1);
      // From here on, fields take one column each, so the server and queue fields share the row
      // under the network radio.
      gridbagconstraints1.gridwidth = 1;
      panel.add(networkCheck, gridbagconstraints);
      panel.add(labeledfield, gridbagconstraints1);
      panel.add(labeledfield1, gridbagconstraints1);
      return panel;
   }

   /**
    * Uses the same layout as the connection panel: each radio on its own row with its input below.
    * The text and focus listeners on the typed field keep the list in step with it.
    */
   private Panel createDriverPanel()
   {
      customDriverField = new TextField();
      customDriverField.addTextListener(this);
      customDriverField.addFocusListener(this);
      driverChoice = createDriverChoice();
      driverChoice.addItemListener(this);
      driverGroup = new CheckboxGroup();
      selectDriverCheck = new Checkbox(bundle.getString("SP_PRINTING_SELECT"), false, driverGroup);
      customDriverCheck = new Checkbox(bundle.getString("SP_PRINTING_TYPE"), false, driverGroup);
      selectDriverCheck.addItemListener(this);
      customDriverCheck.addItemListener(this);
      GridBagLayout gridbaglayout = new GridBagLayout();
      GridBagConstraints gridbagconstraints = new GridBagConstraints();
      gridbagconstraints.gridwidth = 0;
      gridbagconstraints.weightx = 1D;
      gridbagconstraints.anchor = 17;
      gridbagconstraints.fill = 3;
      gridbagconstraints.insets = new Insets(5, 5, 0, 5);
      GridBagConstraints gridbagconstraints1 = (GridBagConstraints)gridbagconstraints.clone();
      gridbagconstraints1.insets.top = 0;
      gridbagconstraints1.insets.bottom = 5;
      gridbagconstraints1.anchor = 10;
      gridbagconstraints1.fill = 1;
      Panel panel = new Panel(gridbaglayout);
      panel.add(selectDriverCheck, gridbagconstraints);
      panel.add(driverChoice.getComponent(), gridbagconstraints1);
      panel.add(customDriverCheck, gridbagconstraints);
      panel.add(customDriverField, gridbagconstraints1);
      return panel;
   }

   private ListChoice createDriverChoice()
   {
      ListChoice listchoice = ListChoiceFactory.create();
      // The blank first entry stands for "no listed driver" and is what syncDriverSelection falls
      // back to.
      listchoice.add("");
      for(int i = 0; i < driverNames.length; i++)
         listchoice.add(driverNames[i]);

      return listchoice;
   }

   void setCallback(PrinterSettingsPanel printersettingspanel)
   {
      callback = printersettingspanel;
   }

   void setPrinterName(String s)
   {
      printerNameField.setText(s);
      // Selecting the whole name lets typing replace it.
      printerNameField.selectAll();
      originalName = s;
   }

   // Accepts "file#port", "lpr#server:queue" or a bare "server:queue" / port.
   void setConnection(String s)
   {
      // Only the part before the first '#' is the scheme. For example, "lpr#srv:q" fills server
      // srv and queue q. In "lpr#srv:" the colon is the last character, so the whole "srv:" goes
      // to the server field and the queue is left empty.
      int i = s.indexOf('#');
      if(i != -1)
      {
         String s1 = s.substring(0, i);
         String s2 = s.substring(i + 1);
         // A scheme other than file or lpr matches neither branch, so no field or radio is set.
         if("file".equalsIgnoreCase(s1))
         {
            localPortField.setText(s2);
            localCheck.setState(true);
         }
         else
         if("lpr".equalsIgnoreCase(s1))
         {
            int k = s2.indexOf(':');
            if(k >= 0 && k < s2.length() - 1)
            {
               serverField.setText(s2.substring(0, k));
               queueField.setText(s2.substring(k + 1));
               networkCheck.setState(true);
            }
            else
            {
               serverField.setText(s2);
               queueField.setText("");
               networkCheck.setState(true);
            }
         }
      }
      else
      {
         // Without '#', a colon that is present and not last splits server from queue. "host:q"
         // becomes a network connection, while "COM1:" ends in its colon and becomes a local port.
         int j = s.indexOf(':');
         if(j >= 0 && j < s.length() - 1)
         {
            serverField.setText(s.substring(0, j));
            queueField.setText(s.substring(j + 1));
            networkCheck.setState(true);
         }
         else
         {
            localPortField.setText(s);
            localCheck.setState(true);
         }
      }
      // Enables the fields of whichever radio was just set.
      updateConnectionFields();
   }

   void setDriver(String s)
   {
      // The name goes into the typed field, and syncDriverSelection looks it up in the list. If
      // the list then shows that exact name, the select radio is chosen; otherwise the type radio
      // is.
      customDriverField.setText(s);
      syncDriverSelection();
      if(driverChoice.getSelectedItem().equals(s))
         selectDriverCheck.setState(true);
      else
         customDriverCheck.setState(true);
      updateDriverFields();
   }

   void setDefaultFlag(String s)
   {
      // Null or any other value leaves the box unchecked, since equalsIgnoreCase(null) is false.
      defaultDriverCheck.setState("WFCDefault".equalsIgnoreCase(s));
   }

   protected String getHelpKey()
   {
      return "PrinterAddMod.html";
   }

   /**
    * Called from the constructor with this dialog, so its key handling works from every input.
    * driverChoice attaches the listener through its own method.
    */
   public void attachKeyListener(KeyListener keylistener)
   {
      printerNameField.addKeyListener(keylistener);
      localPortField.addKeyListener(keylistener);
      serverField.addKeyListener(keylistener);
      queueField.addKeyListener(keylistener);
      localCheck.addKeyListener(keylistener);
      networkCheck.addKeyListener(keylistener);
      customDriverField.addKeyListener(keylistener);
      driverChoice.attachKeyListener(keylistener);
      selectDriverCheck.addKeyListener(keylistener);
      customDriverCheck.addKeyListener(keylistener);
      defaultDriverCheck.addKeyListener(keylistener);
   }

   protected void onOk()
   {
      // Checks run in order, only the first failure is shown, and the dialog stays open until all
      // pass. With no connection radio selected, the local-port check applies. With no driver
      // radio selected, neither driver check runs and applyChanges takes the typed field.
      String s = printerNameField.getText();
      Checkbox checkbox = connectionGroup.getSelectedCheckbox();
      Checkbox checkbox1 = driverGroup.getSelectedCheckbox();
      if(!callback.isNameValid(originalName, s))
         showError(MessageFormat.format(bundle.getString("ERROR_PRINTER_NAME"), "/\\;:*?<>|[]{}="));
      else
      if(checkbox != networkCheck && ClientInfo.isEmpty(localPortField.getText()))
         showError(bundle.getString("ERROR_PRINTER_LOCAL_PORT"));
      else
      if(checkbox == networkCheck && (ClientInfo.isEmpty(queueField.getText()) || ClientInfo.isEmpty(serverField.getText())))
         showError(bundle.getString("ERROR_PRINTER_NETWORK"));
      else
      if(checkbox1 == selectDriverCheck && ClientInfo.isEmpty(driverChoice.getSelectedItem()))
         showError(bundle.getString("ERROR_PRINTER_DRIVER"));
      else
      if(checkbox1 == customDriverCheck && ClientInfo.isEmpty(customDriverField.getText()))
         showError(bundle.getString("ERROR_PRINTER_DRIVER"));
      else
         applyChanges(s, checkbox, checkbox1);
   }

   private void applyChanges(String s, Checkbox checkbox, Checkbox checkbox1)
   {
      // The rename comes first, with the old and new names. commitPrinter receives the new name
      // last, after the driver, connection and flag are set.
      callback.renamePrinter(originalName, s);
      String s1;
      if(checkbox1 == selectDriverCheck)
         s1 = driverChoice.getSelectedItem();
      else
         s1 = customDriverField.getText();
      callback.setDriver(s1);
      String s2;
      // Built in the forms setConnection parses: server srv and queue q give "lpr#srv:q", and port
      // LPT1 gives "file#LPT1".
      if(checkbox == networkCheck)
         s2 = new StringBuffer().append("lpr#").append(serverField.getText()).append(":").append(queueField.getText()).toString();
      else
         s2 = new StringBuffer().append("file#").append(localPortField.getText()).toString();
      callback.setConnection(s2);
      // Writes the marker when the box is checked and an empty string otherwise.
      callback.setDefaultFlag(defaultDriverCheck.getState() ? "WFCDefault" : "");
      callback.commitPrinter(s);
      closeDialog();
   }

   private void showError(String s)
   {
      Dialogs.showMessage(this, BaseDialog.messages.getString("ERROR"), s);
   }

   public void itemStateChanged(ItemEvent itemevent)
   {
      Object obj = itemevent.getSource();
      if(obj == driverChoice)
      {
         // A pick is copied into the typed field only while the list is enabled, and the blank
         // first entry is not copied. The typed field is disabled at that time, so
         // textValueChanged does not re-sync from the copied text.
         if(driverChoice.getComponent().isEnabled())
         {
            String s = driverChoice.getSelectedItem();
            if("" != s)
               customDriverField.setText(s);
         }
      }
      else
      if(obj instanceof Checkbox)
      {
         // Radio changes are routed by group, so only the fields of the affected group are
         // re-enabled.
         CheckboxGroup checkboxgroup = ((Checkbox)obj).getCheckboxGroup();
         if(checkboxgroup == connectionGroup)
            updateConnectionFields();
         else
         if(checkboxgroup == driverGroup)
            updateDriverFields();
      }
   }

   private void updateConnectionFields()
   {
      // A null selection disables all three fields.
      Checkbox checkbox = connectionGroup.getSelectedCheckbox();
      localPortField.setEnabled(checkbox == localCheck);
      serverField.setEnabled(checkbox == networkCheck);
      queueField.setEnabled(checkbox == networkCheck);
   }

   private void updateDriverFields()
   {
      Checkbox checkbox = driverGroup.getSelectedCheckbox();
      driverChoice.setEnabled(checkbox == selectDriverCheck);
      customDriverField.setEnabled(checkbox == customDriverCheck);
   }

   public void textValueChanged(TextEvent textevent)
   {
      // Only text in an enabled typed field re-syncs the list; text copied in while the field is
      // disabled is ignored.
      if(textevent.getSource() != customDriverField)
         return;
      if(customDriverField.isEnabled())
         syncDriverSelection();
   }

   // Selects the typed driver in the list, or the empty entry if it is not listed.
   private void syncDriverSelection()
   {
      // Example with entries A and B and A selected. Typing Bx matches nothing, so the index
      // stays; because Bx differs from A, the blank entry is selected. Typing B selects B, and
      // typing A again keeps A.
      String s = customDriverField.getText();
      String s1 = driverChoice.getSelectedItem();
      int i = driverChoice.getSelectedIndex();
      driverChoice.select(s);
      if(driverChoice.getSelectedIndex() == i && !s.equals(s1))
         driverChoice.select("");
   }

   public void focusLost(FocusEvent focusevent)
   {
      // When focus leaves the typed field, the list is pointed at the typed name once more. Unlike
      // syncDriverSelection, there is no blank fallback here.
      if(focusevent.getSource() == customDriverField)
      {
         String s = customDriverField.getText();
         driverChoice.select(s);
      }
   }

   public void focusGained(FocusEvent focusevent)
   {
   }

   public void windowOpened(WindowEvent windowevent)
   {
      // Focus goes to the name field once the window is open, after the superclass handling.
      super.windowOpened(windowevent);
      printerNameField.requestFocus();
   }
}
