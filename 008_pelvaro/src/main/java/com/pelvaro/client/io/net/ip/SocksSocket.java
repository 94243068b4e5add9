/*
 * SOCKS5 client. The constructor opens a TCP connection to the proxy, and authenticate sends the
 * method greeting and negotiates either no authentication or username/password. After that, either
 * connectViaProxy asks the proxy to reach a target, or openDatagramSocket sets up a UDP
 * association. Each step reads the proxy's reply to the one before, so this order is required.
 * Credentials are shared between instances through a static cache keyed by the proxy's
 * "host:port", while the retry count lives in the SocksConfig. A failed login can swap this
 * socket's streams for those of a fresh proxy connection.
 */
package com.pelvaro.client.io.net.ip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.Hashtable;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import netscape.security.PrivilegeManager;

/**
 * Client side of the SOCKS v5 protocol.
 */
public class SocksSocket extends Socket implements ProxyTransport {
    /**
     * Scratch space shared by every request and reply. clearBuffer sets it to null once a
     * handshake completes.
     */
    private byte[] buffer;
    /**
     * Starts as this connection's own stream. A successful retry replaces it with the retry
     * connection's stream, and the overridden getters return these fields.
     */
    private InputStream input;
    private OutputStream output;
    // Credentials per "host:port" of the proxy.
    private static Hashtable sessionCache = new Hashtable(4);

    /**
     * Number of counted prompts at which checkRetryLimit resets the count and marks the
     * credentials cancelled.
     */
    private static final int MAX_FAILURES = 3;
    private ProxyCredentials credentials;
    private SocksConfig settings;
    private ProxyDialogs authenticator;
    private InetAddress localAddress;
    private InetAddress remoteAddress;
    private int localPort;
    private int proxyPort;

    private String targetHost;
    private int targetPort;
    // The proxy connection of a successful retry, whose streams this socket uses.
    private Socket retrySocket;

    private static final String PROTOCOL_NAME = "SOCKS";

    /**
     * Creates a socket connected to the SOCKS proxy.
     */
    public SocksSocket(InetAddress proxyHost, int proxyPort,
            InetAddress localAddress, int localPort) throws IOException {
        // The port is resolved before connecting, so socksProxyPort, when set, decides which proxy
        // port is dialled. The same value is kept in proxyPort for retry connections.
        super(proxyHost, resolvePort(proxyPort), localAddress, localPort);
        remoteAddress = proxyHost;
        this.localAddress = localAddress;
        this.proxyPort = resolvePort(proxyPort);
        this.localPort = localPort;
        buffer = new byte[2 + 255 + 255]; // Ensure enough space for authentication request.
        input = super.getInputStream();
        output = super.getOutputStream();
    }

    /**
     * On non-server runs, returns the socksProxyPort system property as a number. A missing,
     * unreadable or non-numeric value falls back to the given port; unset, for example, gives the
     * default.
     */
    private static int resolvePort(int defaultPort) {
        // The socksProxyPort system property takes precedence when it is readable.
        if (!Environment.isServer()) {
            if (Platform.needsLegacyWorkaround()) {
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            }
            try {
                return Integer.parseInt(System.getProperty("socksProxyPort"));
            } catch (Exception e) {
                return defaultPort;
            }
        } else {
            return defaultPort;
        }
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    // The connection of a retry is closed with this one.
    public synchronized void close() throws IOException {
        if (retrySocket != null) {
            retrySocket.close();
        }
        super.close();
    }

    /**
     * Call only after a successful authenticate. Sends CONNECT, checks the reply and drops the
     * buffer. Any IOException closes this socket, and with it any retry connection, before it is
     * rethrown.
     */
    public void connectViaProxy(String targetHost, int targetPort)
            throws IOException {
        try {
            this.targetHost = targetHost;
            this.targetPort = targetPort;
            sendConnectRequest(targetHost, targetPort);
            readReply(null);
            clearBuffer();
        } catch (IOException e) {
            close();
            throw e;
        }

    }

    /**
     * The UDP socket is created first so its local port can go into the UDP ASSOCIATE request. The
     * relay address and port from the reply become its send target.
     */
    public DatagramSocket openDatagramSocket() throws IOException {
        SocksDatagramSocket dgramsock = new SocksDatagramSocket();
        sendUdpAssociate(dgramsock.getLocalPort());
        readReply(dgramsock);
        clearBuffer();
        return dgramsock;
    }

    /**
     * Attempt to authenticate and establish a connection via the proxy
     * server.
     *
     * When the returned value is false, establishing a connection with the
     * proxy server failed and the socket should not be used.
     */
    public boolean authenticate(SocksConfig config, ProxyDialogs da) throws IOException {
        this.settings = config;
        this.authenticator = da;
        sendGreeting();
        // If negotiate returns false, the socket is closed. After a successful retry, the retry
        // connection's own authenticate result is what comes back here.
        if (!negotiate()) {
            close();
            return false;
        }
        return true;
    }

    // Copies the current credentials into the proxy settings.
    private void storeCredentials() {
        settings.setUsername(credentials.getUsername());
        settings.setPassword(credentials.getPassword());
    }

    // Checks for any retry failures.
    private boolean hasFailures() {
        // Refreshes credentials from the cache as a side effect. Returns true once any prompt has
        // been counted for this config.
        loadSession();
        return settings.getRetryCount() != 0;
    }

    /**
     * Whenever the cache is non-empty, credentials is replaced by the entry for this proxy, which
     * is null for an unknown key. A fresh, empty ProxyCredentials then takes its place.
     */
    private void loadSession() {
        if (sessionCache.size() > 0) {
            credentials = (ProxyCredentials) sessionCache.get(new StringBuffer().append(
                    settings.getHost()).append(":").append(settings.getPort()).toString().trim());
        }
        if (this.credentials == null) {
            this.credentials = new ProxyCredentials();
        }
    }

    // Checks that the retry failure limit is not exceeded.
    private boolean checkRetryLimit() {
        // Once the count reaches MAX_FAILURES, it is reset to 0 and blank, cancelled credentials
        // are cached. hasValidCredentials then reports them as cancelled until a reset is pending.
        loadSession();
        if (settings.getRetryCount() >= MAX_FAILURES) {
            settings.setRetryCount(0);
            credentials.setUsername("");
            credentials.setCancelled(true);
            credentials.setPassword("");
            sessionCache.put(new StringBuffer().append(settings.getHost()).append(":").append(
                    settings.getPort()).toString().trim(), credentials);
            return false;
        }
        return true;
    }

    /**
     * Returns the cached cancelled flag. A pending reset on the config first clears that flag, the
     * retry count, and the cached name and password.
     */
    private boolean hasValidCredentials() {
        loadSession();
        if (settings.isResetPending()) {
            credentials.setCancelled(false);
            settings.setResetPending(false);
            settings.setRetryCount(0);
            credentials.setUsername("");
            credentials.setPassword("");
            sessionCache.put(new StringBuffer().append(settings.getHost()).append(":").append(settings.getPort()).toString().trim(),
                    credentials);
        }
        return credentials.isCancelled();
    }

    private String formatAuthMessage(SocksConfig proxy) {
        String[] props = { proxy.getHost() + ":" + proxy.getPort() };
        return MessageFormat.format(authenticator.getSocksAuthMessage(), props);
    }

    /**
     * The greeting offers two methods, so the second byte of the reply names the one the proxy
     * chose.
     */
    private void sendGreeting() throws IOException {
        buffer[0] = 0x05; // V5 protocol
        buffer[1] = 2; // Two methods offered.
        buffer[2] = 0x00; // No-authentication method.
        buffer[3] = 0x02; // Username/password method.

        output.write(buffer, 0, 4);
    }

    /**
     * Builds the login message: version 1, then the name and the password, each prefixed by its
     * length and cut to 255 bytes. UTF-8 is used if available, otherwise the default charset. For
     * example, "bob" and "pw" give 1,3,b,o,b,2,p,w, which is 8 bytes.
     */
    private void sendAuthRequest(String name, String password) throws IOException {
        byte[] nameBytes;
        byte[] passwordBytes;
        try {
            nameBytes = name.getBytes(Platform.getEncodingAlias("UTF8"));
            passwordBytes = password.getBytes(Platform
                    .getEncodingAlias("UTF8"));
        } catch (UnsupportedEncodingException ue) {
            nameBytes = name.getBytes();
            passwordBytes = password.getBytes();
        }

        int nameLength = Math.min(nameBytes.length, 255);
        int passwordLength = Math.min(passwordBytes.length, 255);

        int idx = 0;
        buffer[idx++] = 1; // Username/password authentication.

        // Encode name length, copy name into buffer.
        buffer[idx++] = (byte) nameLength;
        System.arraycopy(nameBytes, 0, buffer, idx, nameLength);
        idx += nameLength;

        // Encode password length, copy password into buffer.
        buffer[idx++] = (byte) passwordLength;
        System.arraycopy(passwordBytes, 0, buffer, idx, passwordLength);
        idx += passwordLength;

        output.write(buffer, 0, idx);
    }

    /**
     * When StringUtil.isIpAddress accepts the host, it is sent as 4 address bytes, making 10 bytes
     * in all. Any other host is sent as an ASCII domain cut to 255 bytes. For example,
     * "example.org" on port 443 gives length byte 11, port bytes 0x01 0xBB, and 18 bytes in all.
     */
    private void sendConnectRequest(String host, int port) throws IOException {
        buffer[0] = 0x05; // Socks V5.
        buffer[1] = 0x01; // Connect command.
        buffer[2] = 0x00;

        if (StringUtil.isIpAddress(host)) {
            buffer[3] = 0x01;
            byte[] destinfo = InetAddress.getByName(host).getAddress();
            System.arraycopy(destinfo, 0, buffer, 4, 4);
            buffer[8] = (byte) (port >> 8);
            buffer[9] = (byte) port;

            output.write(buffer, 0, 10);
        } else {
            buffer[3] = 0x03;

            byte[] hostBytes = host.getBytes(Platform.getEncodingAlias("ASCII"));
            int len = Math.min(hostBytes.length, 255);
            buffer[4] = (byte) len;
            System.arraycopy(hostBytes, 0, buffer, 5, len);
            int offset = 5 + len;
            buffer[offset++] = (byte) (port >> 8);
            buffer[offset++] = (byte) port;

            output.write(buffer, 0, offset);
        }
    }

    /**
     * The address is left all zero and only the local datagram port is declared. The relay's
     * address comes back in the reply.
     */
    private void sendUdpAssociate(int dgramPort) throws IOException {
        buffer[0] = 0x05; // Socks V5.
        buffer[1] = 0x03; // UDP associate.
        buffer[2] = 0x00;
        buffer[3] = 0x01;

        // Zero DST.addr
        buffer[4] = buffer[5] = buffer[6] = buffer[7] = 0x00;

        // Local datagram port
        buffer[8] = (byte) (dgramPort >> 8);
        buffer[9] = (byte) dgramPort;

        output.write(buffer, 0, 10);
    }

    /**
     * Success needs both bytes from one read and a status byte of 0. A short read counts as
     * failure.
     */
    private boolean readAuthReply() throws IOException {
        // Read the authentication result.
        int readResult = input.read(buffer, 0, 2);
        if ((readResult != 2) || (buffer[1] != 0)) {
            return false;
        }
        return true;
    }

    private void resetSession() {
        credentials.setUsername("");
        settings.setRetryCount(0);
        credentials.setPassword("");
        credentials.setCancelled(true);
    }

    /**
     * Cached credentials that have a name are used as they are. Otherwise a name preset in
     * settings is copied, with its password, into the cache. Either way, negotiate skips the
     * prompt.
     */
    private boolean tryStoredCredentials() {
        loadSession();
        if (!StringUtil.isEmpty(credentials.getUsername())) {
            return true;
        }

        String name = settings.getUsername();
        if (!StringUtil.isEmpty(name)) {
            credentials.setUsername(name);
            credentials.setPassword(settings.getPassword());
            sessionCache.put(new StringBuffer().append(settings.getHost()).append(":").append(
                    settings.getPort()).toString().trim(), credentials);
            return true;
        }
        return false;
    }

    private boolean negotiate() throws IOException {
        // A single read fills buffer with the method reply. A read of exactly 8 bytes is treated
        // separately: a leading 0 gives false, and anything else gives an error.
        int readResult = input.read(buffer);
        if (readResult == 8) {
            if (buffer[0] == 0) {
                return false;
            } else {
                throw new LocalizedProxyException(
                        "PRXY_SOCKS_BAD_RESP", "PRXY_SOCKS_ERROR");
            }
        }

        // A reply of 05 02 selects username/password, and 05 00 needs nothing more. A reply of 05
        // FF reads as byte -1 and falls through to the error.
        switch (buffer[1]) {
        case 2: // Username and password authentication.
            try {
                // The user is prompted only when no stored name exists, the cached credentials are
                // not cancelled, and no prompt has been counted yet. Each prompt raises the retry
                // count and is cached and copied into settings.
                if (!tryStoredCredentials() && !hasValidCredentials() && !hasFailures()) {
                    authenticator = (authenticator != null) ? authenticator : new ProxyDialogs();
                    this.credentials = authenticator.promptCredentials(PROTOCOL_NAME,
                            new StringBuffer().append(settings.getHost()).append(":").append(
                                    settings.getPort()).toString());
                    settings.incrementRetryCount();
                    sessionCache.put(new StringBuffer().append(settings.getHost()).append(
                            ":").append(settings.getPort()).toString().trim(), credentials);
                    storeCredentials();
                }
                sendAuthRequest(credentials.getUsername(), credentials.getPassword());
                // In SOCKS5 the server closes the connection after a failed login, so any retry
                // needs a new proxy connection.
                if (!readAuthReply()) {
                    return retryWithNewSession();
                }
            } catch (IOException ce) {
                return false;
            }
            break;
        case 0: // No authentication.
            break;
        default:
            throw new LocalizedProxyException("PRXY_SOCKS_SERVER_NOT_LISTENING",
                    "PRXY_SOCKS_ERROR");
        }
        return true;
    }

    /**
     * Runs only when the credentials are not cancelled and the count is below MAX_FAILURES. If the
     * user accepts the retry prompt, a fresh proxy connection is authenticated and its result is
     * returned. Declining blanks the credentials and caches them as cancelled.
     */
    private boolean retryWithNewSession() throws IOException {
        if (!hasValidCredentials()) {
            if (checkRetryLimit()) {
                authenticator = (authenticator != null) ? authenticator : new ProxyDialogs();
                if (authenticator.showRetryPrompt()) {
                    this.credentials = authenticator.promptCredentials(PROTOCOL_NAME,
                            new StringBuffer().append(settings.getHost()).append(":").append(
                                    settings.getPort()).toString());
                    settings.incrementRetryCount();
                    storeCredentials();
                    sessionCache.put(new StringBuffer().append(settings.getHost()).append(
                            ":").append(settings.getPort()).toString().trim(), credentials);
                    // Uses the same proxy address and resolved port as this socket. Keeping it in
                    // retrySocket lets close shut it as well.
                    SocksSocket socket = new SocksSocket(remoteAddress, proxyPort, localAddress, localPort);
                    retrySocket = socket;
                    this.input = socket.getInputStream();
                    this.output = socket.getOutputStream();
                    return socket.authenticate(settings, authenticator);
                } else {
                    resetSession();
                    sessionCache.put(new StringBuffer().append(settings.getHost()).append(
                            ":").append(settings.getPort()).toString().trim(), credentials);
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads a reply from the proxy. When dgramSocket is not null, the bound
     * address and port of the reply become its target.
     */
    private void readReply(SocksDatagramSocket dgramSocket) throws IOException {

        // +-----+-----+-----+------+------+------+
        // | VER | REP | RSV | ATYP |BND.ADDR|BND.PORT|
        // +-----+-----+-----+------+------+------+
        // VER & RSV ignored.
        // REP !=0 is error.
        // ATYP:
        // 0x01 - IPV4 address 4 bytes network order.
        // 0x03 - Domain name, prefixed with one length byte.
        // 0x04 - Ipv6 address.
        // 0xXX - all other values are treated as error.

        int readResult = input.read(buffer, 0, 3);
        // Only VER, REP and RSV are read here. The variable-length address and the port are read
        // by readAddress and readPort.
        if (readResult != 3) {
            throw new LocalizedProxyException("PRXY_READ_ERROR",
                    "PRXY_SOCKS_ERROR");
        }
        // A nonzero REP is reported with the target host and port. These are still null and 0 when
        // only openDatagramSocket has run.
        if (buffer[1] != 0) {
            throw new LocalizedProxyException("PRXY_CONNECTION_ERROR",
                    new Object[] { targetHost, String.valueOf(targetPort) });
        }

        if (dgramSocket == null) {
            // The bound address and port are still consumed, which leaves the stream positioned
            // after the reply.
            readAddress(true);
            readPort(true);
        } else {
            dgramSocket.setTargetAddress(readAddress(false));
            dgramSocket.setTargetPort(readPort(false));
        }
    }

    private InetAddress toInetAddress(byte s0, byte s1, byte s2, byte s3)
            throws IOException {
        // Each byte is masked to 0..255 before joining, so a byte of -64 becomes 192. getByName
        // then parses the dotted text without a DNS lookup.
        return InetAddress.getByName(new StringBuffer().append(s0 & 0xff).append(".").append(s1 & 0xff).append(".")
            .append(s2 & 0xff).append(".").append(s3 & 0xff).toString());
    }

    /**
     * Reads ATYP and then the address. With discard set, the bytes are consumed and null is
     * returned. Domain names are decoded as UTF-8 and resolved through DNS. IPv6, unknown types
     * and end of stream all raise exceptions.
     */
    private InetAddress readAddress(boolean discard) throws IOException {
        int atype = input.read();
        switch (atype) {
        case 0x01:
            if (input.read(buffer, 0, 4) != 4) {
                throw new SocketException("Error in read IPV4 address.");
            }
            return (!discard) ? toInetAddress(buffer[0], buffer[1], buffer[2], buffer[3]) : null;
        case 0x03:
            int addrLen = input.read();
            if (addrLen == -1) {
                throw new EOFException();
            }
            int count = input.read(buffer, 0, addrLen);
            if (count != addrLen) {
                throw new SocketException("Error in read domain name address.");
            }
            return (!discard) ? InetAddress.getByName(new String(buffer, 0, addrLen, "UTF8")) : null;
        case 0x04:
            throw new SocketException("IPv6 not supported for SOCKS.");
        case -1:
            throw new EOFException();
        default:
            throw new SocketException("Unrecognised SOCKS address type: "
                    + atype);
        }
    }

    private int readPort(boolean discard) throws IOException{
        int result = 0;
        if (input.read(buffer, 0, 2) != 2) {
            throw new LocalizedProxyException("PRXY_READ_ERROR", "PRXY_SOCKS_ERROR");
        }
        if (!discard) {
            // The port is big-endian: bytes 0x1F, 0x90 give 8080. With discard set, the bytes are
            // still consumed and 0 is returned.
            result = (buffer[0] & 0x00FF) << 8 | buffer[1] & 0x00FF;
        }
        return result;
    }

    private static boolean isNonEmpty(String str) {
        return (str != null) && (str.length() != 0);
    }

    /**
     * No handshake step may run after this, since every one of them uses buffer.
     */
    private void clearBuffer() {
        buffer = null;
    }
}
