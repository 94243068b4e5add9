package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;

/**
 * Dialog whose text is accepted only after the validator approves it as a directory.
 */
public class ValidatedTextDialog
  extends TextInputDialog
{
  InputValidator validator;
  String helpTopic;

  
  
  public ValidatedTextDialog(Component parent, String title, String label, String InitialName, ValueListener callback, InputValidator validator, Object context, String topic)
  {
    super(parent, title, label, InitialName, callback, context);
    this.validator = validator;
    this.helpTopic = topic;
    pack();
    centerOn(parent);
    setResizable(false);
    setVisible(true);
  }

  
  
  // Accepts when no validator is set or it approves the input.
  protected void accept()
  {
    String path = getInput();

    // With no validator set, any input is accepted.
    if ((this.validator == null) || (this.validator.ensureDirectory(path)))
    {
      super.accept();
    }
  }

  protected String getHelpTopic()
  {
    return this.helpTopic;
  }
}
