package com.pelvaro.zalmerix.debug;

/**  DebugLog is a global class intended to provide a single point from which to
 *   output debug information.  Right now it does this by writting to
 * System.out.
 */
public class DebugLog {

  /** Settings used to determine through which debug methods we should output
      */
  private static DebugSettings  settings = null;


  /** Returns the DebugSettings being used
   * @return the DebugSettings being used
   */
  public static synchronized DebugSettings  getSettings() {
    // Created lazily on first use; the method is synchronized so concurrent first callers share
    // one instance and the property is read once.
    if (settings == null) {
      settings = new DebugSettings();
    }
    return settings;
  }


  /** Log the specified exception (prints a stack trace for the exception if
   *  verbose is on).
   */
  public static void logException(Throwable e) {
    // Silent unless verbose mode is on, which also requires debug mode.
    if (getSettings().isVerbose()) {
      System.out.println("======\nConsuming Exception");
      e.printStackTrace();
      System.out.println("======");
    }
  }


  /** Log the specified terminal exception (prints a stack trace for the
   *  exception if debug is on).
   */
  public static void logTerminalException(Throwable e) {
    // Only debug mode is needed here, so terminal exceptions print in both the ON and VERBOSE
    // settings.
    if (getSettings().isDebug()) {
      System.out.println("******\nConsuming Terminal Exception");
      e.printStackTrace();
      System.out.println("======");
    }
  }
}
