/*
 * TCP transport: connect() takes the host and port from the profile's Address, may look the server
 * up by browsing, which can change the address, the port and the tunnel relay host, writes the
 * final address back to the session profile, and then opens a SocketConnector whose streams the
 * base class reads and writes. setProfile must be called before connect(), which clears config
 * afterwards. The ProxyCredentialListener callbacks turn status and contact events into progress
 * messages, using progressStep to advance the bar once for each connection phase.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;
import com.pelvaro.client.IcaClientSettingKeys;
import com.pelvaro.client.LocaleResources;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.browse.BrowseException;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.BrowseSettings;
import com.pelvaro.client.browse.Browser;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.Profile;
import com.pelvaro.client.icaprofile.ProfileUtil;
import com.pelvaro.client.io.net.ip.ProxyConfiguration;
import com.pelvaro.client.io.net.ip.ProxyCredentialListener;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.io.net.ip.SocketConnector;
import com.pelvaro.client.module.ModuleInfo;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.session.SessionState;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import netscape.security.PrivilegeManager;

public final class TCPTransportDriver extends TransportDriver implements
		ProxyCredentialListener, IcaClientSettingKeys {

	/** Default ICA port. */
	private static final int DEFAULT_PORT = 1494;
	/**
	 * Cleared at the end of connect(), so each connection needs a new setProfile call.
	 */
	private volatile IcaProfile config;
	private int outBufLength;
	private byte addressBytes[];
	private Socket socket;
	private int progressStep = 0;
	private static final ModuleInfo protocolInfo = new ModuleInfo("TCP/IP", 5, 1, 2,
			null, null, null, 0, 1);

	private static final int DEFAULT_BUFFER_LENGTH = 530;

	private int bufferLength = DEFAULT_BUFFER_LENGTH;

	public TCPTransportDriver() {
		super(protocolInfo, "ICA Transport Driver - TCP");
	}

	public void setProfile(IcaProfile profile) {
		if (profile == null) {
			throw new IllegalArgumentException();
		}
		proxyConfiguration = new ProxyConfiguration(profile);
		this.config = profile;
		// The default is 1460; it takes effect only when resetBuffer runs, and before that
		// getBufferLength returns 530.
		this.outBufLength = profile.getInt("global", "TCP/IP", "OutBufLength", 10,
				1460);
	}

	protected final void connect() throws IOException {
		if (ClientFlags.isNetscapeVm() && !ConnectionSettings.isPrivilegeGranted()) {
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		int port = getPort(config);
		String address = getHost(config);
		boolean browseEnabled = config.getBoolean("ICABrowsingEnabled", true);

		// A literal IP address is never looked up by browsing.
		if (ProxyUtils.isIpAddress(address)) {
			browseEnabled = false;
		}

		if (browseEnabled) {
			// Look up the server through ICA browsing.
			try {
				BrowseResult result = lookupServer(address);

				// Apply the relay host if the lookup result returned one.
				ProxySettings proxySettings = proxyConfiguration
						.getProfileSettings();

				if (proxySettings.isTunnelEnabled()) {
					String host = result.relayHost;
					// When the lookup reports relay port 0, the tunnel uses port 443.
					int tunnelPort = (result.relayPort != 0) ? result.relayPort : 443;
					if ((host != null) && !host.equals("")) {
						// A copy is edited and then installed with setProfileSettings, so the
						// relay host and port replace the previous settings only when a host is
						// present.
						ProxySettings configWrapped = proxySettings
								.copy();
						configWrapped.setHost(host);
						configWrapped.setPort(tunnelPort);
						proxyConfiguration.setProfileSettings(configWrapped);
					}
				}
				String host = result.address;
				// The address is redirected only when the lookup returned a different host; a
				// result port of 0 or less keeps the port found earlier.
				if ((host != null) && !host.equals(address)) {
					ResourceBundle strings = LocaleResources.engineStrings;
					String argsList[] = { address, host };
					reportProgress(30,
							MessageFormat.format(strings
									.getString("ENG_PROGRESS_FOUND_SERVER"),
									argsList));
					address = host;

					int newPort = result.port;

					if (newPort > 0) {
						port = newPort;
					}
				}
			} catch (SecurityException e) {
				notifyError(e);
			} catch (IOException e) {
				notifyError(e);
			}
		}

		// The next onContacting call reports this as 35% progress.
		progressStep = 35;

		if (session != null) {
			Profile profile = session.getProfile();

			if (profile != null) {
				profile.setString("Address", address + ":" + port);
				profile.setString("BrowserProtocol", "HTTPonTCP");
				profile.setString("HttpBrowserAddress", "!");

				ProxySettings proxySettings = proxyConfiguration
						.getProfileSettings();

				// The proxy's host:port is written, or "*" when the proxy host is itself "*".
				if (!"*".equals(proxySettings.getHost())) {
					profile.setString("SSLEnable", proxySettings.getHost() + ":"
							+ proxySettings.getPort());
				} else {
					profile.setString("SSLEnable", "*");
				}
			}
		}

		SocketConnector connector = new SocketConnector(address, port,
				proxyConfiguration, getConnection(), this);
		// Cleared only after the socket opens, so run() reports a lookup failure just when the
		// connection that followed it failed.
		browseFailure = null;
		connectionId = connector.getConnectionId();
		socket = connector;
		config = null;
		computeAddressBytes();
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();

		// Tell the session that we are connected.
		notifyConnected();
	}

	private void notifyConnected() {
		if (stateListener == null) {
			return;
		}
		SessionState evt = new SessionState(this, 2);
		stateListener.onSessionStateChanged(evt);
	}

	private static String getHost(IcaProfile profile) {
		return stripPort(profile.getString("Address", null));
	}

	/**
	 * The port is chosen in this order: one given in Address, then the profile's ICAPortNumber,
	 * then the global TCP/IP ICAPortNumber, defaulting to 1494; for example, "host:2598" gives
	 * 2598.
	 */
	private static int getPort(IcaProfile profile) {
		int port = parsePort(profile.getString("Address", null));

		if (port > 0) {
			return port;
		}

		int port2 = profile.getInt("ICAPortNumber", 10, 0);

		if (port2 > 0) {
			return port2;
		}

		return profile.getInt("global", "TCP/IP", "ICAPortNumber", 10, DEFAULT_PORT);
	}

	/**
	 * The port is taken after the last colon: "a:b:1494" gives 1494, while "host:", "host:abc" and
	 * "host" all give 0.
	 */
	private static int parsePort(final String address) {
		int colon;
		colon = address.lastIndexOf(':');
		if (colon >= 0 && colon < address.length() - 1) {
			String portString = address.substring(colon + 1);
			try {
				return Integer.parseInt(portString);
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	/**
	 * Cuts at the last colon even when what follows is not a number, so "host:abc" gives "host".
	 */
	private static String stripPort(final String address) {
		int colon;
		colon = address.lastIndexOf(':');
		if (colon < 0) {
			return address;
		}
		return address.substring(0, colon);
	}

	/**
	 * Returns the browse result, or a result holding the unchanged address when no browser is
	 * created, the result is null, or a checked error occurs. A BrowseException whose message is
	 * not "unspecified" is saved in browseFailure for run() to report. The browser is closed on
	 * every path.
	 */
	private BrowseResult lookupServer(String address)
			throws IOException {
		// Progress values 15 and 25 are consumed by the next onContacting call.
		progressStep = 15;
		String proxyHint = ProfileUtil.getProxyHint(config);
		BrowseSettings browseConfig = BrowseSettings.fromProfile(config);

		Browser lookup = BrowserFactory.create(config,
				proxyConfiguration, this);

		if (lookup == null) {
			return new BrowseResult(address, "");
		}

		ResourceBundle strings = LocaleResources.engineStrings;
		String argsList[] = { address };
		reportProgress(20, MessageFormat.format(
				strings.getString("ENG_PROGRESS_LOOKING_UP"), argsList));

		progressStep = 25;

		try {
			BrowseResult result = lookup.findServer(address, proxyHint, browseConfig)
					.getResult();
			if (result != null) {
				return result;
			}
		} catch (BrowseException e) {
			if (!"unspecified".equals(e.getMessage())) {
				browseFailure = e;
			}
		} catch (IOException e) {
			notifyError(e);
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		} finally {
			lookup.close();
		}
		return new BrowseResult(address, "");
	}

	public void markFailed(Throwable e) {
		// The socket is captured before super.markFailed and closed after the failure is recorded;
		// closing it makes a read that is blocked in run() fail.
		Socket socket = this.socket;
		super.markFailed(e);
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e2) {
		}
	}

	public final int getBufferLength() {
		return bufferLength;
	}

	public final int getTransportType() {
		return 2;
	}

	public final byte[] getAddressBytes() {
		return addressBytes;
	}

	public final boolean isCompressed() {
		return proxyConfiguration.isProxyEnabled();
	}

	public final int getEncryptionFlags() {
		// Returns 128 when the proxy is enabled and -1 otherwise.
		return isCompressed() ? 128 : -1;
	}

	/** Client port in the first two bytes, local IPv4 address after it. */
	private final void computeAddressBytes() {
		// The value of socket.getPort() is stored high byte first, so 1494 gives 5 and 214. Bytes
		// 6 to 19 stay zero, and bytes 2 to 5 do too if the local host cannot be resolved.
		int port = socket.getPort();
		byte ab[] = new byte[20];
		ab[0] = (byte) (port >>> 8);
		ab[1] = (byte) port;
		try {
			System.arraycopy(InetAddress.getLocalHost().getAddress(), 0, ab, 2,
					4);
		} catch (UnknownHostException e) {
		}
		addressBytes = ab;
	}

	public final void resetBuffer() {
		// Switches the buffer length from 530 to the profile's OutBufLength.
		bufferLength = outBufLength;
	}

	protected boolean isRecoverable(Throwable e) {
		// BindException is itself a SocketException, so it has to be excluded by name.
		return ((e instanceof SocketException) || (e instanceof UnknownHostException))
				&& !(e instanceof BindException);
	}

	public void onStatusMessage(final String messageId) {
		final String message;
		ResourceBundle strings = LocaleResources.engineStrings;
		message = strings.getString(messageId);
		reportMessage(message);
	}

	public void onContacting(String address) {
		final String message;
		ResourceBundle strings = LocaleResources.engineStrings;
		String argsList[] = { address };
		message = MessageFormat.format(
				strings.getString("ENG_PROGRESS_CONTACTING"), argsList);
		// The first contact after a phase sets progressStep moves the bar to that step; later
		// contacts only change the message.
		if (progressStep != 0) {
			reportProgress(progressStep, message);
			progressStep = 0;
		} else {
			reportMessage(message);
		}
	}

	public void cancel() {

	}

	public void confirm() {

	}
}
