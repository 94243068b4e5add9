/*
 * Speaks SOCKS 5 to a proxy over a plain TCP connection that the constructor opens straight to
 * that proxy. The proxy connection's streams are cached and returned as this socket's own, so
 * after a successful connect the caller uses them for the tunnelled data. SOCKS 5 expects
 * connectThroughProxy's method negotiation first. After that, connect asks for a TCP route to a
 * host and port, while bindUdp asks for a UDP relay whose address and port go into a
 * SocksDatagramSocket. Every request and reply passes through the one buffer field, each step
 * overwriting the last.
 */
package com.pelvaro.client.module.transport.tcp;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.browse.udp.SocksDatagramSocket;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.io.net.ip.ProxySettings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class DirectSocket extends Socket implements SocksConstants
{
    private byte[] buffer = new byte[BUFFER_SIZE];
    private InputStream socksInput;
    private OutputStream socksOutput;

    public DirectSocket(InetAddress proxyAddress, int proxyPort, InetAddress localAddress, int localPort) throws IOException
    {
        // The superclass constructor already opens the TCP connection to the proxy, on the port
        // chosen by getSocksProxyPort.
        super(proxyAddress, getSocksProxyPort(proxyPort), localAddress, localPort);

        socksInput = super.getInputStream();
        socksOutput = super.getOutputStream();
    }

    /**
     * The socksProxyPort system property wins when property reads are allowed and it parses as an
     * integer; a missing property makes parseInt throw, which like any other exception falls back
     * to proxyPort.
     */
    private static int getSocksProxyPort(int proxyPort)
    {
        if (!PrivilegeState.isPropertyReadDenied())
        {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalPropertyRead");

            try
            {
                return Integer.parseInt(System.getProperty("socksProxyPort"));
            }
            catch (Exception e)
            {
                // Fall back on setting
            }
        }

        return proxyPort;
    }

    public InputStream getInputStream()
    {
        return socksInput;
    }

    public OutputStream getOutputStream()
    {
        return socksOutput;
    }

    /**
     * On an IOException from the request or the reply, the proxy connection is closed before the
     * exception is rethrown.
     */
    public void connect(String address, int port) throws IOException
    {
        try
        {
            sendConnectRequest(address, port);
            readReply(null);
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * The datagram socket's local port is sent as the client port of the UDP request, and
     * readReply stores the relay's address and port into it.
     */
    public DatagramSocket bindUdp() throws IOException
    {
        SocksDatagramSocket socket = new SocksDatagramSocket();
        sendBindRequest(socket.getLocalPort());
        readReply(socket);
        return socket;
    }

    /**
     * Credentials are offered only when both username and password are non-empty; a refused
     * negotiation closes the socket and returns false, while an exception from negotiation
     * propagates.
     */
    public boolean connectThroughProxy(ProxySettings params) throws IOException
    {
        String username = params.getProxyUsername();
        String password = params.getProxyPassword();
        boolean useAuth = isNonEmpty(username) && isNonEmpty(password);

        sendAuthMethods(useAuth);

        if (!negotiateAuth(username, password))
        {
            close();
            return false;
        }

        return true;
    }

    /**
     * Method offer of version, method count and methods: 3 bytes 05 01 00 without credentials, or
     * 4 bytes 05 02 00 02, listing no-auth before username/password.
     */
    private void sendAuthMethods(boolean useAuth) throws IOException
    {
        buffer[0] = SOCKS_VERSION;
        buffer[1] = (byte) (useAuth ? 2 : 1);
        buffer[2] = AUTH_NONE;
        buffer[3] = AUTH_USERNAME_PASSWORD;
        socksOutput.write(buffer, 0, useAuth ? 4 : 3);
    }

    /**
     * Subnegotiation message: version 1, then each field as a one-byte length plus its bytes,
     * hence the 255-byte limit. Example: user ab and password xyz give 8 bytes, 01 02 a b 03 x y
     * z. If UTF8 is unsupported, the platform default encoding is used.
     */
    private void sendCredentials(String username, String password) throws IOException
    {
        // Subnegotiate
        byte[] username8, password8;

        try
        {
            username8 = username.getBytes("UTF8");
            password8 = password.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            username8 = username.getBytes();
            password8 = password.getBytes();
        }

        if (username8.length > 0xFF || password8.length > 0xFF)
            throw new SocketException("SOCKS credentials too long.");

        byte[] request = new byte[3 + username8.length + password8.length];
        int p = 0;
        request[p++] = 1;
        request[p++] = (byte) username8.length;
        System.arraycopy(username8, 0, request, p, username8.length);
        p += username8.length;
        request[p++] = (byte) password8.length;
        System.arraycopy(password8, 0, request, p, password8.length);
        p += password8.length;
        socksOutput.write(request, 0, p);
    }

    private void sendConnectRequest(String address, int port) throws IOException
    {
        buffer[0] = SOCKS_VERSION;
        buffer[1] = CMD_CONNECT;
        buffer[2] = RESERVED;

        // IPv4 literals go as 4 raw bytes, giving the 10-byte request of version, command,
        // reserved, type, address and port high byte first; port 1494 is written as 0x05 0xD6.
        if (StringUtils.isValidIpv4(address))
        {
            buffer[3] = ATYP_IPV4_VALUE;

            InetAddress inetAddress = InetAddress.getByName(address);
            System.arraycopy(inetAddress.getAddress(), 0, buffer, 4, 4);
            buffer[8] = (byte) (port >> 8);
            buffer[9] = (byte) port;
            socksOutput.write(buffer, 0, REQUEST_LENGTH_IPV4);
        }
        else
        {
            // Names go as ASCII after a one-byte length, so the request is 5 + length + 2 bytes;
            // BUFFER_SIZE 262 fits the longest, 255. len is masked with 0xFF because lengths of
            // 128 or more make the byte negative.
            buffer[3] = ATYP_DOMAIN_VALUE;

            byte[] b = address.getBytes(PlatformInfo.getEncodingAlias("ASCII"));
            if (b.length > 0xFF)
                throw new SocketException("SOCKS domain name too long.");
            byte len = (byte) b.length;
            buffer[4] = len;
            System.arraycopy(b, 0, buffer, 5, len & 0XFF);
            int index = ((len & 0XFF) + 5);
            buffer[index++] = (byte) (port >> 8);
            buffer[index++] = (byte) port;
            socksOutput.write(buffer, 0, index);
        }
    }

    private void sendBindRequest(int localPort) throws IOException
    {
        buffer[0] = SOCKS_VERSION;
        buffer[1] = (byte) 3;
        buffer[2] = RESERVED;
        buffer[3] = ATYP_IPV4_VALUE;
        buffer[4] = buffer[5] = buffer[6] = buffer[7] = 0;
        buffer[8] = (byte) (localPort >> 8);
        buffer[9] = (byte) localPort;
        socksOutput.write(buffer, 0, REQUEST_LENGTH_IPV4);
    }

    private boolean readAuthResponse() throws IOException
    {
        return socksInput.read(buffer, 0, 2) == 2 && buffer[1] == 0;
    }

    /**
     * One read fills as much of buffer as has arrived. If it returns exactly IPV4_REPLY_LENGTH
     * bytes, a first byte of 0 means refusal and anything else is an unrecognized response;
     * otherwise buffer[1] is the method the proxy chose.
     */
    private boolean negotiateAuth(String username, String password) throws IOException
    {
        // Read authentication reply
        if (socksInput.read(buffer) == IPV4_REPLY_LENGTH)
        {
            if (buffer[0] == 0)
                return false;
            else
                throw new SocketException("Unrecognized socks response.");
        }

        // No-auth needs nothing more; username/password sends the credentials, and a rejection or
        // any IOException from that step becomes false.
        switch (buffer[1])
        {
            default:
                throw new SocketException("Unsupported socks method (" + buffer[1] + ").");

            case AUTH_NONE:
                return true;

            case AUTH_USERNAME_PASSWORD:
                try
                {
                    sendCredentials(username, password);

                    if (!readAuthResponse())
                        return false;
                    else
                        return true;
                }
                catch (IOException e)
                {
                    return false;
                }
        }
    }

    /**
     * The first three reply bytes are version, reply code and reserved, and only the code is
     * checked; any nonzero code throws with its value.
     */
    private void readReply(SocksDatagramSocket socket) throws IOException
    {
        // Discard response up to address type
        if (socksInput.read(buffer, 0, 3) != 3)
            throw new SocketException("SOCKS read failure.");

        if (buffer[1] != REPLY_SUCCESS)
            throw new SocketException("SOCKS server returned error code " + buffer[1]);

        // For connect, the bound address and port are read only to consume them from the stream;
        // for UDP they are stored in the datagram socket.
        if (socket == null)
        {
            readAddress(true);
            readPort(true);
        }
        else
        {
            socket.setPacketAddress(readAddress(false));
            socket.setPacketPort(readPort(false));
        }
    }

    private InetAddress toIpAddress(byte a, byte b, byte c, byte d) throws IOException
    {
        // Bytes are masked with 0xFF so that (byte) 0xC0 gives 192 rather than -64.
        return InetAddress.getByName(new StringBuffer().
                append(a & 0XFF).append('.').
                append(b & 0XFF).append('.').
                append(c & 0XFF).append('.').
                append(d & 0XFF).
                toString());
    }

    /**
     * Reads the address type byte and then the address; with discard true the bytes are still
     * consumed but null is returned. End of stream raises EOFException, while IPv6 and unknown
     * types raise SocketException.
     */
    private InetAddress readAddress(boolean discard) throws IOException
    {
        InetAddress result;
        int addressType = socksInput.read();

        switch (addressType)
        {
            case -1:
            {
                throw new EOFException();
            }
            case SocksConstants.ATYP_DOMAIN_REPLY:
            {
                int len = socksInput.read();

                if (len == -1)
                    throw new EOFException();

                if (len > buffer.length)
                    throw new SocketException("Error in read domain name address.");

                int bytesRead = socksInput.read(buffer, 0, len);

                if (bytesRead != len)
                    throw new SocketException("Error in read domain name address.");

                result = discard ? null :
                        InetAddress.getByName(new String(buffer, 0, len, "UTF8"));
                break;
            }
            case SocksConstants.ATYP_IPV4_REPLY:
            {
                int bytesRead = socksInput.read(buffer, 0, 4);

                if (bytesRead != 4)
                    throw new SocketException("Error in read IPV4 address.");

                result = discard ? null : toIpAddress(buffer[0], buffer[1], buffer[2], buffer[3]);
                break;
            }
            case SocksConstants.ATYP_IPV6:
            {
                throw new SocketException("IPv6 not supported for SOCKS.");
            }
            default:
            {
                throw new SocketException("Unrecognised SOCKS address type: " + addressType);
            }
        }

        return result;
    }

    private int readPort(boolean discard) throws IOException
    {
        if (socksInput.read(buffer, 0, 2) != 2)
            throw new SocketException("SOCKS read failure.");

        // Port is big-endian: bytes 0x05 0xD6 give 5 * 256 + 214 = 1494; with discard, 0 is
        // returned after both bytes are consumed.
        return discard ? 0 : ((buffer[0] & 0XFF) << 8) | (buffer[1] & 0XFF);
    }

    private static boolean isNonEmpty(String field)
    {
        return field != null && field.length() != 0;
    }
}
