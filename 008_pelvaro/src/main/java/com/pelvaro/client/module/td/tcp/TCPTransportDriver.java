/*
 * Connects the transport to a server over TCP: it resolves host and port from the profile,
 * optionally looks the server up through a browse session, then opens a proxy-aware socket whose
 * streams the base class reads and writes. configure must run before openConnection, because it
 * creates the proxy context and holds the profile that openConnection, resolvePort, resolveAddress
 * and lookupServer read. The lookup result may replace the address, the port and the SSL proxy
 * host, and the final values are written back into the provider's profile. progressStage carries
 * the current progress percentage from the connect steps to reportContactingHost. shutdown adds
 * closing the socket to the base shutdown.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.ConnectionListener;
import com.pelvaro.client.Environment;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.BrowseSession;
import com.pelvaro.client.browse.BrowseSettings;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfile2;
import com.pelvaro.client.icaprofile.IcaProfileUtils;
import com.pelvaro.client.io.net.ip.ProxyContext;
import com.pelvaro.client.io.net.ip.ProxyListener;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.io.net.ip.ProxySocket2;
import com.pelvaro.client.module.td.TransportDriver;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

/**
 * TCP/IP Transport Driver.
 */
public final class TCPTransportDriver extends TransportDriver implements ProxyListener, ConnectionListener
{
	// default to TCP/IP port
	private final static int DEFAULT_PORT = 1494;
    /**
     * Set by configure and cleared once the socket is open, so a second openConnection needs
     * configure to run again first.
     */
    private volatile IcaProfile profile;
    /**
     * Backs getStatus and setStatus; getModulePriority does not read it and returns 1 regardless.
     */
    private int priority = 1;
	/**
	 * Configured outgoing buffer length; it takes effect only when applyOutBufferLength copies it
	 * into outBufferLength.
	 */
	private int outBufLength;

    /**
     * 20-byte header built by captureLocalAddress after connecting; null until then.
     */
    private byte[] addressHeader;

	private Socket socket;
	
    /**
     * Progress percentage for the next reportContactingHost call; NO_STAGE means that call only
     * updates the status text.
     */
    private int progressStage = 0;
    private static final int STAGE_LOOKUP = 1;
    private static final int STAGE_CONNECT = 2;

	private static final String CLASS_NAME = "TCPTransportDriver.class";

    private static final String NO_SERVER_NAME = null;

	/**
	 * Class load time, returned by getTimestamp when there is no build date or it fails to parse.
	 */
	private static final Date LOAD_TIME = new Date();
    private static final int NO_STAGE = 0;

    private static final int DEFAULT_OUT_BUFFER_LENGTH = 530;
    /**
     * Reported by getOutBufferLength; stays at 530 until applyOutBufferLength is called.
     */
    private int outBufferLength = DEFAULT_OUT_BUFFER_LENGTH;

	public TCPTransportDriver()
	{
		super("ICA Transport Driver - TCP");
	}

    /**
     * A null profile is rejected here instead of failing later inside openConnection.
     */
    public void configure(final IcaProfile profile)
    {
        if(profile == null)
        {
            throw new IllegalArgumentException();
        }

        this.ipSession = new ProxyContext(profile);
        this.profile = profile;
        // Reads OutBufLength from the global TCP/IP section, with 1460 as the fallback value.
        this.outBufLength = profile.getInt("global", "TCP/IP",
                                      "OutBufLength", 10, 1460);
    }

    protected final void openConnection() throws IOException
    {
        if(Platform.needsLegacyWorkaround() && !Environment.isPrivileged())
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }

        //
        // Get the address and the port number.
        //

        int port = resolvePort(profile);
        // The port is resolved first from the same Address entry; both helpers call lastIndexOf on
        // it, so the profile must hold an Address.
        String address = resolveAddress(profile);

        boolean browsingEnabled = profile.getBoolean("ICABrowsingEnabled", true);

        // Browsing is skipped for a literal IP address even when the profile enables it.
        if(StringUtil.isIpAddress(address))
        {
            browsingEnabled = false;
        }

        if(browsingEnabled)
        {
            try
            {
                // lookupServer falls back to a result holding the start address, so result is not
                // null here.
                BrowseResult result = lookupServer(address);
                ProxySettings proxySettings = ipSession.getProxySettings();

                if(proxySettings.isSslEnabled())
                {
                    String sslHost = result.sslHost;

                    // Only a non-empty SSL host from the lookup changes the proxy; the change is
                    // made on a copy, which then replaces the session's settings.
                    if(sslHost != null && !sslHost.equals(""))
                    {
                        ProxySettings sslSettings = proxySettings.copy();

                        sslSettings.setHost(sslHost);
                        // A zero SSL port from the lookup falls back to 443.
                        sslSettings.setPort((result.sslPort != 0) ? result.sslPort : 443);
                        ipSession.setProxySettings(sslSettings);
                    }
                }

                String redirectAddress = result.redirectAddress;

                // Example: starting at farm1 with redirectAddress farm2 and redirectPort 2598
                // gives address farm2 and port 2598; a redirectPort of 0 keeps the port resolved
                // from the profile.
                if(redirectAddress != null && !redirectAddress.equals(address))
                {
                    ResourceBundle engineStrings = LocaleStrings.engineStrings;
                    Object[] addresses = new Object[]{address, redirectAddress};
                    String target = MessageFormat.format(engineStrings.getString("ENG_PROGRESS_FOUND_SERVER"),
                                                         addresses);
                    reportProgress(30, target);
                    address = redirectAddress;

                    if(result.redirectPort > 0)
                    {
                        port = result.redirectPort;
                    }
                }
            }
            catch(SecurityException securityError)
            {
                // A security failure during lookup goes to the listener, and the connection
                // continues with the unbrowsed address and port; an IOException from the lookup is
                // not caught and ends openConnection.
                reportError(securityError);
            }
        }

        // Next progress step, picked up by reportContactingHost.
        progressStage = 35;

        IcaProfile2 profile2;

        // Records the final address, port and SSL proxy host in the provider's profile; a proxy
        // host of * is stored as * alone, without a port.
        if(profileProvider != null && (profile2 = profileProvider.getProfile()) != null)
        {
            profile2.setValue("Address", address + ":" + port);
            profile2.setValue("BrowserProtocol", "HTTPonTCP");
            profile2.setValue("HttpBrowserAddress", "!");

            ProxySettings proxySettings = ipSession.getProxySettings();

            String sslHost = proxySettings.getHost();

            if(!("*".equals(sslHost)))
            {
                profile2.setValue("SSLEnable", sslHost + ':' + proxySettings.getPort());
            }
            else
            {
                profile2.setValue("SSLEnable", "*");
            }
        }

        ProxySocket2 proxiedSocket = new ProxySocket2(address, port, ipSession,
                                                     getConnectionSettings(), this);

        // Stored for getLocalPort in the base class.
        this.localPort = proxiedSocket.getProxyLocalPort();
        this.socket = proxiedSocket;

        // Clearing the profile means a later openConnection fails until configure supplies a new
        // one.
        profile = null;

        // Save the address header
        captureLocalAddress();

        // captureLocalAddress must run after the socket field is set, since it reads the socket's
        // port; the streams are assigned last.
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    /**
     * Host part of the profile's address:port entry.
     */
    private static String resolveAddress(IcaProfile profile)
    {
        String address = profile.getString("Address", null);

        return stripPortSuffix(address);
    }

    /**
     * Port from the profile's address:port entry, else its ICAPortNumber,
     * else the global ICAPortNumber or the default port.
     */
    private static int resolvePort(IcaProfile profile)
    {
        //  Get "Address" key
        String temp = profile.getString("Address", null);
        // Example: Address srv:2598 gives 2598, while srv or srv:abc gives 0, which falls through
        // to the ICAPortNumber entries.
        int port = parsePortSuffix(temp);

        // specified port
        if(port > 0)
        {
            return(port);
        }

        // The profile's own ICAPortNumber; zero or less falls through to the global TCP/IP value,
        // which defaults to 1494.
        port =
                profile.getInt("ICAPortNumber", 10, 0);

        // specified port
        if(port > 0)
        {
            return(port);
        }

        // default port
        port = profile.getInt("global", "TCP/IP", "ICAPortNumber",
                         10,
                         DEFAULT_PORT);

        return(port);
    }

    private static int parsePortSuffix(String address)
    {
        // Uses the last colon, so only the text after it is parsed.
        int colonAt = address.lastIndexOf(':');

        // Check if we have a trailing number
        if(colonAt < 0 || colonAt >= (address.length() - 1))
        {
            // No colon, or a colon as the last character, means no port was given.
            return(0);
        }

        String portString = address.substring(colonAt + 1);

        try
        {
            // A non-numeric suffix returns 0 below; a negative number is returned as is and then
            // rejected by the port > 0 checks in resolvePort.
            return(Integer.parseInt(portString));
        }
        catch(NumberFormatException ignored)
        {
        }

        return(0);
    }

    private static String stripPortSuffix(String address)
    {
        // Cuts at the last colon whether or not the suffix is a valid number, so srv:abc yields
        // srv.
        int colon = address.lastIndexOf(':');

        if(colon < 0)
        {
            return(address);
        }
        else
        {
            return(address.substring(0, colon));
        }
    }

    /**
     * Looks up the server through the browser. Returns a result holding the
     * start address when no browser is available or no lookup succeeds.
     */
    private BrowseResult lookupServer(String startAddress) throws IOException
    {
        //  Lookup the server if required
        progressStage = 15;

        // All three are built from the profile, so this must run before openConnection clears it.
        String clientVersion = IcaProfileUtils.getClientName(profile);
        BrowseSettings settings = BrowseSettings.fromProfile(profile);
        BrowseSession session = BrowserFactory.createSession(profile, ipSession, this);
        BrowseResult result = null;

        // Without a browse session the method goes straight to the start-address fallback.
        if(session != null)
        {
            ResourceBundle engineStrings = LocaleStrings.engineStrings;
            String target = MessageFormat.format(engineStrings.getString("ENG_PROGRESS_LOOKING_UP"),
                                                 new Object[]{startAddress});
            reportProgress(20, target);
            // After the 20% message, progressStage moves from 15 to 25, so a contact report made
            // during the lookup shows 25.
            progressStage = 25;

            try
            {
                // make MAX_LOOKUP_RETRY_COUNT attempts
                for(int i = 0; i < MAX_LOOKUP_RETRY_COUNT; i++)
                {
                    // Up to four lookups run and the first non-null result ends the loop; an
                    // exception from lookup leaves the loop, and the finally block still closes
                    // the session.
                    result = session.lookup(startAddress, clientVersion, settings).getResult();

                    if(result != null)
                    {
                        break;    // if name found, we're done
                    }
                    // else try again
                }
            }
            finally
            {
                session.close();
            }
        }

        if(result == null)
        {
            // The fallback keeps the start address, so the caller connects there directly.
            result = new BrowseResult(startAddress, "");
        }

        return(result);
    }

    private static final int MAX_LOOKUP_RETRY_COUNT = 4;

    /**
     * Also closes the socket.
     */
    public void shutdown(Throwable trouble)
    {
        // The socket is read before the base shutdown and is closed even if the driver was already
        // marked closed; closing it ends a blocked read in run, which then reports the cause
        // recorded by the base shutdown.
        Socket s = this.socket;
        super.shutdown(trouble);

        try
        {
            if(s != null)
            {
                s.close();
            }
        }
        catch(IOException ignored)
        {
        }
    }

    public int getKind()
    {
        return 5;
    }

    public int getModulePriority()
    {
        return 1;
    }

    public int getFlags()
    {
        return 2;
    }

    public String getModuleName()
    {
        return "TCP/IP";
    }

    public String getFileName()
    {
        return CLASS_NAME;
    }

    public String getHelpText()
    {
        return NO_SERVER_NAME;
    }

    public Date getTimestamp()
    {
        // Build date from BuildInfo, or the class load time if there is none
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");

        // The build date is parsed with the MM/dd/yyyy:HH:mm:ss pattern; an empty or malformed
        // string yields LOAD_TIME.
        String timeStamp = BuildInfo.getBuildDate();

        if(timeStamp.length() != 0)
        {
            try
            {
                return format.parse(timeStamp);
            }
            catch(ParseException parseExcept)
            {
                return(LOAD_TIME);
            }
        }
        else
        {
            return(LOAD_TIME);
        }
    }

    public int getModuleState()
    {
        return(NO_STAGE);
    }

    public int getStatus()
    {
        return priority;
    }

    /**
     * Stores into priority, which getStatus returns.
     */
    public void setStatus(int status)
    {
        priority = status;
    }

    public CapabilitySet getCapability()
    {
        return null;
    }

    public void setCapability(CapabilitySet cap)
    {
        // ignored
    }

    //-------------------------------------------------------------------------
    // Data Handling
    //-------------------------------------------------------------------------

    /**
	 * Get the outgoing buffer length
	 */
    public final int getOutBufferLength()
    {
        return(outBufferLength);
    }

    public final int getMaxPacketSize()
    {
        return 2;
    }

    public final byte[] getAddressHeader()
    {
        return addressHeader;
    }

    /**
     * Needs the ipSession that configure creates.
     */
    public final boolean isSecure()
    {
        return this.ipSession.isSecure();
    }

    /**
     * Capture the socket port and local address in the address header
     * byte array
     */
    private final void captureLocalAddress()
    {
        // Example: port 1494 (0x05D6) gives bytes 0x05 and 0xD6, high byte first.
        int port = socket.getPort();
        byte[] addr = new byte[20];

        addr[0] = (byte) (port >>> 8);
        addr[1] = (byte) port;

        try
        {
            // Bytes 2 to 5 take the first four bytes of the local host address; if the host cannot
            // be resolved they stay zero, and bytes 6 to 19 stay zero in every case.
            System.arraycopy(InetAddress.getLocalHost().getAddress(),
                             0, addr, 2, 4);
        }
        catch(UnknownHostException ignored)
        {
        }

        addressHeader = addr;
    }

    /**
	 * Apply the configured outgoing buffer length
	 */
    public final void applyOutBufferLength()
    {
        // Makes the OutBufLength read by configure visible through getOutBufferLength.
        this.outBufferLength = this.outBufLength;
    }

    //-------------------------------------------------------------------------
    // Error Handling
    //-------------------------------------------------------------------------

    /**
     * Socket and unknown-host errors, other than bind failures, are worth
     * a reconnect attempt.
     */
    protected boolean shouldRetry(Throwable trouble)
    {
        // BindException is a SocketException subclass, so it is excluded explicitly; a
        // ConnectException, for example, returns true.
        return((trouble instanceof SocketException ||
                  trouble instanceof UnknownHostException) && !(trouble instanceof BindException));
    }

    /**
     * Find the message identified by the specified key and use it to report
     * an arbitrary status message to the end user.
     */
    public void reportLocalized(String key)
    {
        String message = LocaleStrings.engineStrings.getString(key);

        reportStatus(message);
    }

    /**
     * Alert the end user that the client is attempting to connect to a named
     * server.
     */
    public void reportContactingHost(String url)
    {
        String pattern = LocaleStrings.engineStrings.getString("ENG_PROGRESS_CONTACTING");
        String message = MessageFormat.format(pattern, new Object[]{url});

        // The first contact message after a stage is set moves progress to that stage; later ones
        // only change the text until another stage is set.
        if(progressStage != NO_STAGE)
        {
            reportProgress(progressStage, message);
            progressStage = NO_STAGE;
        }
        else
        {
            reportStatus(message);
        }
    }

    /**
	 * No action.
	 */
	public void onBegin()
	{
	}

	/**
	 * No action.
     */
	public void onEnd()
	{
	}

}
