/*
 * Stacks a label above one component in a two-row grid bag layout. It links the label to the
 * component for mnemonics, and passes the enabled state to both so the pair greys out together.
 */
package com.pelvaro.client.gui.j2settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.pelvaro.client.ClientConfig;

// A panel that shows a label above the component it labels.
public class LabeledComponent
   extends JPanel
{
   private JComponent component;
   private JLabel label;

   public LabeledComponent(JComponent component, String label)
   {
      // A null component is rejected here because the layout and setLabelFor both need it.
      if (component == null)
         throw new IllegalArgumentException("No component to label");
      this.label = new JLabel(label);
      this.component = component;
      layoutComponents();
   }

   
   public void setEnabled(boolean state)
   {
      super.setEnabled(state);
      label.setEnabled(state);
      component.setEnabled(state);
   }


   private void layoutComponents()
   {
      setLayout(new GridBagLayout());
      GridBagConstraints split = new GridBagConstraints();
      split.fill = GridBagConstraints.NONE;
      // The label is anchored bottom-left with full weight, so spare height goes above it and it
      // stays next to the component below.
      split.anchor = GridBagConstraints.SOUTHWEST;
      split.weightx = 1.0;
      split.weighty = 1.0;
      split.gridwidth = GridBagConstraints.REMAINDER;
      add(label, split);

      GridBagConstraints full = new GridBagConstraints();
      full.gridwidth = GridBagConstraints.REMAINDER;
      full.fill = GridBagConstraints.BOTH;
      add(component, full);

      // Pressing the label's mnemonic moves focus to this component.
      label.setLabelFor(component);
   }


   // Only shows the mnemonic when mnemonics are enabled
   public void setMnemonic(char mnemonic)
   {
      if (ClientConfig.mnemonicsEnabled())
         label.setDisplayedMnemonic(mnemonic);
   }
}
