/*
 * Carries a session over a TCP socket, optionally through a SOCKS proxy. initialize reads the
 * target address, port, proxy settings and browser addresses from the profile. connect must come
 * after it: it may swap the host for one resolved by a master browser, then opens the SocksSocket
 * and waits for the handshake. readRaw, writeBytes and flush then move bytes over the socket's
 * streams. releaseResources closes them and sets the closed flag that lets readRaw report -2
 * instead of failing.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.browse.BrowseClient;
import com.pelvaro.client.browse.MasterBrowseClient;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.module.transport.SOCKS.SocksSocket;
import com.pelvaro.client.module.transport.SOCKS.SocksConfig;
import com.pelvaro.client.module.transport.TransportDriver;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.ModuleHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * The transport driver for TCP connections.
 *
 */
public class TCPTransportDriver extends TransportDriver implements HotkeyOptions {
   
    private static final String logPrefix2 = "TCPTransportDriver> ";

    /**
     * Passed as the default when the global tcp/ip section has no ICAPortNumber entry.
     */
    private static final int DEFAULT_PORT = 1494;
    
    private String host;
    private String[] alternateAddresses;
    private int    port;
    private SocksSocket socket;
    private InputStream input;
    private OutputStream output;
    private boolean browsingEnabled;
    private int     encodingType = 1;
    private SocksConfig socksConfig;
    /**
     * Set by releaseResources and cleared by connect; readRaw uses it to tell a shut-down driver
     * from one that was never connected.
     */
    private boolean closed = false;
    
    /**
     * Static so the static resolveAddress can read it; whichever instance last ran initialize
     * decides the value every instance uses.
     */
    private static String browseProfile;

    private static final int MODULE_VERSION_L = 1;
    private static final int MODULE_VERSION_H = 2;
    private static final String MODULE_NAME = "TCPTransportDriver.class";
    private static final String HOST_MODULE_NAME = null;
    private static final int MODULE_SIZE = 0;
    private static final int CONNECTED_STATE = 530;
    private static final int MODULE_CLASS = 5;
    
    /**
     * Reads raw bytes from the connection's input stream.
     * @param buf The buffer to read into.
     * @param offset The offset within <code>buf</code> to begin reading.
     * @param maxLength The maximum number of bytes to read.
     * @return The number of bytes read, or -2 if the driver has been closed.
     * @exception IOException
     */
    public final int readRaw(byte[] buf, int offset, int maxLength) 
        throws IOException
	{
		// Stays -2 only when the read fails because releaseResources has nulled input; otherwise
		// it is whatever InputStream.read returns, which is -1 at end of stream.
		int bytesRead = -2;	
		
		try {
			bytesRead = input.read(buf, offset, maxLength);
		}
		catch (NullPointerException ex) { // input is null once the driver is closed
			// Before any connection is opened, closed is still false, so the exception reaches the
			// caller.
			if (!closed) {
				throw ex;
			}
		}
		return bytesRead;
        
    }

   
    /**
     * Writes data to the transport layer.
     * @param b The buffer containing the data to be written.
     * @param offset The offset within b where writing begins.
     * @param length The number of bytes to write.
     * @exception IOException
     */
    public final void writeBytes(byte[] b, int offset, int length) 
    	throws IOException
	{
		output.write(b, offset, length);
    }

    /**
     * Flushes the buffer.
     * @exception IOException
     */
    public final void flush()
        throws IOException
    {
        output.flush();
    }

    private final void loadPortConfig(ProfileReader reader)
        throws ProtocolException
    {
        int colon;
        // The port starts from the global tcp/ip setting, then a suffix on the address can
        // override it, and finally the entry's own ICAPortNumber.
        port = reader.getInt("global", "tcp/ip", "ICAPortNumber", 10, DEFAULT_PORT);
        // Only the text after the last colon is the port: "srv:2598" gives host "srv" and a port
        // parsed from "2598", while "srv:" is trimmed to "srv" and keeps the current port.
        colon = host.lastIndexOf(':');
        if (colon != -1) {
            // An address that starts with a colon has no host name and is rejected.
            if (colon == 0) throw new ProtocolException(10);
                String hostname = host.substring(0, colon);
            if (colon != host.length() - 1) {
                port = ImageLoader.parseInt(host.substring(colon + 1), 10, port);
            }
            
            host = hostname;
        }
        // Read from the entry itself with the current port as default, so an ICAPortNumber there
        // wins over a port given in the address.
        port = reader.getInt("ICAPortNumber", 10, port);
    }

    public void initialize(ModuleHost host, ProfileReader config) 
        throws ProtocolException
    {
        super.initialize(host, config);
        // Checked only after super.initialize, which therefore receives the config before this
        // test runs.
        if (config == null) throw new ProtocolException(10);
        this.host = config.getString("address", null);
        // A missing or empty address is rejected with the same code as a missing profile.
        if (this.host == null || this.host.length() == 0) throw new ProtocolException(10);
        socksConfig = SocksConfig.fromProfile(config);

        alternateAddresses = BrowseClient.getBrowserAddresses(config);
        // Must follow the assignment of this.host, because it parses the host and may strip a port
        // suffix from it.
        loadPortConfig(config);
        BrowseClient.setExtendedMode(config.getBoolean("user", "wfclient", "UseAlternateAddress", 
                                                       false));		
    	// Defaults to true, so connect consults the master browser unless the profile turns it
    	// off.
    	browsingEnabled = config.getBoolean("ICABrowsingEnabled", true);
    	browseProfile = ImageLoader.clientName(config);

    }
    
    /**
     * Splits on commas and trims each piece; StringTokenizer skips empty tokens, so "a,,b" adds
     * just "a" and "b".
     */
    private final static void splitList(String strList, Vector vec) {
    	StringTokenizer st = new StringTokenizer(strList, ",");
    	while (st.hasMoreTokens()) {
    	    vec.addElement(st.nextToken().trim());
    	}
    }
    
    public int getModuleClass() {
        return MODULE_CLASS;
    }
    
    public int getVersionL() {
    	return MODULE_VERSION_L;
    }
    
    public int getVersionH() {
		return MODULE_VERSION_H;
	}
    
    public String getModuleName() {
		return MODULE_NAME;
	}
	
	public String getHostModuleName() {
		return HOST_MODULE_NAME;
	}
	
	/**
	 * Captured when the class is loaded and returned by getModuleDate whenever no parseable build
	 * date is available.
	 */
	private static final Date BUILD_DATE = new Date();

	public Date getModuleDate() {
        // BuildInfo's date string has to match this pattern; an empty or unparseable value falls
        // back to BUILD_DATE.
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
        String dateStr = BuildInfo.getBuildDate();
        if (dateStr.length() != 0) {
            try {
                return format.parse(dateStr);
            } catch (ParseException pe) {
                return BUILD_DATE;
            }
        }
        return BUILD_DATE;
    }

	public int getModuleSize() {
	    return MODULE_SIZE;
	}
    
	public int getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(int encodingType) {
        this.encodingType = encodingType;
    }
    
    /**
     * Reports no capabilities, and the setter below ignores what it is given.
     */
    public CapabilityList getCapabilityList() {
		return null;
	}
	
	public void setCapabilityList(CapabilityList capabilityList) {
	}
    
    /**
     * @exception ProtocolException
     */
    public final void connect()
        throws ProtocolException
    {
	    try {
	    	// Where this privilege call throws a RuntimeException, the failure is ignored and the
	    	// connection attempt goes ahead.
	    	PrivilegeManager.enablePrivilege("UniversalConnect");
        } catch (RuntimeException re) {
        }
        if (browsingEnabled) {
            try {
                // A null answer from the browser leaves the configured host in place.
                String alternateHost = resolveAddress(host, alternateAddresses, socksConfig);
                if (alternateHost != null) {
                    host = alternateHost;
                }
            }
            catch (SecurityException e) {
				// A security failure while browsing only produces a warning; the connection is
				// still tried with the original host.
				errorContext.reportWarning(18, e.getMessage());
            }
        }
        try {
			socket = new SocksSocket(host, port, socksConfig);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			// A driver reopened after releaseResources counts as open again once its new streams
			// are in place.
			closed = false; // new connection, reset
			awaitHandshake(input, output);
		}
		catch (UnknownHostException e) {
		    // Each failure maps to its own ProtocolException code: 11 for an unresolvable host, 12
		    // for I/O, and 14 for security.
		    throw new ProtocolException(11);
		}
		catch (IOException e) {
			throw new ProtocolException(12);
		}
		catch (SecurityException e) {
		    throw new ProtocolException(14);
		}
    }

    private final static String resolveAddress(String icaHost, String[] addresses, SocksConfig socksConfig) {
        String alternateHost = null;
        // With no master browser client, no lookup happens and null is returned.
        final MasterBrowseClient client = BrowseClient.getMasterBrowseClient(addresses, socksConfig);
        if (client != null) {
    		// At most four lookups with the same host and profile; if all four return null, so
    		// does this method.
    		final int MAX_TRIES = 4; // retry until an address is resolved
            for (int i = 0; i < MAX_TRIES; i++) {
                alternateHost = client.resolveAddress(icaHost, browseProfile);
            	if (alternateHost != null) break;
            }
        }
        return alternateHost;
    }

    public final void releaseResources()
    {
        try {
           // Each stream and the socket are nulled after closing, so a second call skips them; the
           // null input also makes readRaw return -2.
           if (input != null) {
				input.close();
				input = null;
			}
            if (output != null) {
				output.close();
				output = null;
			}
            if (socket != null) {
				socket.close();
				socket = null;
			}            
        }
        catch (IOException e) {
        }
        // Set even if a close threw, since that IOException is swallowed above.
        closed = true; // signal proper shutdown	
    }
  
    public final int getConnectionState()
    {
        // Constant whether or not connect has run or releaseResources has closed the socket.
        return CONNECTED_STATE;
    }  

    public final int getLastErrorCode()
    {
        return 2;
    }  
    
    /**
     * Builds the driver header: the port in network byte order followed by
     * the first four bytes of the local host address.
     */
    public final byte[] getDriverHeader()
    {
        // Twenty bytes, of which only the first six are filled; if the local host cannot be looked
        // up, everything after the port stays zero.
        byte header[] = new byte[20];
        // High byte first: port 1494 gives 0x05 followed by 0xD6.
        header[0] = (byte) (port >>> 8);
        header[1] = (byte) (port & 0xFF);
        try {
            // Copies the first four bytes of the local address into header bytes 2 to 5.
            System.arraycopy(InetAddress.getLocalHost().getAddress(), 
                0, header, 2, 4);
        }
        catch (UnknownHostException e) {
        }
        return header;
    }  

    public final void writeDetectString()
    {
        try {
            // Write errors are swallowed, so this method never reports a failure.
            output.write(KEEP_ALIVE_SEQUENCE, 0, KEEP_ALIVE_SEQUENCE.length);
        }
        catch (IOException ex) {}
    }
    
    private static final String DETECT_SEPARATOR = "-----";
}
