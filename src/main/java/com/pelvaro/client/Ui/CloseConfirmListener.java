/*
 * Asked to confirm a close; SessionUi installs itself on frames.
 */
package com.pelvaro.client.Ui;

public abstract interface CloseConfirmListener
{
  public abstract void closeConfirm();
}
