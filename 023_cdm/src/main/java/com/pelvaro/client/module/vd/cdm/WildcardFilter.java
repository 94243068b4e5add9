package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter that removes file names that cannot match a DOS wildcard pattern.
 * A name without wildcards is compared case-insensitively; a pattern with
 * '?' or '*' only requires the name to start with the text before the first
 * '?' or '*', whichever comes first.
 */
public class WildcardFilter implements FilenameFilter
{
  String pattern;
  String exactName;
  String namePrefix;

  /**
   * Creates a wildcard filter that matches the filename.
   *
   * @param source the file or directory from which to determine the filename
   *   matching pattern.
   */
  WildcardFilter(File source)
  {
    // Only the last path element of source is used as the pattern.
    this(source.getName());
  }

  /**
   * Creates a wildcard filter that matches the filename.
   *
   * @param dos83Filename DOS 8.3 name-based string to test against filenames.
   */
  private WildcardFilter(String dos83Filename)
  {
    // The prefix is the text before the earliest '?' or '*'. For example, "AB?D*.TXT" gives "AB",
    // and "*.*" gives "", which accepts every name. Text after the wildcard is not checked, so
    // "A*.TXT" also accepts "ABC.DOC".
    int index = dos83Filename.indexOf('?');
    if ((index < 0) && (dos83Filename.indexOf('*') < 0))
      exactName = dos83Filename;
    else
    {
      int star = dos83Filename.indexOf('*');
      if ((index < 0) || ((star >= 0) && (star < index)))
        index = star;
      namePrefix = dos83Filename.substring(0, index);
    }
  }

  /**
   * Tests if a specified file should be included in a file list.
   *
   * @param dir the directory searched.
   *
   * @param name the name of the file.
   *
   * @return <code>true</code> if and only if the name should be included in
   * the file list; <code>false</code> otherwise.
   */
  public boolean accept(File dir, String name)
  {
    // The constructor always sets exactly one of exactName and namePrefix.
    if (exactName != null)
      return (exactName.equalsIgnoreCase(name));
    if (namePrefix != null)
      return name.regionMatches(true, 0, namePrefix, 0, namePrefix.length());
    return true;
  }

  /**
   * @return true if the filter matches by prefix.
   */
  boolean isPrefixMatch() {
    if (namePrefix != null)
      return true;
    return false;
  }
}
