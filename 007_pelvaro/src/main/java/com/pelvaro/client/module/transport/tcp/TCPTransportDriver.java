/*
 * Opens and describes the TCP connection a session transport runs over. initialize must come
 * first: it keeps the profile, builds the SessionProfile holding client and proxy settings, and
 * reads the configured output buffer length. connect then takes server and port from the profile's
 * Address entry and lets a browser resolve the name unless it is a dotted-quad IP. It may switch
 * in an alternate proxy host, opens a TcpSocket, drops the profile reference and exposes the
 * socket's streams through the inherited inputStream and outputStream. onError closes that socket,
 * and most remaining methods return fixed module data.
 */
package com.pelvaro.client.module.transport.tcp;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.SessionProfile;
import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.browse.BrowserAddress;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.browse.Browser;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.ResourceLocator;
import com.pelvaro.client.module.transport.TransportDriver;
import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.ModuleInfo;
import com.pelvaro.client.SSLConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public final class TCPTransportDriver extends TransportDriver implements ConfigurableItem
{
	private static final int DEFAULT_PORT = 1494;

    /**
     * Set by initialize, read throughout connect and lookupServer, and set to null once the socket
     * is open; volatile so other threads see the latest value.
     */
    private volatile IcaProfile config;
    private int encodingType = 1;
    private SessionProfile connectionManager;
    /**
     * Read from the profile in initialize but applied only when resetOutBufLength copies it into
     * outBufLength; until then outBufLength stays at DEFAULT_OUT_BUF_LENGTH.
     */
    private int configuredOutBufLength;
    private byte[] addressBytes;
    private Socket socket;

    private final static int VERSION_L = 1;
    private final static int VERSION_H = 2;

    private final static String MODULE_NAME = "TCPTransportDriver.class";
    private final static String HOST_MODULE_NAME = null;

    private final static Date DEFAULT_MODULE_DATE = new Date();

    private final static int MODULE_SIZE = 0;

    private final static int DEFAULT_OUT_BUF_LENGTH = 530;
    private int outBufLength = DEFAULT_OUT_BUF_LENGTH;

    public TCPTransportDriver()
    {
        super("ICA Transport Driver - TCP");
    }

    /*
    * ConfigurableItem implementation
    */
    public void initialize(IcaProfile config)
    {
        if (config == null)
            throw new IllegalArgumentException();

        // connectionManager carries the client and proxy configuration that connect may change and
        // TcpSocket receives; isReady also reads it, so it needs initialize to have run.
        this.connectionManager = new SessionProfile(config);

        this.config = config;

        configuredOutBufLength = config.getInt("global","TCP/IP","OutBufLength",10,1460);
    }


    /*
    * TransportDriver implementation
    */
    protected final void connect() throws IOException
    {
        if (!PrivilegeState.isConnectDenied())
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");

        int portNumber = getPortNumber(config);
        String server = getAddress2(config);
        boolean lookupMaster = config.getBoolean("ICABrowsingEnabled",true);

        ResourceBundle bundle = ResourceLocator.engineStrings;

        if (isDottedQuad(server)) // No lookup required for pure IP's
            lookupMaster = false;

        if (lookupMaster)
        {
	        	try   //protect against security exceptions
			  {
					reportProgress(20, MessageFormat.format(bundle.getString("ENG_PROGRESS_LOOKING_UP"), new String[]{ server }));
					BrowserAddress address = lookupServer(server);
	
	                String altHost = address.altHost;
	                if (altHost != null && !altHost.equals("")) {
	                    // A non-empty alternate host from the browser is written into the client
	                    // configuration as proxy host, with the alternate port, or 443 when that
	                    // port is 0; setClientConfig stores it back so the TcpSocket built below
	                    // gets it through connectionManager.
	                    SSLConfig config = connectionManager.getClientConfig().copy();
	                    config.setProxyHost(altHost);
	                    config.setProxyPort(address.altPort != 0 ? address.altPort : 443);
	
	                    connectionManager.setClientConfig(config);
	                }

		            String host = address.host;
		            if (host != null && !host.equals(server))
		            {
		                reportProgress(30, MessageFormat.format(bundle.getString("ENG_PROGRESS_FOUND_SERVER"), new String[]{ server, host }));
		                server = host;
		
		                int remotePort = address.port;
		                if (remotePort > 0)
		                    portNumber = remotePort;
		            }
			  }
			  catch(SecurityException ex)  
			  {
					//ignore errors - just contact the server with our pre-configured settings
			  }
  		}

        reportProgress(30, MessageFormat.format(bundle.getString("ENG_PROGRESS_CONTACTING"), new String[]{ server }));

        // TcpSocket connects inside its constructor, so after this line the socket is open or an
        // IOException has already left connect.
        socket = new TcpSocket(server, portNumber, connectionManager);

        // Release the reference to the profile
        config = null;

        buildAddressBytes();

        // Now we have connected we need setup the input and output stream now
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    private static String getAddress2(IcaProfile conf)
    {
        String addr = conf.getString("Address", null);

        return stripPort(addr);
    }

    /**
     * Port chosen in priority order: a positive number after the last colon in Address, then the
     * ICAPortNumber entry if positive, then the global TCP/IP ICAPortNumber setting with
     * DEFAULT_PORT passed as the last argument. Example: srv:2598 gives 2598 at once, while srv
     * falls through to the settings.
     */
    private static int getPortNumber(IcaProfile conf)
    {
        String addr = conf.getString("Address", null);
        int res = parsePort(addr);

        if (res > 0)
            return res;

        res = conf.getInt("ICAPortNumber",10, 0);
        if (res > 0) // No error
            return res;

        res = conf.getInt("global","TCP/IP","ICAPortNumber",10, DEFAULT_PORT);
        return res;
    }

    /**
     * Returns 0 when there is no colon, when the colon is the last character, or when the tail is
     * not numeric, and getPortNumber treats 0 as no port. Examples: host: gives 0, host:abc gives
     * 0, and a:b:80 gives 80 because the last colon is used.
     */
    private static int parsePort(String address)
    {
        int index = address.lastIndexOf(':');

        if (0 > index || index >= address.length() - 1)
        {
            return 0;
        }

        String sub = address.substring(index + 1);

        try
        {
            return Integer.parseInt(sub);
        }
        catch(NumberFormatException ex)
        {
            return 0;
        }
    }

    /**
     * Cuts at the last colon whatever follows it, so host:abc becomes host even though parsePort
     * finds no port there.
     */
    private static String stripPort(String address)
    {
        int index = address.lastIndexOf(':');
        if (index < 0)
            return address;

        return address.substring(0, index);
    }

    /**
     * Asks the browser up to four times and returns the first non-null answer; refresh runs in the
     * finally block whether a lookup succeeded, came back empty or threw. With no browser, or four
     * null answers, a BrowserAddress is built from the unchanged name.
     */
    private BrowserAddress lookupServer(String address) throws IOException
    {
        String clientAddress = AppUtil.getClientName(config);
        BrowserAddress result;

        Browser browser = BrowserFactory.createBrowser(config);

        if (browser != null)
        {
            try
            {
                for (int i = 0; i < 4; ++i)
                {
                    result = browser.resolveAddress(address, clientAddress);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
            finally
            {
                browser.refresh();
            }
        }

        return new BrowserAddress(address, "");
    }

    static boolean isDottedQuad(String address)
    {
        address = stripPort(address);

        StringTokenizer tkn = new StringTokenizer(address, ".");

        try
        {
            for (int i = 0; i < 4; ++i)
            {
                if (!tkn.hasMoreTokens())
                    return false;

                String str = tkn.nextToken();
                int val = Integer.parseInt(str);

                if (val < 0 || val > 255)
                    return false;
            }

            if (tkn.hasMoreTokens())
                return false;
        }
        catch(NumberFormatException ex)
        {
            return false;
        }

        return true;
    }


    /**
     * The socket is captured before super.onError runs and closed afterwards; a failure to close
     * is ignored so error handling still completes.
     */
    public void onError(Throwable exception) {
        Socket tmp = this.socket;
        super.onError(exception);

        try {
            if (tmp != null) tmp.close();
        } catch (IOException ex) {
            // ok, we try to ignore it
        }
    }

    /*
    * Module implementation
    */
    public int getModuleClass()
    {
        return 5;
    }

    public int getVersionL()
    {
        return VERSION_L;
    }

    public int getVersionH()
    {
        return VERSION_H;
    }

    public String getDisplayName()
    {
        return "TCP/IP";
    }

    public String getModuleName()
    {
        return MODULE_NAME;
    }

    public String getHostModuleName()
    {
        return HOST_MODULE_NAME;
    }

    /**
     * Parses ModuleInfo's build date with the pattern MM/dd/yyyy:HH:mm:ss; an empty or unparsable
     * string yields DEFAULT_MODULE_DATE, the time this class was initialized.
     */
    public Date getModuleDate()
    {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");

        String dateStr = ModuleInfo.getBuildDate();
        Date moduleDate;

        if (dateStr.length() != 0)
        {
            try
            {
                moduleDate = dateFormat.parse(dateStr);
            }
            catch(ParseException ex)
            {
                moduleDate = DEFAULT_MODULE_DATE;
            }
        }
        else
        {
            moduleDate = DEFAULT_MODULE_DATE;
        }

        return moduleDate;
    }

    public int getModuleSize()
    {
        return MODULE_SIZE;
    }

    public int getEncodingType()
    {
        return encodingType;
    }

    public void setEncodingType(int enc)
    {
        encodingType = enc;
    }

    public CapabilityList getCapabilityList()
    {
        return null;
    }

    public void setCapabilityList(CapabilityList capList)
    {
    }

    public final int getOutBufLength()
    {
        return outBufLength;
    }

    public final int getProtocolVersion()
    {
        return VERSION_H;
    }

    public final byte[] getAddressBytes()
    {
        return addressBytes;
    }

    public final boolean isReady()
    {
        return connectionManager.isClientEnabled();
    }

    /**
     * Fills a 20-byte block: bytes 0 and 1 hold socket.getPort() high byte first, bytes 2 to 5 the
     * first four bytes of the local host address, and the rest stay zero. If the local host cannot
     * be resolved, bytes 2 to 5 also stay zero.
     */
    private final void buildAddressBytes()
    {
        int port = socket.getPort();

        byte[] addrBytes = new byte[20];

        addrBytes[0] = (byte) (port >>> 8);
        addrBytes[1] = (byte) (port);

        try
        {
            System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, addrBytes, 2, 4);
        }
        catch(UnknownHostException ex)
        {
        }

        addressBytes = addrBytes;
    }

    public final void resetOutBufLength()
    {
        outBufLength = configuredOutBufLength;
    }
}
