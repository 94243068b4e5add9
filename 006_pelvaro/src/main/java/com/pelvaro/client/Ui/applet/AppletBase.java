/*
 * Works out which proxy the applet should use. fetchSettings gets proxy properties either from a
 * class loaded by name through reflection or from ProxyDetector, depending on Platform checks.
 * queryProxy downloads a proxy auto-config script, puts the PacScript header in front of it and a
 * FindProxyForURL call after it, blanks comments and flattens whitespace, then runs it in the
 * page's JavaScript window through reflective JSObject calls and reads the result back. The PAC
 * helper methods hand off to the PacScript that queryProxy creates, so queryProxy must have run at
 * least once before they are called.
 */
package com.pelvaro.client.Ui.applet;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import netscape.security.PrivilegeManager;

import com.pelvaro.client.Platform;
import com.pelvaro.client.SecurityState;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.io.net.ip.ProxyAuthProvider;
import com.pelvaro.client.io.net.ip.ProxyProviderRegistry;
import com.pelvaro.client.util.AppletRegistry;

/**
 * AppletBase - base class of the client applet. Resolves proxy settings
 * and evaluates proxy auto-config scripts.
 */
public abstract class AppletBase extends Applet implements ProxyAuthProvider 
{
    /**
     * Looked up with Class.forName only when Platform reports native proxy settings; the class
     * must have a static, no-argument getProxyProperties method that returns ProxyProperties.
     */
    private static final String PROXY_CLASS_NAME = "com.pelvaro.client.Ui.applet.k";
    /**
     * Empty argument and parameter-type arrays used for the reflective calls to methods that take
     * no arguments.
     */
    private static final Object[] NO_ARGS = new Object[0];
    private static final Class[] NO_ARG_TYPES = new Class[0];

    /**
     * Replaced on every queryProxy call; all PAC helper methods below read it.
     */
    private PacScript pacScript = null;
    /**
     * Created and started on its own thread by startup, then passed to each new PacScript.
     */
    private BackgroundWorker backgroundWorker = null;

    /**
     * The "name" parameter after getParameter's normalization; queryProxy puts it into the script
     * prefix.
     */
    private String appName;
    private ProxyProperties proxyProperties = null;
    private String proxyAddress;
    /**
     * Script text that queryProxy builds and then rewrites in place; the skip helpers work on this
     * field rather than on a parameter.
     */
    private StringBuffer script;

    /**
     * Class objects filled in lazily by queryProxy for its reflective getMethod signatures, then
     * reused.
     */
    static Class appletClass;
    static Class stringClass;
     
    // Plugin init is run in its own thread; wait for it to finish.
    public final void init()
    {
        try {
            // Starting the thread and then joining it makes init synchronous: init returns only
            // when InitThread ends, unless the wait is interrupted, which is ignored.
            Thread T = new InitThread(this,"ICAApplet init Thread");
            T.start();
            T.join();
        }
        catch (InterruptedException ie){
            //We don't really want to react to this exception.
        }
    }
    
    protected void startup() { 
        appName = getParameter("name");

        // Registers this applet as the proxy auth provider before the background worker starts.
        ProxyProviderRegistry.setProvider(this);
        
        AppletRegistry.register(this);
        backgroundWorker = new BackgroundWorker();
        new Thread(backgroundWorker).start();
    }
     
    public ProxyProperties fetchSettings() throws IOException {
        // Where available, the native proxy settings are read through a
        // class loaded by name; otherwise the portable detector is used.
        
        Method m;
            
        // Three cases: a native reader loaded by name, the portable ProxyDetector, or an
        // AppletException. The result is also kept in proxyProperties.
        if (Platform.hasNativeProxySettings()) {
            try {
                // Any failure to find the class or its method is rethrown as an IOException that
                // keeps only the message.
                Class cls = Class.forName(PROXY_CLASS_NAME);
                m = cls.getMethod("getProxyProperties",NO_ARG_TYPES);
            }
            catch (Exception e) { 
                throw new IOException (e.getMessage()); 
            }
                
            try {
                // A static method, so it is invoked with a null target; anything it throws arrives
                // wrapped in InvocationTargetException.
                proxyProperties = (ProxyProperties)m.invoke(null, NO_ARGS);
            }
            catch (InvocationTargetException e) {
                throw new AppletException("PROPERTY_ACCESS_ERROR", e);
            }
            catch (IllegalAccessException iae) {
                throw new AppletException("PROPERTY_ACCESS_ERROR", iae);
            }
        }
        else if (Platform.isSupportedOs() || (Platform.getPlatformVersion() >= 6.0) || (Platform.isSupportedVm())) {
            proxyProperties = new ProxyDetector().readProxyProperties();
        }
        else {
            throw new AppletException("PLATFORM_NOT_SUPPORTED");
        }
        
        return proxyProperties;
    }
    
    /**
     * Returns the proxy string the PAC script gives for destinationUrl and targetHost. If the
     * script can't be fetched it returns "DIRECT" only when both preferRemote flags are true, and
     * otherwise throws INVALID_PAC_URL; failures while running the script become
     * EXC_JAVASCRIPT_ERROR or PAC_GENERAL_ERROR.
     */
    public String queryProxy(String destinationUrl, String targetHost, 
        String pacAutoConfigUrl, boolean preferRemote, boolean preferRemoteIfError) throws IOException
    {
        String localvars;

        // localvars is a JavaScript array literal: with no name it is "[0];", and the name my'app
        // gives "['my\'app'];".
        if (appName == null) { 
            localvars = "[0];"; 
        }
        else { 
            localvars = "['" + escapeScriptString(appName) + "'];"; 
        }            
            
        // Request the UniversalConnect privilege to fetch the PAC file and
        // run the script it contains.
        if ((!SecurityState.isPrivilegeGranted()) && Platform.needsNetscapePrivileges())
            PrivilegeManager.enablePrivilege("UniversalConnect");

        InputStream is = null;
        String autoConfigScript = "";
        String hostName = "";
        IOException ex = null;

        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it is
            // caught the same way as a connection failure.
            URL pacURL= new URL(pacAutoConfigUrl);

            hostName = pacURL.getHost();
            String pacFileName = pacURL.getFile();

            URLConnection conn = pacURL.openConnection();
            // Caching is off, so every call fetches a fresh copy of the script.
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.connect();
            is = conn.getInputStream();
        }
        catch (IOException ioe) {
            ex = ioe;
        }

        // is stays null only when the catch above ran.
        if (is == null) {
            // if all else fails and we have direct access then do it.
            if (preferRemoteIfError && preferRemote) {
                return "DIRECT";
            }
            else {
                // we failed to get the pac script from the given host
                throw new AppletException("INVALID_PAC_URL", ex, new Object[] { pacAutoConfigUrl});
            }
        }

        pacScript = new PacScript(localvars, backgroundWorker);
        script = new StringBuffer(pacScript.getScriptHeader());
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is);
            // Reads 512 chars at a time until read returns -1. No charset is given, so the
            // platform default decodes the script.
            char[] cbuf = new char[512];
            while (true) {
                int rc = isr.read(cbuf, 0, cbuf.length);
                if (rc == -1) break;
                script.append(cbuf, 0, rc);
            }
        }
        finally {
            // Closing the reader in finally also closes the connection stream, even when a read
            // throws.
            if (isr!=null)
                isr.close();
        }
        // The call stores its result in the global returnedAddress, which getMember reads back
        // later. Escaping keeps the arguments inside the quotes: host a'b becomes 'a\'b'. A null
        // argument becomes the text null.
        script.append("var  returnedAddress = "+ "FindProxyForURL('" + escapeScriptString(destinationUrl)
            + "' , '" + escapeScriptString(targetHost) + "');");

        /**
        * Removes comments outside of quoted strings and turns whitespace
        * other than line breaks into plain spaces.
        */
        boolean dquote = false;
        // These flags track whether the scan is inside a quoted string, so comment markers inside
        // strings are left alone. A quote of one kind inside a string of the other kind doesn't
        // toggle.
        boolean squote = false;
        char curr;
        char prev = ' ';
        char next = ' ';

        // setCharAt never changes the length, so the bound stays the same while comments are
        // blanked.
        for (int i = 0; i < script.length(); i++) {

            curr = script.charAt(i);

            if ((curr == '\'') && (!dquote)) {
                squote = !squote;
            }
            else if ((curr == '"') && (!squote)) {
                dquote = !dquote;
            }

            if (i > 1) {
                prev = script.charAt(i-1);
            }
            if (i < script.length() - 1) {
                next = script.charAt(i+1);
            }

            /** we have a possible comment to remove.
            */
            if ((curr == '/') && (next == '/') && (!squote) && (!dquote)) {
                // Returns the index just before the '\n', so the loop's i++ lands on the newline
                // and line breaks survive.
                i = skipLineComment(i);
            }
            else if((curr == '/') && (next == '*') && (!squote) && (!dquote)) {
                // Returns the index of the closing '/', so the scan goes on after the comment.
                i = skipBlockComment(i);
            }

            /** handle whitespace by replacing everything but line breaks with ' '.
            */
            if (Character.isWhitespace(curr) && curr != '\n' && curr != '\r') {
                // Tabs and other whitespace become plain spaces; '\n' and '\r' are kept.
                script.setCharAt(i, ' ');
            }
        }

        try
        {
            // JSObject is found only at run time; if it is missing, the ClassNotFoundException
            // ends up as PAC_GENERAL_ERROR in the last catch.
            Class jsObjClass = Class.forName("netscape.javascript.JSObject");

            // loadClass turns a missing class into NoClassDefFoundError, an Error, which none of
            // the catches below handle.
            Method jsObjGetWindow = jsObjClass.getMethod("getWindow",
                appletClass==null ?
                (appletClass=loadClass("java.applet.Applet")) : appletClass);

            Method jsObjEval = jsObjClass.getMethod("eval",
                stringClass==null ?
                (stringClass=loadClass("java.lang.String")) : stringClass);

            Method jsObjGetMember = jsObjClass.getMethod("getMember",
                stringClass==null ?
                (stringClass=loadClass("java.lang.String")) : stringClass);

            // getWindow is static, so the target is null; it returns the window object of the page
            // holding this applet.
            Object o = jsObjGetWindow.invoke(null,this);

            // Evaluating defines the script's functions and sets returnedAddress.
            jsObjEval.invoke(o,script.toString());
            Object tmp = jsObjGetMember.invoke(o,"returnedAddress");

            // Only a String other than "undefined" is accepted; a null or any other value throws a
            // RuntimeException that the catch below turns into PAC_GENERAL_ERROR.
            if ((tmp != null) && (tmp instanceof String) && (!tmp.equals("undefined"))) {
                proxyAddress = (String)tmp;
            }
            else {
                throw new RuntimeException("Invalid return from the proxy autoconfiguration file");
            }
        }
        catch (InvocationTargetException ite)
        {
            // Errors raised while the script runs arrive here, wrapped by the reflective invoke.
            throw new AppletException("EXC_JAVASCRIPT_ERROR", ite);
        }
        catch (RuntimeException re) {
            throw new AppletException("PAC_GENERAL_ERROR", re);
        }
        catch (Exception e)
        {
            throw new AppletException("PAC_GENERAL_ERROR", e);
        }
       // The result is also left in proxyAddress.
       return proxyAddress;
    } 

    // escape a value for use inside a single-quoted script string
    private static String escapeScriptString(String s) {
        // null is returned unchanged, not as an empty string.
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Each backslash and single quote gets a backslash in front of it, so a\b' becomes
            // a\\b\'.
            if ((ch == '\\') || (ch == '\'')) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }


    /**
     * Starting at the first '/', blanks every char up to but not including '\n' and returns the
     * index just before that newline. With no newline, it blanks to the end and returns the
     * length, which ends the caller's loop.
     */
    private synchronized int skipLineComment(int i) {
        while (i < script.length()) {
            char curr = script.charAt(i);
            if (curr == '\n') {
                return i - 1; // keep '\n'
            }
            script.setCharAt(i, ' ');
            i++;
        }
        return script.length();
    }

    private synchronized int skipBlockComment(int i) {
        while (i < script.length()) {
            char curr = script.charAt(i);
            char next = script.charAt(i+1);
            script.setCharAt(i, ' ');
            if ((curr == '*') && (next == '/')) {
                script.setCharAt(i+1, ' ');
                return i+1; // skip '*/'
            }
            i++;
        }
        return script.length();
    }

    /*
     * Proxy auto-config functions, delegated to the PAC script helper.
     */
    public boolean isInNet( String host, String pattern, String mask ) {            
        // This and each method below pass their arguments unchanged to the PacScript built by the
        // latest queryProxy call.
        return pacScript.isInNet(host,pattern,mask);
    }       

    public boolean isPlainHostName( String host ) {

        return pacScript.isPlainHostName(host);
    }
    
    public boolean shExpMatch( String host, String pattern ) {

        return pacScript.shExpMatch(host,pattern);
    }

    public boolean isResolvable( String host ) {    
        return pacScript.isResolvable(host);
    }
    
    public boolean dnsDomainIs( String host, String domain ) {    
        return pacScript.dnsDomainIs(host,domain); 
    }

    public boolean localHostOrDomainIs( String host, String hostdom ) {    
        return pacScript.localHostOrDomainIs(host,hostdom);
    }
    
    public int dnsDomainLevels( String host ) {
        return pacScript.dnsDomainLevels(host);
    }
    
    public String dnsResolve( String host ) {
        return pacScript.dnsResolve(host);
    }

    public String myIpAddress() {
        return pacScript.myIpAddress();
    }

    public boolean dateRange( int day ){
        return pacScript.dateRange(day);
    }

    public boolean dateRange( String month ){
        return pacScript.dateRange(month);
    }

    public boolean dateRange( int day1, int day2 ) {
        return pacScript.dateRange(day1,day2);
    }

    public boolean dateRange( String month1, String month2 ) {
        return pacScript.dateRange(month1, month2);
    }

    public boolean dateRange( int day, String month ) {
        return pacScript.dateRange(day, month);
    }

    public boolean dateRange( String month1, String month2, String gmt ) {
        return pacScript.dateRange(month1, month2, gmt);
    }

    public boolean dateRange( int day1, int day2, String gmt ) {
        return pacScript.dateRange(day1,day2,gmt);
    }

    public boolean dateRange( int day1, String month1, int day2, String month2 ){
        return pacScript.dateRange(day1,month1,day2,month2);
    }
    
    public boolean dateRange( int day1, String month1, int day2, String month2, String gmt ){
        return pacScript.dateRange(day1,month1,day2,month2, gmt);
    }

    public boolean dateRange( String month1, int year1, String month2, int year2 ){
        return pacScript.dateRange(month1, year1, month2, year2);
    }
    
    public boolean dateRange( String month1, int year1, String month2, int year2, String gmt ){
        return pacScript.dateRange(month1, year1, month2, year2, gmt);
    }

    public boolean dateRange( int day1, String month1, int year1, int day2, String month2, int year2 ){
        return pacScript.dateRange(day1,month1,year1,day2,month2,year2);
    }        
    
    public boolean dateRange( int day1, String month1, int year1, int day2, String month2, int year2, String gmt ){
        return pacScript.dateRange(day1,month1,year1,day2,month2,year2, gmt);
    }
    
    public boolean timeRange( int hour ) {
        return pacScript.timeRange(hour);
    }
    
    public boolean timeRange( int hour, String gmt ) {
        return pacScript.timeRange(hour, gmt);
    }

    public boolean timeRange( int hour1, int hour2 ) {
        return pacScript.timeRange(hour1, hour2);
    }    

    public boolean timeRange( int hour1, int hour2, String gmt ) {
        return pacScript.timeRange(hour1, hour2, gmt);
    }

    public boolean timeRange( int hour1, int min1, int hour2, int min2 ){
        return pacScript.timeRange(hour1,min1,hour2,min2);
    }
    
    public boolean timeRange( int hour1, int min1, int hour2, int min2, String gmt ){
        return pacScript.timeRange(hour1,min1,hour2,min2,gmt);
    }

    public boolean timeRange( int hour1, int min1, int sec1, int hour2, int min2, int sec2 ){
        return pacScript.timeRange(hour1,min1,sec1,hour2,min2,sec2);
    }
    
    public boolean timeRange( int hour1, int min1, int sec1, int hour2, int min2, int sec2, String gmt) {
        return pacScript.timeRange(hour1,min1,sec1,hour2,min2,sec2, gmt);
    }
    
    public boolean weekdayRange( String wd1 ) {
        return pacScript.weekdayRange(wd1);    
    }
    
    public boolean weekdayRange( String wd1, String wd2 ) {
        return pacScript.weekdayRange(wd1, wd2);
    }
    
    public boolean weekdayRange( String wd1, String wd2, String gmt ) {
        return pacScript.weekdayRange(wd1, wd2, gmt);
    }

    /**
     * Every parameter, including "name" read in startup, goes through ProfileUtil.normalizeValue.
     */
    public String getParameter(String s)
    {
        return (ProfileUtil.normalizeValue(super.getParameter(s)));
    }

    /**
     * Subclasses report whether they are connected.
     */
    public abstract boolean isConnected();

    /**
     * Loads a class by name, rethrowing a missing class as an error.
     */
    static Class loadClass(String cls) {
        // Missing classes are rethrown as NoClassDefFoundError with the same message.
        try {
                return Class.forName(cls);
        } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
