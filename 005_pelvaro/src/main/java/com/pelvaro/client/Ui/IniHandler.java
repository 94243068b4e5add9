/*
 * Receives each section header and each key-value pair that IniReader.parse finds.
 */
package com.pelvaro.client.Ui;

public abstract interface IniHandler
{
  public abstract void onSection(IniReader reader, String section);

  public abstract void onKeyValue(IniReader reader, String section, String key, String value);
}
