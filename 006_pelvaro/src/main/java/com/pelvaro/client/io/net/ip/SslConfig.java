/*
 * Holds SSL proxy settings for a connection: whether SSL is on, the proxy host and port, a cipher
 * connection model, and a list of CA certificate resource names, read from an IcaProfile or set by
 * callers. A static initializer looks up an external SSL library by reflection once per class
 * load; if a lookup throws one of the caught exceptions, every reflected handle is nulled and
 * isReflectionUnavailable reports true. createConnectionModel uses those handles to build a
 * library connection-model object with the allowed protocols, the common name and the certificates
 * loaded as classpath resources. The common name stays null until setCommonNameIfAllowed is called
 * with the real host.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.Configuration;
import com.pelvaro.client.ConnectionSettings;
import com.pelvaro.client.FrameProvider;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netscape.security.PrivilegeManager;

public class SslConfig implements Cloneable, Configuration {

    private boolean enabled = false;

    // SSLProxyHost
    private String host;

    /**
     * Null until setCommonNameIfAllowed runs; createConnectionModel passes it to the model's
     * setCommonName as it stands.
     */
    private String commonName;
    /**
     * Checked by setCommonNameIfAllowed; resetCommonName sets it back to true.
     */
    private boolean commonNameAllowed = true;

    // SSLProxyPort
    private int port;

    /**
     * Values for connectionModel; getConnectionModelName and createConnectionModel treat any value
     * other than COM or GOV as ALL, and the default int 0 is ALL.
     */
    public static final int CONNECTION_ALL = 0;
    public static final int CONNECTION_COM = 1;
    public static final int CONNECTION_GOV = 2;

    // SSLCiphers (Com, Gov, All)
    private int connectionModel;

    /**
     * Number of leading entries of caCertificates that createConnectionModel loads. It stays 0,
     * with caCertificates null, when the profile gives a negative SSLNoCACerts.
     */
    private int caCertCount;

    /**
     * Resource names used when SSLNoCACerts is 0 or absent; useDefaultCaCertificates copies them
     * into a new array rather than sharing this one.
     */
    private static String[] DEFAULT_CA_CERTS =
            {
                "Class4PCA_G2_v2.crt",
                "Class3PCA_G2_v2.crt",
                "BTCTRoot.crt",
                "GTECTGlobalRoot.crt",
                "GTECTRoot.crt",
                "Pcs3ss_v4.crt",
                "SecureServer.crt"
    };
    /**
     * Entries can be null when an SSLCACert key is missing from the profile.
     */
    private String[] caCertificates;

    // Reflection fields
    private static Class connectionModelClass;
    private static Class govConnectionModelClass;
    private static Class comConnectionModelClass;
    private static Class allConnectionModelClass;
    private static Method setCommonNameMethod;
    private static Method addCaCertificateStreamMethod;
    private static Method addCaCertificateFileMethod;
    private static Class sslProtocolVersionClass;
    private static Method addAllowedProtocolMethod;
    private static Method removeAllowedProtocolMethod;
    private static Field sslv30Field;
    private static Field tlsv10Field;
    private static Object sslv30Value;
    private static Object tlsv10Value;
    /**
     * Set only by the catch blocks in initReflection; once true it is never cleared.
     */
    private static boolean reflectionFailed = false;

    // Class variables
    static Class frameClass;
    /**
     * Parameter-type caches for getMethod, each filled on first use through loadClass. They have
     * no initializers, so nothing resets what the static block assigns.
     */
    static Class stringClass;
    static Class inputStreamClass;
    static Class fileClass;

    static {
        // Runs once at class initialization, so every instance shares the reflected handles.
        initReflection();
    }

    private static void initReflection() {
        try {
            // The library's default authenticator is given the application frame before any other
            // lookup; if this step throws a caught exception, the later lookups are skipped and
            // all handles are nulled.
            Class authSocketFactory = Class.forName("com.pelvaro.sdk.security.SocketFactory");
            Method setDefaultAuthenticator = authSocketFactory.getMethod(
                                        "setDefaultAuthenticator", new Class[] { frameClass == null ? (frameClass = loadClass("java.awt.Frame")) : frameClass });
            setDefaultAuthenticator.invoke(null, new Object[] { FrameProvider.getFrame() });

            connectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
            govConnectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.GOVConnectionModel");
            comConnectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.COMConnectionModel");
            allConnectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ALLConnectionModel");
            setCommonNameMethod = connectionModelClass.getMethod("setCommonName",new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
            addCaCertificateStreamMethod = connectionModelClass.getMethod("addCACertificate",new Class[] { inputStreamClass == null ? (inputStreamClass = loadClass("java.io.InputStream")) : inputStreamClass });
            // The two addCACertificate overloads are told apart only by parameter type,
            // InputStream here and File here.
            addCaCertificateFileMethod = connectionModelClass.getMethod("addCACertificate",new Class[] { fileClass == null ? (fileClass = loadClass("java.io.File")) : fileClass });
            sslProtocolVersionClass = Class.forName("com.pelvaro.sdk.security.ssl.SslProtocolVersion");
            sslv30Field = sslProtocolVersionClass.getField("SSLV30");
            tlsv10Field = sslProtocolVersionClass.getField("TLSV10");
            // The protocol constants are read once as static field values and later passed to
            // addAllowedProtocol.
            sslv30Value = sslv30Field.get(null);
            tlsv10Value = tlsv10Field.get(null);
            addAllowedProtocolMethod =
                    connectionModelClass.getMethod("addAllowedProtocol", new Class[] { sslProtocolVersionClass });
            removeAllowedProtocolMethod =
                    connectionModelClass.getMethod("removeAllowedProtocol", new Class[] { sslProtocolVersionClass });
        } catch (NoSuchFieldException e) {
            // Each catch below nulls the same handles, so a partial lookup never leaves some set
            // and others not. createConnectionModel uses the handles without null checks, so
            // callers check isReflectionUnavailable first.
            reflectionFailed = true;
            allConnectionModelClass = null;
            comConnectionModelClass = null;
            govConnectionModelClass = null;
            connectionModelClass = null;
            addCaCertificateFileMethod = null;
            addCaCertificateStreamMethod = null;
            setCommonNameMethod = null;
            removeAllowedProtocolMethod = null;
            addAllowedProtocolMethod = null;
            sslProtocolVersionClass = null;
            tlsv10Field = null;
            sslv30Field = null;
            tlsv10Value = null;
            sslv30Value = null;
        }
        catch(NoSuchMethodException e) {
            reflectionFailed = true;
            allConnectionModelClass = null;
            comConnectionModelClass = null;
            govConnectionModelClass = null;
            connectionModelClass = null;
            addCaCertificateFileMethod = null;
            addCaCertificateStreamMethod = null;
            setCommonNameMethod = null;
            removeAllowedProtocolMethod = null;
            addAllowedProtocolMethod = null;
            sslProtocolVersionClass = null;
            tlsv10Field = null;
            sslv30Field = null;
            tlsv10Value = null;
            sslv30Value = null;
        } 
        catch(ClassNotFoundException e) {
            reflectionFailed = true;
            allConnectionModelClass = null;
            comConnectionModelClass = null;
            govConnectionModelClass = null;
            connectionModelClass = null;
            addCaCertificateFileMethod = null;
            addCaCertificateStreamMethod = null;
            setCommonNameMethod = null;
            removeAllowedProtocolMethod = null;
            addAllowedProtocolMethod = null;
            sslProtocolVersionClass = null;
            tlsv10Field = null;
            sslv30Field = null;
            tlsv10Value = null;
            sslv30Value = null;
        } 
        catch(IllegalAccessException e) {
            reflectionFailed = true;
            allConnectionModelClass = null;
            comConnectionModelClass = null;
            govConnectionModelClass = null;
            connectionModelClass = null;
            addCaCertificateFileMethod = null;
            addCaCertificateStreamMethod = null;
            setCommonNameMethod = null;
            removeAllowedProtocolMethod = null;
            addAllowedProtocolMethod = null;
            sslProtocolVersionClass = null;
            tlsv10Field = null;
            sslv30Field = null;
            tlsv10Value = null;
            sslv30Value = null;
        }
        catch(InvocationTargetException e) {
            reflectionFailed = true;
            allConnectionModelClass = null;
            comConnectionModelClass = null;
            govConnectionModelClass = null;
            connectionModelClass = null;
            addCaCertificateFileMethod = null;
            addCaCertificateStreamMethod = null;
            setCommonNameMethod = null;
            removeAllowedProtocolMethod = null;
            addAllowedProtocolMethod = null;
            sslProtocolVersionClass = null;
            tlsv10Field = null;
            sslv30Field = null;
            tlsv10Value = null;
            sslv30Value = null;
        }
        catch(ClassFormatError e) {
            // A malformed library class file is handled the same way as a missing class.
            reflectionFailed = true;
            allConnectionModelClass = null;
            comConnectionModelClass = null;
            govConnectionModelClass = null;
            connectionModelClass = null;
            addCaCertificateFileMethod = null;
            addCaCertificateStreamMethod = null;
            setCommonNameMethod = null;
            removeAllowedProtocolMethod = null;
            addAllowedProtocolMethod = null;
            sslProtocolVersionClass = null;
            tlsv10Field = null;
            sslv30Field = null;
            tlsv10Value = null;
            sslv30Value = null;
        }
    }

    public final static boolean isReflectionUnavailable() {
        return reflectionFailed;
    }

    /**
     * Leaves SSL disabled, host null, port 0, the ALL connection model and no certificates.
     */
    public SslConfig() { }

    /**
     * Each setting is read from the connection's own profile first, then from the WFClient section
     * of the user profile.
     */
    SslConfig(IcaProfile config) {
        int absentValue = -1;
        Boolean enabledValue = config.getBooleanObject("SSLEnable");
        if(enabledValue == null) {
            // Fall back onto the WFClient section of the user profile.
            enabledValue = config.getBooleanObjectInSection(
                "user","WFClient","SSLEnable");
        }
        // Absent from both sections means SSL is off.
        if(enabledValue == null) {
            enabled = false;
        }
        else {
            enabled = enabledValue.booleanValue();
        }

        host = config.getString("SSLProxyHost",null);
        if(host == null) {
            host = config.getStringWithDefault(
                "user",
                "WFClient","SSLProxyHost","*");
        }
        // An empty host is treated like an absent one and becomes the wildcard.
        if("".equals(host))
            host = "*";
        // A host:port value is split at the last colon, so "gw:8443" gives host "gw" and port
        // 8443. A suffix that is not a number makes parseInt throw NumberFormatException out of
        // the constructor.
        int colon = host.lastIndexOf(':');
        if(colon != -1) {
            String portStr = host.substring(colon + 1);
            port = Integer.parseInt(portStr);
            host = host.substring(0,colon);
        }
        else {
            // Radix 10, with -1 marking absence; the user profile fallback defaults to 443.
            port = config.getInt("SSLProxyPortNumber",10,absentValue);
            if(port == absentValue) {
                port = config.getIntInSection(
                    "user",
                    "WFClient","SSLProxyPortNumber",10,443);
            }
        }
        resetCommonName(config);
        String connectionModelValue = config.getString("SSLCiphers",null);
        if(connectionModelValue == null) {
            connectionModelValue = config.getStringWithDefault(
                "user",
                "WFClient","SSLCiphers","");
        }
        // The match ignores case, so "gov" selects GOV; an empty or unknown value selects ALL.
        connectionModel = "Com".equalsIgnoreCase(connectionModelValue)
                            ?   CONNECTION_COM
                            :   "Gov".equalsIgnoreCase(connectionModelValue)
                                ?   CONNECTION_GOV
                                :   CONNECTION_ALL;

        // In the user-profile fallback, 0 means the default certificate list is used.
        int noCaCerts = config.getInt("SSLNoCACerts",10,absentValue);
        if(noCaCerts == absentValue) {
            noCaCerts = config.getIntInSection(
                "user",
                "WFClient","SSLNoCACerts",10,0); // Presume none are installed
        }
        caCertCount = 0;
        loadCaCertificates(config,noCaCerts);
    }

    private void resetCommonName(IcaProfile config) {
        commonName = null; // Delay until client knows what host is used
        commonNameAllowed = true; // even when host == *
    }

    /**
     * Negative counts load nothing. Zero selects the defaults. A positive count n reads the keys
     * SSLCACert0 to SSLCACert(n-1).
     */
    private void loadCaCertificates(IcaProfile config, int noCaCerts) {
        if(noCaCerts < 0)
            return;
        if(noCaCerts == 0) {
            useDefaultCaCertificates();
            return;
        }
        caCertificates = new String[noCaCerts];
        caCertCount = 0;

        // The keys are read only from the connection profile, with no WFClient fallback. A missing
        // key stores null and still advances the count, so noCaCerts 2 always gives caCertCount 2.
        for(int i = 0; i < noCaCerts; ++i) {
            caCertCount = storeCaCertificate(caCertCount,
                config.getString("SSLCACert" + i,null));
        }
    }

    private void useDefaultCaCertificates() {
        caCertCount = DEFAULT_CA_CERTS.length;
        caCertificates = new String[caCertCount];
        System.arraycopy(DEFAULT_CA_CERTS,0,caCertificates,0,caCertCount);
    }

    /**
     * Returns the next free index, which the caller stores back into caCertCount.
     */
    private int storeCaCertificate(int i, String v) {
        caCertificates[i] = v;
        return i + 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns a new array holding the first caCertCount entries, so callers cannot change the
     * stored list; it is empty when none are configured.
     */
    public String[] getCaCertificates() {
        int noCaCerts = caCertCount < 0
                            ? 0
                            : caCertCount;
        String[] certificates = new String[noCaCerts];
        if(caCertificates != null)
            System.arraycopy(caCertificates,0,certificates,0,noCaCerts);
        return certificates;
    }

    public int getConnectionModel() {
        return connectionModel;
    }

    public String getConnectionModelName() {
        switch(connectionModel) {
            case CONNECTION_COM: return "Com";
            case CONNECTION_GOV: return "Gov";
            default:             return "All";
        }
    }

    public Object createConnectionModel()
        throws IOException
    {
        // Reading the classpath certificate resources may need the browser property-read privilege
        // outside a trusted context.
        if(!ConnectionSettings.isTrustedContext()) {
            if(ClientFlags.needsPrivilegeEnable()) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            }
        }
        try {
            Object model;

            // A single instance is created per call, and the class is chosen from the stored
            // connection model.
            switch(connectionModel) {
                case CONNECTION_COM:
                    model = comConnectionModelClass.newInstance();
                    break;
                case CONNECTION_GOV:
                    model = govConnectionModelClass.newInstance();
                    break;
                default:
                    model = allConnectionModelClass.newInstance();
                    break;
            }

            // Both TLSV10 and SSLV30 are added as allowed protocols on every model.
            addAllowedProtocolMethod.invoke(model,new Object[] { tlsv10Value });
            addAllowedProtocolMethod.invoke(model,new Object[] { sslv30Value });
            // If setCommonNameIfAllowed has not run yet, null is passed here.
            setCommonNameMethod.invoke(model,new Object[] { commonName });

            for(int i = 0; i < caCertCount; ++i) {
                // The leading slash makes the name resolve from the classpath root, not relative
                // to this package. A null entry is looked up as "/null".
                InputStream input =
                    getClass().getResourceAsStream("/" + caCertificates[i]);
                if(input == null) {
                    // The first missing resource aborts the whole model, and the partly filled
                    // model is discarded.
                    throw new CertificateNotAvailableException(caCertificates[i]);
                }
                addCaCertificateStreamMethod.invoke(model,
                                new Object[] {input});
            }
            return model;
        }
        catch(IllegalAccessException e) {
            // Reflection access and instantiation failures keep only their message text.
            throw new IllegalArgumentException(e.getMessage());
        }
        catch(InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        catch(InvocationTargetException e) {
            // An IOException thrown inside the library reaches the caller unchanged. Any other
            // cause is wrapped with the EXC_LIBRARY_INVALID key in category 0.
            Throwable cause = e.getTargetException();
            if(cause instanceof IOException)
                throw (IOException) cause;
            throw new IcaException(IcaException.ERROR_CATEGORY_0,
                    "EXC_LIBRARY_INVALID",cause);
        }
    }

    public boolean isWildcardHost() {
        return "*".equals(host);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getCommonName() {
        return commonName;
    }

    /**
     * Null becomes the wildcard; unlike the profile constructor, an empty string is kept as it is.
     */
    public void setHost(String host) {
        if(host != null)
            this.host = host;
        else
            this.host = "*";
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * With host "*" a call with "srv1" sets commonName to "srv1"; with host "gw" it sets "gw"
     * whatever is passed.
     */
    public void setCommonNameIfAllowed(String host) {
        if(commonNameAllowed) {
            commonName =
                isWildcardHost()
                    ? host
                    : this.host;
        }
    }

    /**
     * Object.clone is shallow, so the copy shares the caCertificates array with the original.
     */
    public SslConfig copy() {
        try {
            return (SslConfig) this.clone();
        }
        catch(CloneNotSupportedException e) {
            throw new InternalError("SSLConfig.copy() failed!");
        }
    }

    /**
     * With SSL enabled, host "gw", common name "srv" and port 443 this gives "SSLConfig
     * gw(srv)/443"; with SSL disabled it gives "SSLConfig disabled".
     */
    public String toString() {
        return "SSLConfig "
            + (enabled
               ? (commonName == null ? host : (host + "(" + commonName + ")"))
                    + "/" + port
               : "disabled")
        ;
    }

    /**
     * Used by initReflection for JDK parameter types. A missing class surfaces as
     * NoClassDefFoundError, which initReflection does not catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
