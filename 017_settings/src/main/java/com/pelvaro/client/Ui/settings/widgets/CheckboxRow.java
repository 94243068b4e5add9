/*
 * Lays out a settings row: a label, an optional checkbox at the right, and a detail component on
 * its own row below. Ticking the checkbox greys out the label and detail while the checkbox itself
 * stays usable. The label can itself be a checkbox, the sub checkbox, whose unchecked state greys
 * out only the detail. Item events from both checkboxes, setChecked and setSubChecked all run
 * updateEnabled, so the enabled states follow the checkbox states.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

import com.pelvaro.client.widgets.TextLabel;

public final class CheckboxRow
  extends Panel
  implements ItemListener
{
  private Component detail;
  private Component label;
  private Checkbox checkbox;
  private Checkbox subCheckbox;

  
  
  /**
   * A string label becomes a TextLabel; the one-string public constructor ends here with no
   * checkbox.
   */
  private CheckboxRow(Component detail, String clientLabel, Checkbox checkbox)
  {
    this(detail, new TextLabel(clientLabel), checkbox);
  }

  private CheckboxRow(Component detail, Component label, Checkbox checkbox)
  {
    this.label = label;
    this.detail = detail;
    this.checkbox = checkbox;
    layoutComponents();
  }

  public CheckboxRow(Component detail, String label)
  {
    this(detail,label,null);
  }

  
  
  /**
   * The given checkbox is passed as the label, so it is both the row's label and its sub checkbox,
   * and the row has no right-hand checkbox.
   */
  public CheckboxRow(Component detail, Checkbox checkbox)
  {
    this(detail,checkbox,null);
    this.subCheckbox=checkbox;
    checkbox.addItemListener(this);
    updateEnabled();
  }
  
  public CheckboxRow(Component detail,
                     String label,
                     boolean initialState,
                     String checkboxLabel)
  {
    // A null checkboxLabel gives a row with no right-hand checkbox, so isChecked always returns
    // false.
    this(detail, label, checkboxLabel == null ? null : new Checkbox(
        checkboxLabel, initialState));
    updateEnabled();

    if (this.checkbox != null)
    {
      this.checkbox.addItemListener(this);
    }
  }

  public CheckboxRow(Component detail,
                     String label,
                     boolean initialSubState,
                     String checkboxLabel,
                     boolean initialState)
  {
    this(detail,
         new Checkbox(label, initialSubState),
         checkboxLabel == null ? null : new Checkbox(
            checkboxLabel,
            initialState));

    // The label was built as a Checkbox just above, so this cast always succeeds.
    this.subCheckbox=(Checkbox)this.label;

    updateEnabled();

    if (this.checkbox != null)
    {
      this.checkbox.addItemListener(this);
    }

    this.subCheckbox.addItemListener(this);
  }

  /**
   * setEnabled(true) enables every child, including a detail that updateEnabled had disabled,
   * until the next item change or set call.
   */
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    Component[] children = this.getComponents();
    for (int i = 0; i < children.length; i++)
    {
      children[i].setEnabled(enabled);
    }
  }
  
  
  private void layoutComponents()
  {
    GridBagLayout layout = new GridBagLayout();
    setLayout(layout);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.SOUTHWEST  ;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    // A negative ipady packs the label and checkbox row tighter than their minimum height.
    constraints.ipady = -5;

    // Without a checkbox, the label ends the row by itself.
    if (checkbox == null)
    {
      constraints.gridwidth = GridBagConstraints.REMAINDER;
    }

    add(this.label);
    layout.setConstraints(this.label, constraints);

    // setConstraints stores a copy, so changing anchor and gridwidth here affects only the
    // checkbox.
    if (checkbox != null)
    {
      constraints.anchor = GridBagConstraints.EAST  ;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      add(this.checkbox);
      layout.setConstraints(this.checkbox, constraints);
    }

    // The detail gets fresh constraints: a full row of its own that fills in both directions.
    if (this.detail != null)
    {
      GridBagConstraints c = new GridBagConstraints();
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.BOTH;
      add(this.detail);
      layout.setConstraints(this.detail, c);
    }
  }

  
  
  /**
   * Listeners go to the child components, not to the panel, so key presses inside the row reach
   * them; a plain text label gets none.
   */
  public void addKeyListener(KeyListener l)
  {
    if (this.detail != null)
    {
      this.detail.addKeyListener(l);
    }
    
    if (this.checkbox != null)
    {
      this.checkbox.addKeyListener(l);
    }
    if (this.subCheckbox != null)
    {
      this.subCheckbox.addKeyListener(l);
    }
  }

  /**
   * setState fires no ItemEvent, so the enabled states are refreshed here directly.
   */
  public void setChecked(boolean checked)
  {
    if (this.checkbox != null)
    {
      this.checkbox.setState(checked);
    }

    updateEnabled();
  }

  public boolean isChecked()
  {
    return (this.checkbox != null) && (this.checkbox.getState());
  }

  public void setSubChecked(boolean checked)
  {
    if (this.subCheckbox != null)
    {
      this.subCheckbox.setState(checked);
    }
    updateEnabled();
  }

  
  public boolean isSubChecked()
  {
    return (this.subCheckbox != null) && (this.subCheckbox.getState());
  }
  
  public void itemStateChanged(ItemEvent event)
  {
    updateEnabled();
  }

  
  
  // A checked checkbox disables the whole row; an unchecked sub checkbox disables only the detail.
  private void updateEnabled()
  {
    // Example: checkbox unchecked and sub checkbox checked leaves the detail and label enabled.
    // Ticking the checkbox then disables both, but not the checkbox itself, so it can still be
    // cleared.
    boolean checked = ((this.subCheckbox == null) || (this.subCheckbox.getState()))
                        ? true
                        : false;
    boolean enabled = (this.checkbox != null) && (this.checkbox.getState())
                        ? true
                        : false;

    if (this.detail != null)
    {
      this.detail.setEnabled((!enabled) && (checked));
    }

    this.label.setEnabled(!enabled);
  }
}
