package com.pelvaro.client.session;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.ResourceModule;
import com.pelvaro.client.module.UserInterfaceModule;
import com.pelvaro.client.module.td.ReconnectListener;
import com.pelvaro.client.util.LocalizedException;
import java.util.Vector;

/** Supports the creation of a protocol driver stack. */
public class SessionStackBuilder implements ClientConstants {

    /**
     * Creates a protocol driver stack based on the specified profile.
     * 
     * @param profile
     * @param display
     * @param transport
     * @return <code>Session</code>
     * @throws LocalizedException Thrown when an error occurs creating the stack.
     * @throws SessionStartException Thrown when an error occurs starting the session.
     */
    public static Session createSessionStack(IcaProfileReader profile,
                         ConnectionContext display,
                         ReconnectListener transport) throws LocalizedException, SessionStartException {

        // verify input
        validateConnectionSettings(profile, display);

        // Calculate real list of drivers.
        String winStationDriver = profile.getString("WinStationDriver", "ICA 3.0");
        // The winstation driver name is both the profile section for the driver lists and the key
        // that selects the built-in defaults when no list is given.
        VirtualDriverSpec[] vdSpecs = getVirtualDrivers(profile, winStationDriver);

        // Create stack
        Session stack = buildStack(profile, winStationDriver, vdSpecs, display, transport);
        // Validation runs first, so a missing address or bad SSL settings fail before any driver
        // is created.
        return stack;
    }

    /**
     * Used only when neither the transport nor the winstation driver lists ProtocolSupport and the
     * transport is TCP/IP.
     */
    private static final String[] defaultProtocols = { "RFrame", "Encrypt" };

    private static final String[] thinwireDriverNames = { "Thinwire3.0" };

    private static final String[] builtinDriverNames = { 
        "Audio", "CDM", "ClientPrinter", "Clipboard", "COM", "TWI", "ZLC", "ZLFont", "CTL", "SpeedBrowse",
    };
    /**
     * Sized to hold the thinwire drivers followed by the other built-ins; the static block fills
     * it in that order.
     */
    private static final VirtualDriverSpec[] builtinVirtualDrivers = new VirtualDriverSpec[thinwireDriverNames.length + builtinDriverNames.length];
    static {
        int iBuiltinDriver = 0;

        // Thinwire
        for (int i = 0; i < thinwireDriverNames.length; ++i) {
            // Thinwire drivers are marked required; the other built-ins are not.
            builtinVirtualDrivers[iBuiltinDriver++] = new VirtualDriverSpec(thinwireDriverNames[i], true);
        }
        // Other virtual drivers
        for (int i = 0; i < builtinDriverNames.length; ++i) {
            builtinVirtualDrivers[iBuiltinDriver++] = new VirtualDriverSpec(builtinDriverNames[i], false);
        }
    }

    /**
     * Protected so the class is used through its static methods but can still be subclassed.
     */
    protected SessionStackBuilder() {
    }
    
    /**
     * Throws, after logging to the display handler, when the profile has no usable address or
     * inconsistent SSL settings.
     */
    private static void validateConnectionSettings(IcaProfileReader profile, ConnectionContext display) throws SessionFatalException {
        // Need to check if Address is empty or null
        String address = profile.getString("Address", null);
        // An empty string counts as missing, the same as an absent key.
        if (address == null || address.length() == 0) {
            SessionStackException exception = new SessionStackException(null,null, "ENG_ADDRESS_NOT_SPECIFIED");
            display.displayHandler.logException(exception);
            throw exception;
        }
        
        // validate SSL settings
        boolean sslEnabled = profile.getBoolean("SSLEnable",false);
        // SSL checks run only when SSLEnable is true; otherwise the SSL keys are never read.
        if (sslEnabled){
            validateSslAddress(profile,display);
            validateSslCertificates(profile,display);
        }
    }

    /**
     * Validate that the SSL address information in the ICAProfile is correct (that is,
     * a non-numeric address is used for SSL tunneling connections)
     */
    private static void validateSslAddress(IcaProfileReader profile, ConnectionContext display) throws SessionFatalException {
        
        // An explicit SSL proxy host takes priority over the HTTP browser addresses and the server
        // address.
        String sslProxyAddr = profile.getString("SSLProxyHost", null);
        if (sslProxyAddr != null) {
            if (StringUtils.isValidIpv4(sslProxyAddr)) {
                SessionStackException exception = new SessionStackException(null,null, "ENG_SSL_ADDRESS_NOT_FQDN");
                display.displayHandler.logException(exception);
                throw exception;
            }
            // A proxy host is set: the server address is not checked.
            return;
        }

        // Numbered HttpBrowserAddress entries, up to 15, come from the profile first; the user
        // WFClient section is read only when all of them are null.
        String[] userSSLProxyAddr = IcaProfileHelper.readNumberedValues(profile, "HttpBrowserAddress", 15);
        boolean bBangSpecified = false;

        if (isAllNull(userSSLProxyAddr)) {
            userSSLProxyAddr = IcaProfileHelper.readIndexedValues(profile, "user", "WFClient", "HttpBrowserAddress", 15);
        }
        
        // check to see if there is an IP address among HTTP proxy addresses
        if (!isAllNull(userSSLProxyAddr)) {
            // The first non-blank entry that is not an IP address decides: "!" falls through to
            // the server address check, any other name passes.
            for (int i = 0; i < userSSLProxyAddr.length; i++) {
                String addr = userSSLProxyAddr[i];
                if (!StringUtils.isEmpty(addr) && !StringUtils.isValidIpv4(addr)) {
                    if (addr.equals("!")) {
                        // Bang is a valid entry for this setting; skip the rest of the check.
                        bBangSpecified = true;
                        break;
                    }
                    return; // found the FQDN.
                }
            }
            // Every non-blank entry was an IP address, so no name is available for SSL.
            if (!bBangSpecified) {
                SessionStackException exception = new SessionStackException(null,null, "ENG_SSL_ADDRESS_NOT_FQDN");
                display.displayHandler.logException(exception);
                throw exception;
            }
        }
        
        // Otherwise check the server address.
        String serverAddress = profile.getString("Address", null);
        // Reached with no proxy host and either no browser addresses or a "!" entry; the server
        // address itself must then be a name.
        if (StringUtils.isValidIpv4(serverAddress)) {
            SessionStackException exception = new SessionStackException(null,null, "ENG_SSL_ADDRESS_NOT_FQDN");
            display.displayHandler.logException(exception);
            throw exception;
        }
    }

    /**
     * Checks the ICAProfile and ensures that of the SSL CA Certificates indicated, all are present.
     */
    private static void validateSslCertificates(IcaProfileReader profile, ConnectionContext display) throws SessionFatalException {
        // Every error path below assigns a new exception before throwing, so this initial value is
        // never thrown.
        SessionStackException exception = null;
        new SessionStackException(null,null, "EXC_SSL_CERTIFICATE_COUNT_MISMATCH");
        String[] certs = null; // This will ultimately be the list of certificates.

        // First, find out how many certs are expected.
        int numCerts = profile.getInt("SSLNoCACerts", 10, -1);

        // if there are no certs expected,
        if (numCerts == 0) {
            // then we are done.
            return;
        }
        
        // If we know how many certs there are,
        // We'll loop through the numbered items in the ICA file.
        // If we find a missing one, it's an error.
        if (numCerts != -1) {
            // With SSLNoCACerts set to N, keys SSLCACert0 to SSLCACert(N-1) must all exist; for
            // example N=2 needs SSLCACert0 and SSLCACert1.
            certs = new String[numCerts];
            for (int i = 0; i < numCerts; i++) {
                certs[i] = profile.getString("SSLCACert" + i, null);
                if (certs[i] == null) {
                    // A missing cert at index 0 has its own messages: one when numbering starts at
                    // 1, another when no cert is found at all.
                    if (i == 0) {
                        // Numbering must start at index 0; a certificate at index 1
                        // without one at index 0 is reported as a wrong start index.
                        String str = profile.getString("SSLCACert1", null);
                        if (str != null) {
                            exception = new SessionStackException(null,null, "EXC_SSL_INVALID_START_INDEX");
                            display.displayHandler.logException(exception);
                            throw exception;
                        } else {
                            Object[] args = { String.valueOf(numCerts) };
                            exception = new SessionStackException(null,null, "EXC_SSL_FIRST_CERT_NOT_FOUND", args);
                            display.displayHandler.logException(exception);
                            throw exception;
                        }                    
                    }

                    // A gap after index 0 reports the missing index together with the expected
                    // count.
                    Object[] args = { String.valueOf(i),
                            String.valueOf(numCerts) };
                    exception = new SessionStackException(null,null, 
                            "EXC_SSL_CERT_NOT_FOUND", args);
                    display.displayHandler.logException(exception);
                    throw exception;
                }
                
                // If we find more certs than we were told to expect,
                if ((profile.getString("SSLCACert" + certs.length, null)) != null) {
                    exception = new SessionStackException(null,null, "EXC_SSL_CERTIFICATE_COUNT_MISMATCH");
                    display.displayHandler.logException(exception);
                    throw exception;
                }
            }            
        }
        // else: we don't know how many certs there are.
        // Therefore, we'll look for a cert numbered zero or one.
        // If we find one, the count is missing, which is an error.
        else {
            // Without a count, any cert at index 0 or 1 means the count key is missing; having no
            // certs at all is accepted.
            String cert = profile.getString("SSLCACert0", null);
            // If we did not find a cert numbered zero, then we look
            // for one numbered one (1).
            if (cert == null) {
                cert = profile.getString("SSLCACert1", null);
            }
            // If there were any certs expected,
            if (cert != null) {
                // we should have found the count
                exception = new SessionStackException(null,null, "EXC_SSL_CERT_COUNT_NOT_FOUND");
                display.displayHandler.logException(exception);
                throw exception;
            }
        }
    }

    /**
     * Treats a null array, an empty array and an array holding only nulls alike as "no values".
     */
    private static boolean isAllNull(String[] strings) {
        if (strings == null || strings.length == 0) {
            return true;
        }
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create a Session based on the ICAProfileReader, the winstation
     * driver and the list of virtual drivers.
     * 
     * @param profile
     * @param winStation
     * @param virtualDrivers
     * @param display
     * @param transport
     * @return Session
     * @throws LocalizedException
     * @throws SessionStartException
     */
    protected final static Session buildStack(IcaProfileReader profile,
                          String winStation,
                          VirtualDriverSpec[] virtualDrivers,
                          ConnectionContext display,
                          ReconnectListener transport) throws LocalizedException, SessionStartException {
        
        // This path always supplies a new UserInterfaceModule built from the profile as the
        // resource module.
        UserInterfaceModule ui = new UserInterfaceModule(profile);
        return buildStackWithTransport (profile, winStation, virtualDrivers, ui, display, transport);
    }

    protected final static Session buildStackWithTransport(IcaProfileReader profile,
                          String winStation,
                          VirtualDriverSpec[] virtualDrivers,
                          ResourceModule ui,
                          ConnectionContext display,
                          ReconnectListener transport) throws LocalizedException, SessionStartException {
        
        // Get transport driver name
        String transportDriver = profile.getString("TransportDriver", "TCP/IP");

        // Determine protocol driver nesting
        String[] transportProto = getProtocolSupport(profile, transportDriver);
        String[] winstationProto = getProtocolSupport(profile, winStation);
        // Null here means neither driver gave a ProtocolSupport list; an empty array means the two
        // lists share nothing.
        String[] supportedProtocols = intersectIgnoreCase(transportProto, winstationProto);

        // If there was an intersection between the two (we got back something that is
        // not null), and the intersection is empty.
        if ((supportedProtocols != null) && (supportedProtocols.length == 0)) {
            final String transportProtoText;
            final String winstationProtoText;
            
            // Each list is formatted as "{ a, b,  }" only for the error message; a null list is
            // printed as "null".
            if (transportProto != null) {
                String s = "{ ";
                for (int i = 0; i < transportProto.length; i++) {
                     s += transportProto[i] + ", ";
                }
                transportProtoText = s + " }";
            }
            else {
                transportProtoText = null;
            }

            if (winstationProto != null) {
                String s = "{ ";
                for (int i = 0; i < winstationProto.length; i++) {
                     s += winstationProto[i] + ", ";
                }            
                winstationProtoText = s + " }";
            }
            else {
                winstationProtoText = null;
            }

            String errorMsg = 
                "The list of protocol drivers requested [" +
                transportProtoText +
                "] is incompatible with the list of protocol drivers available [" +
                winstationProtoText + "].";
            throw new SessionFatalException(errorMsg,null,SessionFatalException.fatalStackKey);
        }

        // Otherwise, if no protocol lists were specified
        else if (supportedProtocols == null) {

            // A non-TCP transport with no protocol lists is fatal because defaults exist only for
            // TCP/IP.
            boolean isTcp = "TCP/IP".equalsIgnoreCase(transportDriver);

            // If we are using tcp/ip, use a well known set of protocols.
            if (isTcp) {
                supportedProtocols = defaultProtocols;
            }
            
            // For any other protocol driver combination
            else {
                String message = "Null list of protocol drivers with non-default transport driver"; 
                throw new SessionFatalException(message,null,SessionFatalException.fatalStackKey);
            }
        }
        
        // Stack construction errors are logged to the display handler before being passed on to
        // the caller.
        try {
            // Create Stack
            return new Session(transportDriver, winStation, supportedProtocols, virtualDrivers, ui, profile, display, transport);
        }
        catch (LocalizedException se) {
            display.displayHandler.logException(se);
            throw se;
        }
    }
    
    private static String[] getProtocolSupport(IcaProfileReader profile, String driverName) {
          return IcaProfileHelper.readCommaList(profile, "global", driverName, "ProtocolSupport");
    }
    
    /**
     * Read and create a list of virtual drivers from the "VirtualDriver" entry.
     * 
     * Custom (3rd party) virtual drivers are listed under "SDKVirtualDrivers"
     * and are added after the client's built-in virtual drivers.
     */
    private static VirtualDriverSpec[] getVirtualDrivers(IcaProfileReader profile, String winStationDriver) throws SessionFatalException {
        // driverNames do not include SDK Virtual Drivers
        String[] drivers = IcaProfileHelper.readCommaList(profile, "global", winStationDriver, "VirtualDriver");
        VirtualDriverSpec driverSpecs[];
        // An explicit VirtualDriver list replaces the built-ins entirely, and every entry in it is
        // marked required.
        if (drivers != null) {
            driverSpecs = new VirtualDriverSpec[drivers.length];
            for (int i = 0; i < drivers.length; i++) {
                driverSpecs[i] = new VirtualDriverSpec(drivers[i], true);
            }
        } else if ("ICA 3.0".equalsIgnoreCase(winStationDriver)) {
            // The shared static array is returned as is; the SDK branch below copies it into a new
            // array instead of changing it.
            driverSpecs = builtinVirtualDrivers;    // the default list of virtual drivers for ICA 3.0
        } else {
            throw new SessionFatalException("Null list of virtual drivers with non-default winstation driver",null,SessionFatalException.fatalStackKey);
        }

        // SDK Virtual Drivers should be loaded after built-in drivers
        String[] userDrivers = IcaProfileHelper.readCommaList(profile, "global", winStationDriver, "SDKVirtualDrivers");
        if (userDrivers != null) {
            int iUserDriver;
            // SDK drivers go after the base list; for example 10 built-ins plus 2 SDK names give
            // 12 entries, with the SDK names at indices 10 and 11.
            VirtualDriverSpec[] newVdSpecs = new VirtualDriverSpec[driverSpecs.length + userDrivers.length];
            System.arraycopy(driverSpecs, 0, newVdSpecs, 0, driverSpecs.length);
            for (iUserDriver = driverSpecs.length; iUserDriver < newVdSpecs.length; ++iUserDriver) {
                String vdName = userDrivers[iUserDriver - driverSpecs.length];
                newVdSpecs[iUserDriver] = new VirtualDriverSpec(vdName, true);                    
            }
            driverSpecs = newVdSpecs;
        }
        return driverSpecs;
    }

    /** Finds the intersection of two String arrays in a case insensitive manner. 
     * @param first List of Strings
     * @param second List of Strings
     * @return the intersection, or the other list if one of them is null
     */
    private static String[] intersectIgnoreCase(String[] first, String[] second) {
        // When one side is null the other list is returned unchanged, and null is returned only
        // when both are null.
        if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        }
        int len1 = first.length;
        int len2 = second.length;
        // Names come back in first's order and spelling; if second holds a name twice in different
        // case, that name is added twice.
        Vector v = new Vector(Math.max(len1, len2));
        for (int i = 0; i < len1; ++i) {
            String name = first[i];
            for (int j = 0; j < len2; ++j) {
                String otherName = second[j];
                if (name.equalsIgnoreCase(otherName)) {
                    v.addElement(name);
                }
            }
        }
        String[] ret = new String[v.size()];
        v.copyInto(ret);
        return ret;
    }
}
