/*
 * Single-field prompt dialog built on SettingsDialog. The constructor replaces the inherited
 * content with a labelled TextField and the button bar. accept hands the typed text to a
 * ValueListener together with a context object. Both cancel and accept hide and dispose the
 * dialog; subclasses supply the help topic and can override accept to check the input first.
 */
package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.TextField;

import com.pelvaro.client.Ui.settings.SettingsDialog;
import com.pelvaro.client.widgets.FormLayout;
import com.pelvaro.client.widgets.Spacing;

public abstract class TextInputDialog extends SettingsDialog
{
  protected TextField input;
  private ValueListener callback;
  private Object context;
  private String title;

  public TextInputDialog(Component parent, String title, String label, String InitialName, ValueListener callback, Object context)
  {
    super(parent);
    input = new TextField();
    setTitle(title);
    this.callback = callback;
    this.context  = context;
    this.title    = title;
    // Clears what the superclass added, so only the prompt row and the buttons remain, stacked by
    // FormLayout.
    removeAll();
    setLayout(new FormLayout(Spacing.FORM_INSET, Spacing.FORM_GAP));

    add(createPanel(label));

    layoutButtons();
    add(buttonPanel);
    pack();
    centerOn(parent);
    // Registers the dialog as key listener, so the inherited key handling also acts on presses
    // inside the field.
    this.input.addKeyListener(this);

    // A non-empty initial value is preselected so that typing replaces it; an empty one leaves the
    // field blank.
    if (InitialName.length() > 0)
    {
      this.input.setText(InitialName);
      this.input.setSelectionStart(0);
      this.input.setSelectionEnd(InitialName.length());
    }
  }

  public TextInputDialog(Component parent, String title, String label, ValueListener callback, Object context) {
    this(parent, title, label, "", callback, context);
  }

  protected CheckboxRow createPanel(String promptText)
  {
    return new CheckboxRow(this.input, promptText);
  }

  public void setVisible(boolean show)
  {
    super.setVisible(show);

    // Focus and select-all are applied on every show, so the prompt always opens with the whole
    // text selected.
    if (show)
    {
      this.input.requestFocus();
      this.input.selectAll();
    }
  }

  protected String getInput()
  {
    return this.input.getText();
  }

  // Passes the text to the callback, with this dialog as context when none was given.
  protected void accept()
  {
    String inputText = getInput();
    this.callback.valueChanged(inputText, this.context != null ? this.context : this);
    close();
  }

  protected void cancel()
  {
    close();
  }

  private void close()
  {
    setVisible(false);
    dispose();
  }
}
