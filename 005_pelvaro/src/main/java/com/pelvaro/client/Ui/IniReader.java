/*
 * Parses an INI-style stream line by line and reports each section header and each key=value line
 * to an IniHandler, carrying the current section from line to line.
 */
package com.pelvaro.client.Ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IniReader
{
  private InputStream input;

  public IniReader(InputStream input)
  {
    this.input = input;
  }

  public void parse(IniHandler handler)
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    String line = null;
    String section = null;
    try
    {
      // An IOException ends parsing silently; handler calls already made stand.
      while ((line = reader.readLine()) != null)
      {
        // A ';' anywhere starts a comment, so a value cannot contain one.
        int commentStart = line.indexOf(';');
        if (commentStart != -1) {
          line = line.substring(0, commentStart);
        }
        line = line.trim();
        if (line.length() < 1) {
          continue;
        }
        if (line.charAt(0) == '[') {
          int end = line.lastIndexOf(']');
          // Headers with nothing between the brackets, such as "[]", are skipped, and any text
          // after the last ']' is ignored.
          if (end < 2) {
            continue;
          }
          String name = line.substring(1, end).trim();
          if (name.length() != 0) {
            section = name;

            handler.onSection(this, section);
          }
        }
        else if (section != null)
        {
          // Pairs before the first header are skipped, as are lines without '=' or lines that
          // start with it.
          int equ = line.indexOf('=');
          if (equ < 1) {
            continue;
          }
          String key = line.substring(0, equ).trim();
          String value = line.substring(equ + 1).trim();

          handler.onKeyValue(this, section, key, value);
        }
      }
    }
    catch (IOException e)
    {
    }
  }
}
