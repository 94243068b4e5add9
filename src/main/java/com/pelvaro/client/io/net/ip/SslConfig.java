/*
 * Reads SSL settings from a profile, looking up each one first as a plain key and then in the user
 * WFClient section. The constructor fixes the enabled flag, SSL host and port, cipher mode,
 * protocol mask and certificate list; setCommonName later fills in the name to verify.
 * createConnectionModel resolves SDK classes by reflection on first use and caches them in static
 * fields. It then builds a model of the class chosen by the cipher mode and loads the protocols,
 * common name and certificates into it.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;

/**
 * Container class for All the configuration parameters related to SSL. These
 * allow retrieving the values of the configurations, and also to generate
 * the configuration object used by the SDK when establishing a connection. 
 *
 */
public class SslConfig
implements ConfigurableItem
{
    /**
     * Stays false with the no-argument constructor; the profile constructor sets it from
     * SSLEnable.
     */
    private boolean enabled = false;

    /**
     * "*" means no fixed host, which isAnyHost and setCommonName test for.
     */
    private String proxyHost;
    private String commonName;
    /**
     * Set only to true in this class; while true, setCommonName may replace commonName.
     */
    private boolean autoCommonName = true;
    private int proxyPort;
    
    // The cipher modes that can be used in an SSLSocket
    public static final int CIPHERS_ALL = 0;
    public static final int CIPHERS_COM = 1;
    public static final int CIPHERS_GOV = 2;
    
    
    // The protocols that can be used in an SSLSocket.
    // These are bitmask flags; PROTOCOL_DETECT allows both SSLv3 and TLSv1.
    public static final int PROTOCOL_SSL = 1;
    public static final int PROTOCOL_TLS = 2;
    public static final int PROTOCOL_DETECT = PROTOCOL_SSL | PROTOCOL_TLS;


    /**
     * One of the CIPHERS_ constants; any value other than COM or GOV builds the ALL model.
     */
    private int cipherMode;
    /**
     * Number of leading caFiles entries in use; getCaCerts and createConnectionModel read only
     * these.
     */
    private int caCertCount;
    /**
     * Bitwise OR of PROTOCOL_ flags; createConnectionModel enables one SDK protocol for each set
     * bit.
     */
    private int protocolMask;
    /**
     * Set when the profile asks for zero certificates and key-store support exists, so local RSA
     * roots are loaded instead of bundled files.
     */
    private boolean useLocalRoots = false;

    /**
     * Classpath resource names used when zero certificates are requested without key-store
     * support; useDefaultCaCerts copies them into caFiles rather than sharing the array.
     */
    private static String[] defaultCaFiles = new String[] {
        "Class4PCA_G2_v2.crt", //$NON-NLS-1$
        "Class3PCA_G2_v2.crt", //$NON-NLS-1$
        "BTCTRoot.crt", //$NON-NLS-1$
        "GTECTGlobalRoot.crt", //$NON-NLS-1$
        "GTECTRoot.crt", //$NON-NLS-1$
        "Pcs3ss_v4.crt", //$NON-NLS-1$
        "SecureServer.crt" //$NON-NLS-1$
    };
    private String[] caFiles;


    /**
     * Reflection handles filled by initReflection; after any caught lookup failure, all of them
     * are null.
     */
    private static Class connectionModelClass;
    private static Class govModelClass;
    private static Class comModelClass;
    private static Class allModelClass;
    private static Method setCommonNameMethod;
    private static Method addCaStreamMethod;
    private static Method addCaFileMethod;
    private static Class protocolVersionClass;
    private static Method addAllowedProtocolMethod;
    private static Method removeAllowedProtocolMethod;
    private static Field sslv3Field;
    private static Field tlsv10Field;
    private static Object sslv3Value;
    private static Object tlsv10Value;
    /**
     * Set in the finally block, so a failed lookup is not retried.
     */
    private static boolean reflectionReady = false;

    /**
     * Resolves the SDK classes, methods and protocol constants, after first registering the shared
     * frame as the SDK socket factory's default authenticator.
     */
    private static void initReflection()
    {
        try {
            // The awtFrameClass cache is filled on first use by classForName, which raises
            // NoClassDefFoundError rather than one of the exceptions caught below.
            Class.forName("com.pelvaro.sdk.security.SocketFactory")
            .getMethod("setDefaultAuthenticator", awtFrameClass != null ? awtFrameClass : (awtFrameClass = classForName("java.awt.Frame")))
            .invoke(null, StringUtils.getSharedFrame());
            connectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
            govModelClass = Class.forName("com.pelvaro.sdk.security.ssl.GOVConnectionModel");
            comModelClass = Class.forName("com.pelvaro.sdk.security.ssl.COMConnectionModel");
            allModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ALLConnectionModel");
            setCommonNameMethod = connectionModelClass.getMethod("setCommonName", (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))));
            addCaStreamMethod = connectionModelClass.getMethod("addCACertificate", (inputStreamClass != null ? inputStreamClass : (inputStreamClass = classForName("java.io.InputStream"))));
            addCaFileMethod = connectionModelClass.getMethod("addCACertificate", fileClass != null ? fileClass : (fileClass = classForName("java.io.File")));

            protocolVersionClass = Class.forName("com.pelvaro.sdk.security.ssl.SslProtocolVersion");
            sslv3Field = protocolVersionClass.getField("SSLV30");
            tlsv10Field = protocolVersionClass.getField("TLSV10");
            // The protocol constants are static fields, so they are read with a null receiver and
            // reused for every model.
            sslv3Value = sslv3Field.get(null);
            tlsv10Value = tlsv10Field.get(null);
            addAllowedProtocolMethod = connectionModelClass.getMethod("addAllowedProtocol", protocolVersionClass);
            removeAllowedProtocolMethod = connectionModelClass.getMethod("removeAllowedProtocol", protocolVersionClass);
        }
        catch (NoSuchFieldException e)
        {
            // Each caught failure clears every handle, including ones already resolved, so a
            // caught failure leaves no partial set.
            allModelClass  =
                    comModelClass  =
                    govModelClass  =
                    connectionModelClass = null;
            addCaFileMethod  =
                    addCaStreamMethod  =
                    setCommonNameMethod = null;
            removeAllowedProtocolMethod = 
                    addAllowedProtocolMethod = null;
            protocolVersionClass = null;
            tlsv10Field = 
                    sslv3Field = null;
            tlsv10Value = 
                    sslv3Value = null;
        }
        catch (ClassNotFoundException e)
        {
            allModelClass  =
                    comModelClass  =
                    govModelClass  =
                    connectionModelClass = null;
            addCaFileMethod  =
                    addCaStreamMethod  =
                    setCommonNameMethod = null;
            removeAllowedProtocolMethod = 
                    addAllowedProtocolMethod = null;
            protocolVersionClass = null;
            tlsv10Field = 
                    sslv3Field = null;
            tlsv10Value = 
                    sslv3Value = null;
        }
        catch (IllegalAccessException e)
        {
            allModelClass  =
                    comModelClass  =
                    govModelClass  =
                    connectionModelClass = null;
            addCaFileMethod  =
                    addCaStreamMethod  =
                    setCommonNameMethod = null;
            removeAllowedProtocolMethod = 
                    addAllowedProtocolMethod = null;
            protocolVersionClass = null;
            tlsv10Field = 
                    sslv3Field = null;
            tlsv10Value = 
                    sslv3Value = null;
        }
        catch (NoSuchMethodException e)
        {
            allModelClass  =
                    comModelClass  =
                    govModelClass  =
                    connectionModelClass = null;
            addCaFileMethod  =
                    addCaStreamMethod  =
                    setCommonNameMethod = null;
            removeAllowedProtocolMethod = 
                    addAllowedProtocolMethod = null;
            protocolVersionClass = null;
            tlsv10Field = 
                    sslv3Field = null;
            tlsv10Value = 
                    sslv3Value = null;
        }
        catch (InvocationTargetException e)
        {
            allModelClass  =
                    comModelClass  =
                    govModelClass  =
                    connectionModelClass = null;
            addCaFileMethod  =
                    addCaStreamMethod  =
                    setCommonNameMethod = null;
            removeAllowedProtocolMethod = 
                    addAllowedProtocolMethod = null;
            protocolVersionClass = null;
            tlsv10Field = 
                    sslv3Field = null;
            tlsv10Value = 
                    sslv3Value = null;
        }
        catch (ClassFormatError e)
        {
            allModelClass  =
                    comModelClass  =
                    govModelClass  =
                    connectionModelClass = null;
            addCaFileMethod  =
                    addCaStreamMethod  =
                    setCommonNameMethod = null;
            removeAllowedProtocolMethod = 
                    addAllowedProtocolMethod = null;
            protocolVersionClass = null;
            tlsv10Field = 
                    sslv3Field = null;
            tlsv10Value = 
                    sslv3Value = null;
        }
        finally
        {
            reflectionReady = true;
        }
    }

    /**
     * Leaves every setting at its field default: disabled, no host, port 0, ALL ciphers, empty
     * protocol mask and no certificates.
     */
    public SslConfig()
    {
    }

    /**
     * Each setting is read as a top-level key before the user WFClient section, so a top-level
     * value wins.
     */
    SslConfig(IcaProfileReader reader)
    {
        Boolean b = reader.findBoolean("SSLEnable");
        if (b == null)
            b = reader.findBooleanInSection("user", "WFClient", "SSLEnable");
        
        // SSL stays off when SSLEnable is absent in both places.
        if (b == null) {
            this.enabled = false;
        }
        else {
            this.enabled = b.booleanValue();
        }

        this.proxyHost = reader.getString("SSLProxyHost", null);
        if (this.proxyHost == null) {
            this.proxyHost = reader.getStringWithDefault("user", "WFClient", "SSLProxyHost", "*");
        }
        // An empty host, like a missing one, becomes "*".
        if ("".equals(this.proxyHost)) {
            this.proxyHost = "*"; //$NON-NLS-1$
        }
        // A port after the last colon overrides the port keys, e.g. "gw:8443" gives host "gw" and
        // port 8443; without a colon the port keys apply, defaulting to 443.
        int position = this.proxyHost.lastIndexOf(':');
        if (position != -1) {
            // proxyPort is given after the colon
            this.proxyPort = Integer.parseInt(this.proxyHost.substring(position + 1));
            this.proxyHost = this.proxyHost.substring(0, position);
        }
        else {
            this.proxyPort = reader.getInt("SSLProxyPortNumber", 10, -1);
            if (this.proxyPort == -1) {
                this.proxyPort = reader.getIntInSection("user", "WFClient", "SSLProxyPortNumber", 10, 443);
            }
        }
        resetCommonName(reader);

        String sslCiphers = reader.getString("SSLCiphers", null);
        if (sslCiphers == null) {
            sslCiphers = reader.getStringWithDefault("user", "WFClient", "SSLCiphers", "");
        }

        // Case-insensitive, so "com" and "GOV" both match; empty or any other text selects ALL.
        this.cipherMode =   "Com".equalsIgnoreCase(sslCiphers)  ? CIPHERS_COM :
                            "Gov".equalsIgnoreCase(sslCiphers)  ? CIPHERS_GOV :
                                                                    CIPHERS_ALL;

        String sslProtocol = reader.getString("SecureChannelProtocol", null);
                if (sslProtocol == null) {
                        sslProtocol = reader.getStringWithDefault("user", "WFClient", "SecureChannelProtocol", "detect");
                }
                // "detect" and any unrecognised value allow both protocols; only "tls" or "ssl"
                // narrow the mask to one.
                if (sslProtocol.equalsIgnoreCase("detect")) {
                    this.protocolMask = PROTOCOL_DETECT;
                }
                else if (sslProtocol.equalsIgnoreCase("tls")) {
                    this.protocolMask = PROTOCOL_TLS;
                }
                else if (sslProtocol.equalsIgnoreCase("ssl")) {
                    this.protocolMask = PROTOCOL_SSL;
                }
                else {
                    this.protocolMask = PROTOCOL_DETECT;
                }

        
        // -1 marks the key as absent; the section fallback defaults to 0, which selects local or
        // default roots.
        int certCount = reader.getInt("SSLNoCACerts", 10, -1);
        if (certCount == -1) {
            certCount = reader.getIntInSection("user", "WFClient", "SSLNoCACerts", 10, 0);
        }

        // Reset before loading so that a negative count leaves no certificates; caFiles then stays
        // unallocated, and getCaCerts never reads it.
        this.caCertCount = 0;
        loadCaCerts(reader, certCount);
    }

    /**
     * Ignores the reader; the name stays null until setCommonName runs, and auto mode lets that
     * call set it.
     */
    private void resetCommonName(IcaProfileReader reader)
    {
        this.commonName = null; 
        this.autoCommonName = true;
    }

    /**
     * Negative counts load nothing and zero picks local roots or the bundled defaults. A positive
     * count reads SSLCACert0 through SSLCACert(count-1), in order.
     */
    private void loadCaCerts(IcaProfileReader reader, int count)
    {
        if (count < 0)
            return;

        if (count == 0) {
            if (PlatformInfo.hasKeyStoreSupport()) {
                this.useLocalRoots = true;
            } else {
                useDefaultCaCerts();
            }
            return;
        }

        caFiles = new String[count];
        this.caCertCount = 0;
        for (int i = 0; i < count; ++i) {
            // A missing key is stored as null, so caCertCount always ends equal to count.
            this.caCertCount = addCaCert(this.caCertCount, reader.getString("SSLCACert" + i, null));
        }
    }


    private void useDefaultCaCerts()
    {
        caCertCount = defaultCaFiles.length;
        caFiles = new String[caCertCount];
        System.arraycopy(defaultCaFiles, 0, caFiles, 0, caCertCount);
    }

    private int addCaCert(int index, String filename)
    {
        caFiles[index] = filename;
        return index + 1;
    }
    
    
    public boolean isEnabled()
    {
        return this.enabled;
    }

    void setEnabled(boolean value)
    {
        this.enabled = value;
    }


    
    /**
     * Returns a new array of the first caCertCount names, so callers cannot change caFiles; a
     * negative count yields an empty array.
     */
    public String[] getCaCerts()
    {
        int count = caCertCount < 0 ? 0 : caCertCount;
        String[] files = new String[count];
        if (count > 0) {
            System.arraycopy(caFiles, 0, files, 0, count);
        }
        return files;
    }
    

    public int getCipherMode()
    {
        return cipherMode;
    }


    /**
     * Text form of cipherMode, using the spellings the constructor accepts; any unknown mode shows
     * as "All".
     */
    public String getCipherName()
    {
        switch (cipherMode)
        {
        case CIPHERS_COM:
            return "Com";
        case CIPHERS_GOV:
            return "Gov";
        default:
            return "All";
        }
    }
    
    
    /**
     * Builds a new model on each call, throwing IOException when an SDK call fails with one.
     */
    public Object createConnectionModel() throws IOException
    {
        if (!reflectionReady) {
            initReflection();
        }

        Object model;

        try
        {
            switch (cipherMode)
            {
            case CIPHERS_COM:
                model = comModelClass.newInstance();
                break;

            case CIPHERS_GOV:
                model = govModelClass.newInstance();
                break;

            case CIPHERS_ALL:
            default:
                model = allModelClass.newInstance();
                break;
            }
            
            // Both protocols are removed first so that only the mask decides, e.g. mask 2 leaves
            // just the TLSV10 value enabled.
            removeAllowedProtocolMethod.invoke(model, sslv3Value);
            removeAllowedProtocolMethod.invoke(model, tlsv10Value);
            if ((protocolMask & PROTOCOL_SSL) != 0) {
                addAllowedProtocolMethod.invoke(model, sslv3Value);
            }
            if ((protocolMask & PROTOCOL_TLS) != 0) {
                addAllowedProtocolMethod.invoke(model, tlsv10Value);
            }
            // commonName is passed as is, and is null when setCommonName has not run.
            setCommonNameMethod.invoke(model, commonName);
            Vector localCACerts = null;
            
            if (useLocalRoots) {
                try {
                    // m.getLocalRootCertificates returns streams of the RSA certificates in the
                    // runtime's cacerts key store; any listed reflection failure is ignored,
                    // leaving no local roots.
                    localCACerts =  (Vector) Class.forName("com.pelvaro.client.io.net.ip.m")
                        .getMethod("getLocalRootCertificates")
                        .invoke(null);
                }
                catch (ClassNotFoundException e)
                {
                }
                catch (IllegalAccessException e)
                {
                }
                catch (NoSuchMethodException e)
                {
                }
                catch (InvocationTargetException e)
                {
                }
                catch (ClassFormatError e)
                {
                }  
                
                // Local roots are added before the configured or default files.
                if (localCACerts != null) {
                    for (Enumeration certs = localCACerts.elements();
                        certs.hasMoreElements(); ) {
                        InputStream caFile = (InputStream) certs.nextElement();
                        addCaStreamMethod.invoke(model, caFile);
                    }
                }
            }
            
            for (int i=0;i<caCertCount;i++) {
                // Names are resolved from the classpath root, e.g. "ca.crt" is read as "/ca.crt";
                // a missing resource ends the build with CertificateUnavailableException naming
                // that file.
                InputStream caFile = getClass().getResourceAsStream("/" + caFiles[i]); //$NON-NLS-1$
                if (caFile == null) {
                    throw new CertificateUnavailableException(caFiles[i]);
                }
                addCaStreamMethod.invoke(model, caFile);
            }
        }
        catch (IllegalAccessException e)
        {
            // Access and instantiation failures surface as IllegalArgumentException, keeping only
            // the message.
            throw new IllegalArgumentException(e.getMessage());
        }
        catch (InstantiationException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            // An IOException raised inside an SDK method is rethrown unwrapped; any other cause is
            // wrapped in LibraryException.
            Throwable t = e.getTargetException();
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            else {
                throw new LibraryException(0, "EXC_LIBRARY_INVALID", t);
            }
        }
        return model;
    }

    
    public boolean isAnyHost() {
        return "*".equals(this.proxyHost);
    }

    
    

    public String getProxyHost()
    {
        return this.proxyHost;
    }
    
    public int getProxyPort()
    {
        return this.proxyPort;
    }
    

    public String getCommonName()
    {
        return this.commonName;
    }

    /**
     * Null is stored as "*", so proxyHost never holds null through this setter.
     */
    public void setProxyHost(String value)
    {
        if (value != null)
        {
            this.proxyHost = value;
        }
        else
        {
            this.proxyHost = "*";
        }
    }

    public void setProxyPort(int value)
    {
        this.proxyPort = value;
    }

    /**
     * When the host is "*" the given value is used; otherwise the configured host wins, e.g. host
     * "gw" with value "srv" gives "gw".
     */
    public void setCommonName(String value)
    {
        if (autoCommonName)
        {
            this.commonName = isAnyHost() ? value : this.proxyHost;
        }
    }
    



    /**
     * Enabled configs print the host, then the common name in parentheses when it is set, then the
     * port, e.g. "SSLConfig gw(srv)/443"; disabled ones print "SSLConfig disabled".
     */
    public String toString()
    {
        return "SSLConfig " + (this.enabled ?
                (this.commonName == null ? this.proxyHost :
                    this.proxyHost + "(" + this.commonName + ")")
                + "/" + this.proxyPort :
            "disabled");
    }

    /**
     * Caches of JDK classes, filled on first use, that initReflection uses as reflective parameter
     * types.
     */
    static Class stringClass;
    static Class awtFrameClass;
    static Class inputStreamClass;
    static Class fileClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * handler.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
