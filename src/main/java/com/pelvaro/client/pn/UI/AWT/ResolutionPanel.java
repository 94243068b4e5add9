/*
 * Lets the user pick a window size mode from a Choice of seven entries and shows a matching card
 * below it: width and height fields for the custom mode, a percent field for the percent mode, and
 * a blank canvas for the rest. Mode codes 1 to 7 map one to one onto list positions 0 to 6.
 * Selection changes go through itemStateChanged, which feeds the selected code back into
 * selectMode to switch the card. Text fields are read as text or parsed to ints with fixed
 * fallback values.
 */
package com.pelvaro.client.pn.UI.AWT;

import com.pelvaro.client.pn.UI.AWT.customwidgets.LabeledCheckPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.NamedChoice;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.widgets.StackLayout;
import com.pelvaro.client.widgets.Anchor;

import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Choice;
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

final class ResolutionPanel extends Panel
implements ItemListener
{
   // resources
   private static ResourceBundle resources;
   
   // values
   private static String[] resolutionNames;
   /**
    * resolutionCodes[i] is the mode for list entry i, always one more than the index.
    */
   private static int[] resolutionCodes;
   
   // fields
   private Choice choice = new NamedChoice();
   private TextField widthField = new TextField(5);
   private TextField heightField = new TextField(5);
   private TextField percentField = new TextField(5);
   
   // panels
   private LabeledCheckPanel widthRow;
   private LabeledCheckPanel heightRow;
   private LabeledCheckPanel percentRow;
   private Label separatorLabel;
   
   private CardLayout cardLayout = new CardLayout();
   private Panel cardPanel = new Panel(cardLayout);
   
   // =======================================================================
   // publics
   // =======================================================================

   // constructor -------------------------------------------------
   public ResolutionPanel()
   {
      super();
      
      // Names and codes are static and filled only when resources is still null, so later panels
      // reuse the same arrays and bundle.
      if (resources == null) {
         // resources
         resources = LocaleManager.pnStrings;
         
         // names
         resolutionNames = new String[7];
         // Entry names come from the shared string bundle, keyed by these fixed keys, so the order
         // here sets the list order.
         resolutionNames[0] = resources.getString("640x480");
         resolutionNames[1] = resources.getString("800x600");
         resolutionNames[2] = resources.getString("1024x768");
         resolutionNames[3] = resources.getString("1280x1024");
         resolutionNames[4] = resources.getString("CUSTOM");
         resolutionNames[5] = resources.getString("PERCENT_OF_SCREEN_SIZE"); 
         resolutionNames[6] = resources.getString("FULLSCREEN");
         
         // codes
         resolutionCodes = new int[7];
         resolutionCodes[0] = 1;
         resolutionCodes[1] = 2;
         resolutionCodes[2] = 3;
         resolutionCodes[3] = 4;
         resolutionCodes[4] = 5;
         resolutionCodes[5] = 6;
         resolutionCodes[6] = 7;
      }
      
      // construct choice
      separatorLabel = new Label(
         resources.getString("DIMENSION_SEPARATOR"), Label.CENTER);
      setLayout(
         new StackLayout(Anchor.FILL, Anchor.TOP));
      // Entries are added in array order so a Choice index lines up with resolutionCodes.
      for (int look = 0; look < resolutionNames.length; look++) {
         choice.add(resolutionNames[look]);
      }
      add(choice);
      
      // construct sub-panels
      Canvas empty = new Canvas();
      // The card names "blank", "custom" and "percent" must match the names passed to
      // cardLayout.show in selectMode.
      cardPanel.add("blank", empty);
      GridBagLayout gbl = new GridBagLayout();
      Container sizePanel = new Panel(gbl);
      GridBagConstraints gbc = new GridBagConstraints();
      // Width (anchored SOUTHEAST) and height (SOUTHWEST) both have weight 1 and the separator has
      // weight 0, so extra width splits evenly on the outer sides and the separator stays between
      // the two fields.
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      widthRow = new LabeledCheckPanel(
            widthField, resources.getString("WIDTH"));
      sizePanel.add(widthRow);
      gbl.setConstraints(widthRow, gbc);
      gbc = new GridBagConstraints();
      gbc.weightx = 0;
      gbc.anchor = GridBagConstraints.SOUTH;
      gbc.ipady = 5;
      sizePanel.add(separatorLabel);
      gbl.setConstraints(separatorLabel, gbc);
      gbc = new GridBagConstraints();
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.SOUTHWEST;
      heightRow = new LabeledCheckPanel(
         heightField, resources.getString("HEIGHT"));
      sizePanel.add(heightRow);
      gbl.setConstraints(heightRow, gbc);
      cardPanel.add("custom", sizePanel);
      // The percent card is a plain Panel, whose default FlowLayout holds the single percent row.
      sizePanel = new Panel();
      percentRow = new LabeledCheckPanel(
         percentField, resources.getString("PERCENT"));
      sizePanel.add(percentRow);
      cardPanel.add("percent", sizePanel);
      
      // add card panel
      add(cardPanel);
      
      // set default mode
      selectMode(5);
      
      // add listeners
      choice.addItemListener(this);
   }
   
   // listeners -------------------------------------------------
   public void addKeyListener(KeyListener listener) {
      // Key listeners go to the choice and all three text fields; the call never reaches the panel
      // itself.
      choice.addKeyListener(listener);
      widthField.addKeyListener(listener);
      heightField.addKeyListener(listener);
      percentField.addKeyListener(listener);
   }
   
   public void removeKeyListener(KeyListener listener) {
      choice.removeKeyListener(listener);
      widthField.removeKeyListener(listener);
      heightField.removeKeyListener(listener);
      percentField.removeKeyListener(listener);
   }
   
   /**
    * The choice, the three rows and the separator are enabled or disabled along with the panel;
    * the text fields are reached only through their rows.
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      choice.setEnabled(enabled);
      widthRow.setEnabled(enabled);
      heightRow.setEnabled(enabled);
      percentRow.setEnabled(enabled);
      separatorLabel.setEnabled(enabled);
   }
   
   public void itemStateChanged(ItemEvent ignored) {
      // The event is not read; the current selection is mapped to its code and selectMode shows
      // that code's card.
      selectMode(getSelectedMode());
   }
   
   // text set/get -------------------------------------------------
   void setWidthText(String text) {
      widthField.setText(text);
   }
   
   void setHeightText(String text) {
      heightField.setText(text);
   }
   
   void setPercentText(String text) {
      percentField.setText(text);
   }
   String getWidthText() {
      return widthField.getText();
   }
   String getHeightText() {
      return heightField.getText();
   }
   String getPercentText() {
      return percentField.getText();
   }
   
   // ints set/get -------------------------------------------------
   private static int parseOrDefault(String text, int deefault) {
      // Empty or non-numeric text, such as "12a" or " 12" with a space, throws
      // NumberFormatException and yields the default.
      try {
         return Integer.parseInt(text);
      } catch (NumberFormatException ignored) {
         return deefault;
      }
   }
   
   int getWidthValue() {
      // Width falls back to 640, height to 480 and percent to 75 when parsing fails; zero or
      // negative numbers are returned as typed.
      return parseOrDefault(getWidthText(), 640);
   }
   
   int getHeightValue() {
      return parseOrDefault(getHeightText(), 480);
   }
   
   int getPercent() {
      return parseOrDefault(getPercentText(), 75);
   }
   
   // values set/get -------------------------------------------------
   int getSelectedMode() {
      int index = choice.getSelectedIndex();
      // With nothing selected, getSelectedIndex gives -1 and mode 1 is reported.
      if (index < 0) {
         return 1;
      } else {
         // For example, index 4 (the custom entry) gives mode 5.
         return resolutionCodes[index];
      }
   }
   
   // unknown modes leave the selection and the shown card unchanged
   void selectMode(int mode) {
      // The search looks for the code in the table; for example, mode 6 matches index 5, which
      // selects the percent entry and shows the percent card.
      for (int look = 0; look < resolutionCodes.length; look++) {
         if (resolutionCodes[look] == mode) {
            choice.select(look);
            switch (mode) {
               case 5:
                  cardLayout.show(cardPanel, "custom");
                  return;
               case 6:
                  cardLayout.show(cardPanel, "percent");
                  return;
               // Codes 1 to 4 and 7 fall through to here and show the blank card.
               default:
                  cardLayout.show(cardPanel, "blank");
                  return;
            }
         }
      }
   }
}
