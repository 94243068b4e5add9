package com.pelvaro.client.module;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Value holder whose fields are all final and are assigned only in the constructor.
 */
public class ModuleDescriptor
{
  /* module type */
   public  final int kind ;
  /* module priority */
   public  final int priority;
  /* module flags */
   public  final int flags;
  /* class name */
   public  final String className;
  /* module name */
   public  final String name;
  /* module description */
   public  final String helpText;
  /* module timestamp */
   public  final Date timestamp;
  /* module state */
   public  final int state;

  public ModuleDescriptor(String name,
    int kind,
    int priority,
    int flags,
    String className,
    String helpText,
    Date timestamp,
    int state)
  {
    this.name = name;
    this.kind = kind;
    this.priority = priority;
    this.flags = flags;
    this.className = className;
    this.helpText = helpText;
    this.timestamp = timestamp;
    this.state = state;
  }

  /**
   * Build date in the form MM/dd/yyyy:HH:mm:ss.
   */
  public static Date currentTimestamp()
  {
    String s = com.pelvaro.client.BuildInfo.getBuildDate();
    if (s.length() != 0)
    {
      try
      {
        // parse the build date; fall back to the current time if it is missing or malformed
        return new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss").parse(s);
      }
      catch (ParseException ex)
      {
      }
    }
    // A fresh Date is created on each fallback call, so repeated calls without a build date return
    // different values.
    return new Date();
  }
}
