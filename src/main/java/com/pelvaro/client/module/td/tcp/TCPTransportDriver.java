package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.browse.BrowseException;
import com.pelvaro.client.browse.BrowseOptions;
import com.pelvaro.client.browse.BrowserConnection;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.browse.HostPortPair;
import com.pelvaro.client.browse.UnknownBrowsingProtocolException;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.io.net.ip.SocketConnector;
import com.pelvaro.client.io.net.ip.SslConfig;
import com.pelvaro.client.module.ModuleDescriptor;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.session.ConnectedNotice;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Opens the ICA connection over a TCP socket to the profile's Address. Browsing may first redirect
 * it to another server or proxy. Progress and proxy callbacks from the connector arrive through
 * the ProxyCallback methods below.
 */
public final class TCPTransportDriver extends TransportDriver implements ProxyCallback, ConfigurableItem {

	private static final int DEFAULT_PORT = 1494;
	
	private static final ModuleDescriptor descriptor = new ModuleDescriptor(
			"TCP/IP",	// name
			5,	// type
			1, 2, // lvc, la
			null,
			null,
			null,
			0, 1
	);

	private static final int DEFAULT_BUF_LENGTH = 1460;

	// VARIABLES

	
	private int bufLength = DEFAULT_BUF_LENGTH;
	private int outBufLength;
	private byte[] addressBytes;
	// progress value reported with the next "contacting" message;
	// 0 = report a plain message instead
	private int progressStage = 0;
	private volatile IcaProfileReader profile;
	private Socket connectedSocket;
	
	public TCPTransportDriver() {
		super(descriptor, "ICA Transport Driver - TCP");
	}

	/**
	 * Must be called before openConnection, which reads both profile and remoteAddress.
	 * OutBufLength defaults to 1460 and only takes effect when resetState copies it into
	 * bufLength.
	 */
	public void process(IcaProfileReader p) {
		if (p == null) {
			throw new IllegalArgumentException();
		}
		this.remoteAddress = new ProxySettings(p);
		this.profile = p;
		this.outBufLength = p.getIntInSection("global", "TCP/IP", "OutBufLength", 10,
				DEFAULT_BUF_LENGTH);
	}

	/**
	 * The order is fixed: take the port and host from the profile, optionally browse, write the
	 * final address back to the profile, connect, then expose the streams. A second call needs
	 * setProfile again because profile is cleared after connecting.
	 */
	protected final void openConnection() throws IOException {



		String host;
		int port = getPort(profile);
		host = getHost(profile);

		boolean browsingRequested = profile.getBoolean("ICABrowsingEnabled", true);

		// Won't browse to an IP address.
		if (StringUtils.isValidIpv4(host)) {
			browsingRequested = false;
		}
		HostPortPair result = null;
		if (browsingRequested) {
			// Security and I/O errors from browsing are only reported, and the connection proceeds
			// with the original host. UnknownBrowsingProtocolException is rethrown ahead of the
			// IOException branch so it aborts the connect.
			try {
				result = lookupServer(host);

				// If the auto-detector accepts any host and the browse result
				// names a proxy, set that in our remoteAddress.
				SslConfig autoDet = remoteAddress.getAutoDetector();

				if (autoDet.isAnyHost()) {
					String proxyHost = result.secondHost;
					if (proxyHost != null && !proxyHost.equals("")) {
						autoDet.setProxyHost(proxyHost);
						// A browse result without a proxy port falls back to 443.
						autoDet.setProxyPort(result.secondPort != 0 ? result.secondPort : 443);
					}
				}

				// The redirect is applied only when browsing named a different host. A
				// non-positive browse port keeps the port from the profile.
				if (result.firstHost != null && !result.firstHost.equals(host)) {
					// browsing worked 
					
					ResourceBundle strings = LocaleManager.engineStrings;
					String progress = MessageFormat.format(strings.getString("ENG_PROGRESS_FOUND_SERVER"), new String[] {
							host, result.firstHost });
					reportProgress(30, progress);
					
					host = result.firstHost;
					port = (result.firstPort > 0) ? result.firstPort : port;
				}
			} 
			catch (SecurityException se) {
				reportError(se);
			} catch (UnknownBrowsingProtocolException e) {
				// we know of no browsing protocol to use
				throw e;
			} catch (IOException ioe) {
				reportError(ioe);
			}
		}
		
		{
			// The next "contacting" callback during connect reports progress 35.
			progressStage = 35;
			
			// we'll put the new address in the profile for downstream pickup
			IcaProfileWriter profWriter = this.callbacks != null ? callbacks.getProfile() : null;
			if (profWriter != null) {
				StringBuffer buf = new StringBuffer();
				buf.append(host);
				buf.append(":");
				buf.append(port);
				
				// The address is written as host:port, e.g. "srv2:2598".
				profWriter.setString("Address", buf.toString());
				profWriter.setString("BrowserProtocol", "HTTPonTCP");
				profWriter.setString("HttpBrowserAddress", "!");		
				SslConfig autoDet = this.remoteAddress.getAutoDetector();

				String configStr = null;
				// SSLEnable receives "*" or proxyHost:proxyPort, e.g. "gw:443".
				if (!"*".equals(autoDet.getProxyHost())) {
					StringBuffer buf2 = new StringBuffer();
					buf2.append(autoDet.getProxyHost());
					buf2.append(":");
					buf2.append(autoDet.getProxyPort());
					configStr = buf2.toString();
				} else {
					configStr = "*";
				}
				profWriter.setString("SSLEnable", configStr);
				profWriter = null;
			}
			
			// Passing this as the callback routes the connector's host and bypass-list reports to
			// setHost and setBypassList.
			Socket socket = SocketConnector.connect(host, port, remoteAddress, super.getSocket(), this);
			// Clears an error recorded during browsing, since the socket did connect.
			super.failure = null; // clear any recoverable error
			this.connectedSocket = socket;
			this.profile = null; // no longer needed
			
			// Must run after connectedSocket is set, because it reads the socket's port.
			computeAddressBytes();

			super.input = connectedSocket.getInputStream();
			super.output = connectedSocket.getOutputStream();

			notifyConnected();
		}
	}

	/**
	 * Delivers a ConnectedNotice through the session's onConnectionChange callback. Nothing happens when
	 * no session is set.
	 */
	private void notifyConnected() {
		// if we have a handler, tell him we connected
		if (this.session == null) return;
		ConnectedNotice note = new ConnectedNotice(this, 2);
		this.session.onConnectionChange(note);
	}

	/**
	 * Address must be non-null. Everything from the last colon on is removed: "srv:1494" gives
	 * "srv", and "srv" stays "srv".
	 */
	private static String getHost(IcaProfileReader p) {
		// look for new-style address with port first
		String address = p.getString("Address", null);
		return stripPort(address);
	}

	/**
	 * Lookup order: the port in Address, then ICAPortNumber in the application section, then the
	 * global TCP/IP ICAPortNumber, then 1494. Zero or negative values count as absent.
	 */
	private static int getPort(IcaProfileReader p) {
		// look for new-style address with port first
		String address = p.getString("Address", null);
		int port = parsePort(address);
		if (port > 0) {
			return port;
		}
		// look for old-style "ICAPortNumber" in Application section
		port = p.getInt("ICAPortNumber", 10, 0);
		if (port > 0) {
			return port;
		}
		
		// look for old-style global "ICAPortNumber", falling back to the default
		return p.getIntInSection("global", "TCP/IP", "ICAPortNumber", 10, DEFAULT_PORT);
	}

	/**
	 * Returns 0 when there is no colon, a trailing colon or a non-numeric tail. "srv:2598" gives
	 * 2598 and "srv:" gives 0.
	 */
	private static int parsePort(String address) {
		int index = address.lastIndexOf(':');
		if (index < 0 || index >= address.length() - 1) {
			return 0;
		}
		String portStr = address.substring(index + 1);
		try {
			int port = Integer.parseInt(portStr);
			return port;
		} 
		catch (NumberFormatException e) {
		}
		return 0;
	}

	private static String stripPort(String address) {
		int index = address.lastIndexOf(':');
		if (index < 0) {
			return address;
		}
		return address.substring(0, index);
	}

	/**
	 * Progress runs 15, 20, 25 across the lookup. Without a browser connection, or without a
	 * match, it returns the original host with an empty second host, so the caller neither
	 * redirects nor sets a proxy.
	 */
	private HostPortPair lookupServer(String host) throws IOException {
		
		progressStage = 15;
		String clientName =IcaProfileHelper.getClientName(profile);

		HostPortPair result = null;
		BrowseOptions options = BrowseOptions.fromProfile(
				this.profile
		);
		// choose an appropriate browsing protocol.
		BrowserConnection conn = BrowserFactory.openConnection(this.profile, 
				this.remoteAddress, this);
		if (conn != null) {

			// browsing desired
			ResourceBundle strings = LocaleManager.engineStrings;
			String progress = MessageFormat.format(strings.getString("ENG_PROGRESS_LOOKING_UP"), new String[] { host });
			reportProgress(20, progress);

			try {
				progressStage = 25;
				result = conn.openSession(host, clientName, options).getResult();
				if (result != null) {
					return result;
				}
			} 
				catch (BrowseException re) {
					// A BrowseException with message "unspecified" is treated as no match and not
					// kept as the failure.
					if (!"unspecified".equals(re.getMessage())) {
						this.failure = re;
					}
					// no match; we'll just try without browsing
				}
			
				catch (IOException e) {
					reportError(e);
				}
				catch (RuntimeException x) {
					x.printStackTrace();
					throw x;
				}
				finally {
					// Runs on every exit once a browser connection was opened.
					conn.start();
				}
			
		}
		// nothing looked up; we'll just try the host given, no redirect needs to occur
		return new HostPortPair(host, "");
	}
	
	//==============================================================================
	// bytes 0-1: port, bytes 2-5: local IPv4 address, bytes 6-19: reserved
	private void computeAddressBytes() {
		// Port of the connected socket, stored high byte first: 1494 becomes out[0]=5, out[1]=214.
		// The IPv4 bytes stay zero if the local host cannot be resolved.
		int port = connectedSocket.getPort();
		
		// construct our array
		byte[] out = new byte[8 + 12];
		out[0] = (byte)(port >>> 8);
		out[1] = (byte)(port);
		// copy our ip address in bytes 2, 3, 4 and 5
		try {

			byte[] ipAddr = InetAddress.getLocalHost().getAddress();
			System.arraycopy(ipAddr, 0, out, 2, 4);
		} 
		catch (UnknownHostException e) {
		}
		this.addressBytes = out;
	}
	
	//==============================================================================

	public void closeWithCause(Throwable cause) {
		// remember our socket before the super-class closes
		Socket s = this.connectedSocket;
		// The superclass close runs first. The captured socket is then closed, and any IOException
		// from that is ignored.
		super.closeWithCause(cause);
		try {
			if (s != null) {
				s.close();
			}
		} 
		catch (IOException ioe) {
		}
	}

	//==============================================================================

	public final int getProtocolVersion() {
		// Returns the buffer length: 1460 until resetState copies OutBufLength in.
		return bufLength;
	}

	public final int getMaxPayload() {
		return 2;
	}
	
	public final byte[] getHandshakeData() {
		return addressBytes;
	}
	
	public final boolean isEncrypted() {
		return this.remoteAddress.isAutoDetectEnabled();
	}
	
	public final int getChannelCount() {
		// 128 when encrypted, otherwise -1.
		return this.isEncrypted() ? 128 : -1;
	}

	public final void resetState() {
		// Called when the driver is re-started.
		// Need to reset driver state to the defaults.
		
		// Reset OutBufLength:
		bufLength = outBufLength;
	}
	
	/**
	 * Socket and unknown-host errors allow a retry. BindException, a SocketException subclass, is
	 * excluded explicitly.
	 */
	protected boolean isRecoverable(Throwable err) {
        return ((err instanceof SocketException) 
                || (err instanceof UnknownHostException))
                && !(err instanceof BindException);
	}
	
	/**
	 * hostKey is a resource key, and its localized text is reported unchanged.
	 */
	public void setHost(String hostKey) {
		ResourceBundle strings = LocaleManager.engineStrings;
		String message = strings.getString(hostKey);
		this.reportMessage(message);
	}
	/**
	 * The first call after a stage is set reports progress at that stage once and resets it to 0.
	 * Later calls send only a plain message.
	 */
	public void setBypassList(String bypassList) {
		ResourceBundle strings = LocaleManager.engineStrings;
		String message = MessageFormat.format(strings.getString("ENG_PROGRESS_CONTACTING"), new String[] {bypassList});
		if (this.progressStage != 0) {
			this.reportProgress(this.progressStage, message);
			this.progressStage = 0;
		}
		else {
			this.reportMessage(message);
		}
	}
	public void onBegin() {
	}
	public void onEnd() {
	}
	public void setPort(int port) {
		this.port = port;
	}

}
