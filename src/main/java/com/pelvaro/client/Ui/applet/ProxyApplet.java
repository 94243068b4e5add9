package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.io.net.ip.PacFetcher;
import com.pelvaro.client.io.net.ip.ProxyResolver;
import com.pelvaro.client.io.net.ip.ProxyResolverRegistry;
import com.pelvaro.client.util.DropTargetInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JApplet;

/**
 * Abstract class for user specified applets that want to get access to the
 * necessary proxy information.
 */
public abstract class ProxyApplet extends JApplet implements ProxyResolver {
  /**
   * Loaded by reflection, and only on the Microsoft JVM.
   */
  private static final String PROXY_APPLET_CLASS = "com.pelvaro.client.Ui.applet.ProxyRegistryReader";
  private static final Object[] NO_ARGS = new Object[0];
  private static final Class[] NO_ARG_TYPES = new Class[0];
  private ProxyAutoConfig pacHelper = null;
  private HandoffThread proxyHandoffThread = null;
  private String name; // Value of the applet's "name" parameter.
  private ProxySettings proxyObject = null; // Hold the proxy properties.
  private String pacJSReturnValue; // Hold the returned value from the JS eval.
  private StringBuffer script;
  /**
   * Resolved lazily by findProxyForUrl and cached for later calls.
   */
  static Class appletClass, stringClass;

  /**
   * Runs the applet setup on a worker thread and waits for it to finish.
   */
  public final void init() {
    try {
      Thread worker = new ProxyWorkerThread(this, "ProxyDetectingApplet init Thread");
      worker.start();
      worker.join();
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Registers this applet as a proxy resolver and starts the handoff thread.
   */
  protected void setupApplet() {
    ThreadTracker.disable();
    name = this.getParameter("name");
    ProxyResolverRegistry.register(this);

    // The drop target is installed everywhere except the Microsoft JVM.
    if (!PlatformInfo.isMicrosoftJvm()) {
      DropTargetInstaller.installDropTarget(this);
    }
    proxyHandoffThread = new HandoffThread();
    proxyHandoffThread.start();
  }

  /**
   * Unregisters this applet and stops the handoff thread.
   */
  public void destroy() {
    ProxyResolverRegistry.unregister(this);

    if (proxyHandoffThread != null) {
      proxyHandoffThread.shutdown();
      proxyHandoffThread = null;
    }
    super.destroy();
  }

  /**
   * Reads the proxy settings through the platform-specific helper class.
   * 
   * @return the proxy settings.
   * @throws AppletException if the platform is not supported or the settings
   *                  cannot be accessed.
   */
  public ProxySettings getProxyProperties() throws IOException {
    // Reading the settings needs PROXY_APPLET_CLASS, which is used only on the Microsoft JVM;
    // every other platform gets PLATFORM_NOT_SUPPORTED.
    if (PlatformInfo.isMicrosoftJvm()) {
      Method m = null;
      try {
        m = Class.forName(PROXY_APPLET_CLASS).getMethod("getProxyProperties", NO_ARG_TYPES);
      } catch (Exception e) {
        throw new IOException(e.getMessage());
      }
      try {
        // The method is static, so it is invoked with a null receiver.
        proxyObject = (ProxySettings) m.invoke(null, NO_ARGS);
      } catch (InvocationTargetException e) {
        throw new AppletException("PROPERTY_ACCESS_ERROR", e);
      } catch (IllegalAccessException e) {
        throw new AppletException("PROPERTY_ACCESS_ERROR", e);
      }
      return proxyObject;
    } else {
      throw new AppletException("PLATFORM_NOT_SUPPORTED");
    }
  }

  /**
   * Evaluates the proxy auto-configuration script for the given URL.
   * 
   * @param serverURL
   *                  The URL passed to FindProxyForURL.
   * @param hostnameOnly
   *                  Should be the hostname without spcifying a protocol or port,
   *                  for example "example.com".
   * @param autoProxyURL
   *                  Auto-Proxy URL where this method can retrieve the script.
   * @param useDirect
   *                  Return DIRECT instead of failing if the script cannot be read.
   * @return A string representing the proxy information and rules from the PAC
   *         file, or DIRECT if the script is not accessible and useDirect is set.
   */
  public String findProxyForUrl(String serverURL, String hostnameOnly, String autoProxyURL, boolean useDirect) throws IOException {
    String handle;

    // The handle is a JavaScript index expression, either [0] or the applet name as a string key.
    // ProxyAutoConfig uses it in the generated script.
    if (name == null) {
      handle = "[0];";
    } else {
      handle = "['" + escapeJsString(name) + "'];";
    }
    String URL = "";
    String host = "";

    IOException ioe = null;
    InputStream input = null;
    try {
      // openPacStream can throw an IOException if no input stream can be
      // established.
      input = PacFetcher.openPacStream(autoProxyURL);
    } catch (IOException e) {
      ioe = e;
    }
    // openPacStream may fail either by throwing or by returning null; both lead here, and ioe is
    // null in the second case.
    if (input == null) { // Couldn't read the file for some reason.
      if (useDirect) {
        return "DIRECT"; // We were instructed to ignore the problem.
      } else {
        throw new AppletException("INVALID_PAC_URL", ioe, new Object[] { autoProxyURL });
      }
    }
    // Prepare the pacHelper and start the script with its text.
    pacHelper = new ProxyAutoConfig(handle, proxyHandoffThread);
    // The helper's prelude is placed in front of the fetched PAC text, so the later comment and
    // whitespace stripping applies to it as well.
    script = new StringBuffer(pacHelper.buildPacScript());

    InputStreamReader isr = null;
    try {
      // The reader uses the platform default charset.
      isr = new InputStreamReader(input);
      char[] cbuf = new char[512];

      int result;
      while ((result = isr.read(cbuf, 0, cbuf.length)) != -1) {
        script.append(cbuf, 0, result);
      }
    } finally {
      if (isr != null) {
        isr.close(); // Be nice and close it.
      }
    }
    // Do pre-processing on the buffer in place. This is where the processing
    // happens to strip out comments and whitespace.
    char nextChar = ' ';
    char lastChar = ' ';
    boolean inDoubleQuoteString = false, inSingleQuoteString = false;
    boolean isEscape = false;

    for (int i = 0; i < script.length(); i++) {
      char currentChar = script.charAt(i);
      // Because the test is i > 1 and not i > 0, lastChar is never set from index 0.
      if (i > 1) {
        lastChar = script.charAt(i - 1);
      }

      // Track escapes and quoted strings so comment markers inside strings are kept.
      if (currentChar == '\\') {
        // Consecutive backslashes toggle, so in \\' the quote is treated as unescaped.
        isEscape = !isEscape;
      } else {
        if (currentChar == '\'' && !inDoubleQuoteString && !isEscape) {
          inSingleQuoteString = !inSingleQuoteString;
        } else if (currentChar == '\"' && !inSingleQuoteString && !isEscape) {
          inDoubleQuoteString = !inDoubleQuoteString;
        }
        isEscape = false;
      }
      if (i < script.length() - 1) {
        nextChar = script.charAt(i + 1);
      }

      // remove double-slash type comments
      if (currentChar == '/' && nextChar == '/' && !inSingleQuoteString && !inDoubleQuoteString) {
        // The skip helpers return the index of the last character they blanked, and the loop's i++
        // then moves past it.
        i = skipLineComment(i);
      }
      // remove slash-star comments (multiline)
      if (currentChar == '/' && nextChar == '*' && !inSingleQuoteString && !inDoubleQuoteString) {
        i = skipBlockComment(i);
      }
      if (Character.isWhitespace(currentChar) && currentChar != '\n' && currentChar != '\r') {
        // Every whitespace character other than a line break becomes a space; line breaks are
        // kept so that statements ending without a semicolon still parse.
        script.setCharAt(i, ' ');
      }
    }
    // Append the actual processing we want the parser to perform.
    script.append("var  returnedAddress = FindProxyForURL('" + escapeJsString(serverURL) + "' , '"
        + escapeJsString(hostnameOnly) + "');");

    try {
      Class javascriptClass = Class.forName("netscape.javascript.JSObject");
      Method prop1 = javascriptClass.getMethod("getWindow", appletClass == null ? (appletClass = ProxyApplet.loadClass("java.applet.Applet")) : appletClass);
      Method prop2 = javascriptClass.getMethod("eval", stringClass == null ? (stringClass = ProxyApplet.loadClass("java.lang.String")) : stringClass);
      Method prop3 = javascriptClass.getMethod("getMember", stringClass == null ? (stringClass = ProxyApplet.loadClass("java.lang.String")) : stringClass);

      Object win = prop1.invoke(null, new Object[] { this });
      prop2.invoke(win, new Object[] { script.toString() });
      Object ret = prop3.invoke(win, new Object[] { "returnedAddress" });
      // A missing, non-string or "undefined" result raises a RuntimeException, which the handler
      // below wraps as PAC_GENERAL_ERROR.
      if (ret == null || !(ret instanceof String) || ret.equals("undefined")) {
        throw new RuntimeException("Invalid return from the proxy autoconfiguration file");
      } else {
        pacJSReturnValue = (String) ret;
      }
    } catch (InvocationTargetException e) {
      throw new AppletException("EXC_JAVASCRIPT_ERROR", e);
    } catch (RuntimeException re) {
      throw new AppletException("PAC_GENERAL_ERROR", re);
    } catch (Exception e) {
      throw new AppletException("PAC_GENERAL_ERROR", e);
    }
    return pacJSReturnValue;
  }

  /**
   * Escapes backslashes and single quotes so the value can be placed inside a
   * single-quoted JavaScript string.
   */
  private static String escapeJsString(String value) {
    // Null is returned unchanged, and concatenating it yields the text "null" in the script.
    if (value == null) {
      return null;
    }
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '\\' || ch == '\'') {
        escaped.append('\\');
      }
      escaped.append(ch);
    }
    return escaped.toString();
  }

  /**
   * Get rid of an entire line (or to the end of the script).
   * 
   * @param startIndex
   *                  Index of the first '/' character.
   * @return The last index that was processed and should be disregarded.
   */
  private synchronized int skipLineComment(int startIndex) {
    for (int i = startIndex; i < script.length(); i++) {
      char tmp = script.charAt(i);

      if (tmp == '\n') {
        return i - 1;
      }
      script.setCharAt(i, ' ');
    }
    // Reached only when no newline is found; the caller's i++ then ends the scan.
    return script.length();
  }

  /**
   * Get rid of a block of text between '/' '*' and '*' '/'.
   * 
   * @param startIndex
   *                  The position of the initial '/' in this block.
   * @return Last index that was processed and can be reused by the caller.
   */
  private synchronized int skipBlockComment(int startIndex) {
    for (int i = startIndex; i < script.length(); i++) {
      char tmp = script.charAt(i);
      // charAt(i + 1) throws StringIndexOutOfBoundsException when a block comment is left unclosed
      // at the end of the script.
      char tmpNext = script.charAt(i + 1);

      script.setCharAt(i, ' ');
      if (tmp == '*' && tmpNext == '/') {
        script.setCharAt(i + 1, ' ');
        return i + 1;
      }
    }
    return script.length();
  }

  /**
   * The PAC helper functions below delegate to pacHelper, which stays null until findProxyForUrl
   * has run; calling them earlier throws a NullPointerException.
   */
  public boolean isInNet(String host, String pattern, String mask) {
    return pacHelper.isInNet(host, pattern, mask);
  }

  public boolean isPlainHostName(String plainHost) {
    return pacHelper.isPlainHostName(plainHost);
  }

  public boolean shExpMatch(String str, String shExp) {
    return pacHelper.shExpMatch(str, shExp);
  }

  public boolean isResolvable(String host) {
    return pacHelper.isResolvable(host);
  }

  public boolean dnsDomainIs(String host, String domain) {
    return pacHelper.dnsDomainIs(host, domain);
  }

  public boolean localHostOrDomainIs(String hostdom, String fqdn) {
    return pacHelper.localHostOrDomainIs(hostdom, fqdn);
  }

  public int dnsDomainLevels(String host) {
    return pacHelper.dnsDomainLevels(host);
  }

  public String dnsResolve(String host) {
    return pacHelper.dnsResolve(host);
  }

  public String myIpAddress() {
    return pacHelper.myIpAddress();
  }

  public boolean dateRange(int day) {
    return pacHelper.matchesDayOrYear(day);
  }

  public boolean dateRange(String month) {
    return pacHelper.isCurrentMonth(month);
  }

  public boolean dateRange(int day1, int day2) {
    return pacHelper.dayOfMonthInRange(day1, day2);
  }

  public boolean dateRange(String month1, String month2) {
    return pacHelper.monthInRange(month1, month2);
  }

  public boolean dateRange(int day1, String gmt) {
    return pacHelper.dayMatchesGmt(day1, gmt);
  }

  public boolean dateRange(String month1, String month2, String gmt) {
    return pacHelper.monthRangeGmt(month1, month2, gmt);
  }

  public boolean dateRange(int day1, int day2, String gmt) {
    return pacHelper.dayRangeGmt(day1, day2, gmt);
  }

  public boolean dateRange(int d1, String m1, int d2, String m2) {
    return pacHelper.dateRangeDayMonth(d1, m1, d2, m2);
  }

  public boolean dateRange(int d1, String m1, int d2, String m2, String gmt) {
    return pacHelper.dateRangeDayMonthGmt(d1, m1, d2, m2, gmt);
  }

  public boolean dateRange(String m1, int y1, String m2, int y2) {
    return pacHelper.dateRangeMonthYear(m1, y1, m2, y2);
  }

  public boolean dateRange(String m1, int y1, String m2, int y2, String gmt) {
    return pacHelper.dateRangeMonthYearGmt(m1, y1, m2, y2, gmt);
  }

  public boolean dateRange(int d1, String m1, int y1, int d2, String m2, int y2) {
    return pacHelper.dateRangeFull(d1, m1, y1, d2, m2, y2);
  }

  public boolean dateRange(int d1, String m1, int y1, int d2, String m2, int y2, String gmt) {
    return pacHelper.dateRangeFullGmt(d1, m1, y1, d2, m2, y2, gmt);
  }

  public boolean timeRange(int hour) {
    return pacHelper.matchesHour(hour);
  }

  public boolean timeRange(int hour, String gmt) {
    return pacHelper.matchesHourGmt(hour, gmt);
  }

  public boolean timeRange(int hour1, int hour2) {
    return pacHelper.hourInRange(hour1, hour2);
  }

  public boolean timeRange(int hour1, int hour2, String gmt) {
    return pacHelper.hourInRangeGmt(hour1, hour2, gmt);
  }

  public boolean timeRange(int hour1, int min1, int hour2, int min2) {
    return pacHelper.timeRangeHourMinute(hour1, min1, hour2, min2);
  }

  public boolean timeRange(int hour1, int min1, int hour2, int min2, String gmt) {
    return pacHelper.timeRangeHourMinuteGmt(hour1, min1, hour2, min2, gmt);
  }

  public boolean timeRange(int hour1, int min1, int sec1, int hour2, int min2, int sec2) {
    return pacHelper.timeRangeFull(hour1, min1, sec1, hour2, min2, sec2);
  }

  public boolean timeRange(int hour1, int min1, int sec1, int hour2, int min2, int sec2, String gmt) {
    return pacHelper.timeRangeFullGmt(hour1, min1, sec1, hour2, min2, sec2, gmt);
  }

  public boolean weekdayRange(String day) {
    return pacHelper.matchesCurrentWeekdayName(day);
  }

  public boolean weekdayRange(String wd1, String wd2) {
    return pacHelper.weekdayRange(wd1, wd2);
  }

  public boolean weekdayRange(String wd1, String wd2, String gmt) {
    return pacHelper.weekdayRangeGmt(wd1, wd2, gmt);
  }

  public java.lang.String getParameter(java.lang.String str) {
    // Every applet parameter, including name, goes through fixEncoding.
    return IcaProfileHelper.fixEncoding(super.getParameter(str));
  }

  public abstract boolean isConnected();

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A ClassNotFoundException is converted into an Error, so it escapes the catch clauses that
      // handle Exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
