package com.pelvaro.zalmerix.debug;

/** DebugSettings takes care of determining the various settings for logging
 * various debugging and tracing messages.
 *
 * The settings are read from the system property PROPERTY.
 *
 * By default debugging mesages are turned off.  The recognized values are:
 * <pre>
 * VALUE_ON - debugging messages are turned on
 * VALUE_VERBOSE - debugging and verbose messages are turned on
 * </pre>
 *
 * @see com.pelvaro.zalmerix.debug.DebugLog
 */
class DebugSettings {

  /** Property name that toggles debug mode on an off
     */
    public static final String  PROPERTY = "ZALMERIX_SSL_DEBUG";

  /**
     * Property value that causes the class to set the debug property to true.
     */
    public static final String  VALUE_ON = "ON";

  /**
     * Property value that causes the class to set the verbose property to true.
     */
    public static final String  VALUE_VERBOSE = "VERBOSE";
  /** Whether debugging messages are enabled
     */
    private boolean  debug = false;

  /** Whether verbose debugging messages are enabled
     */
    private boolean  verbose = false;


  /** Default constructor, only intended to be used by this package (a singleton)
   */
  public DebugSettings() {
    // A missing property yields null; both checks below then fail and the defaults stay off.
    String  debugParam = System.getProperty(PROPERTY);

    // Matching ignores case, so "on" and "On" also enable debug output.
    if (VALUE_ON.equalsIgnoreCase(debugParam)) {
      debug = true;
      verbose = false;
    }

    // VERBOSE implies debug, so a single property value turns on both levels.
    if (VALUE_VERBOSE.equalsIgnoreCase(debugParam)) {
      debug = true;
      verbose = true;
    }
  }


  /** Returns if debugging messages enabled
     */
    public boolean  isDebug() {return debug;}

  /** Returns whether verbose debugging messages are enabled
   *
   * @return boolean <CODE>true</CODE> if verbose mode is on, <CODE>false</CODE>
   *                 otherwise
   */
  public boolean  isVerbose() {return verbose && isDebug();}
}
