package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

final class SocksTcpConnection implements SocksConnection
    {
    /** protocol version number for socks5 */
    private static final int SOCKS_VERSION = 5;

    /* general SOCKS4/5 defines */
    private static final int UNUSED_ZERO                = 0;        // used for reserved fields throughout protocol
    
    /** The size of a SOCKS4 reply, which a SOCKS5 server does not send here. */
    private static final int REPLY_LENGTH               = 8;

    /** Default port for non-relayed connections */
    private static final int DEFAULT_PORT               = 1080;

    /* SOC5 commands */
    private static final int CMD_CONNECT                = 1;
    private static final int CMD_BIND                   = 2;
    /** A UDP association. */
    private static final int CMD_UDP_ASSOCIATE          = 3;

    /* method responses */
    private static final byte NO_ACCEPTABLE_METHOD      = (byte)0xff;    // no returnable authentication methods

    /* reply codes */
    private static final byte SUCCESS                   = 0;       

    private static final String CHARSET = "UTF8"; // The character set of the host name


    /** Property that overrides the port for the SOCKS proxy. **/
    private static final String PROXY_PORT_PROPERTY = "socksProxyPort";

    private OutputStream output;
    private InputStream input;
    private Socket socket;
    private SocksUdpSocket udpSocket;

    SocksTcpConnection(SocksConfig config) throws IOException, SocksServerException
        {
        String server = config.getHost();
        int port = DEFAULT_PORT;

        try
            {
            // Override port number from JVM property:
            String portString = System.getProperty (PROXY_PORT_PROPERTY);
            port=Integer.parseInt (portString);
            }
        catch(Exception e)
            {
            // No JVM property so use socks port number from the configuration:
            port = config.getPort();
            }

        try
            {
            // Attempt to set permissions for socket creation:
            PrivilegeManager.enablePrivilege("UniversalConnect");
            }
        catch (RuntimeException e)
            {
            }

        synchronized (SocksSocketBase.LOCK)
        	{
			socket = new Socket (server, port);
			}

        try
            {
            output = socket.getOutputStream();
            input = socket.getInputStream();

            SocksMethodFactory negotiator = new SocksNegotiator();
            byte[] supportedMethods = negotiator.getSupportedMethods();

            // Now we're ready to ask the server what methods it supports...
            // send version, number of methods, then the methods
            byte request[] = new byte[2 + supportedMethods.length];
            request[0] = SOCKS_VERSION;
            request[1] = (byte) supportedMethods.length;

            System.arraycopy(supportedMethods, 0, request, 2, supportedMethods.length);

            output.write(request);

            // Now process the server's reply ...
            byte[] reply = new byte[REPLY_LENGTH];
            
            // a reply of REPLY_LENGTH bytes means the server is not answering as SOCKS 5
            if (input.read(reply) == REPLY_LENGTH)
                {
                // the version of SOCKS is found at byte 0
                if (reply[UNUSED_ZERO] == UNUSED_ZERO)
                    {
                    socket.close();
                    throw new SocksServerException("SOCKS 5 protocol attempted for SOCKS 4 server :" + server);
                    }
                else
                    {
                    throw new SocketException();
                    }
                }
            else
                {
                // the selected method is found at byte 1
                if (reply[1] != NO_ACCEPTABLE_METHOD)
                    {                
                    SocksAuthMethod method = negotiator.createMethod(reply[1], config);
                    if (method.negotiate(input, output))
                        {
                        input = method.wrapInput(input);
                        output = method.wrapOutput(output);
                        }
                    else
                        {
                        throw new SocketException();
                        }
                    }
                else
                    {
                    throw new SocketException();
                    }
                }
            }
        catch (SocksMethodException e)
            {
            socket.close();
            throw new SocketException();
            }
        catch (IOException e)
            {
            socket.close();
            throw e;
            }

        
        }
    
   private static String unsignedToString(byte aByte)
        {
        Integer theByte;
        if (aByte < 0)
            theByte = new Integer (aByte + 256);
        else
            theByte = new Integer (aByte);

        return theByte.toString();
        }

    public void close() throws IOException
        {
        socket.close();
        if (udpSocket != null)
            {
            udpSocket.close();
            }
        }

    public void connect(String host, int port) throws IOException
        {
        try
            {
            sendRequest(CMD_CONNECT, host, port);
            readReply();
            }
        catch (IOException e)
            {
            socket.close();
            throw e;
            }
        }

    public InputStream getInputStream()
        {
        return input;
        }

    public OutputStream getOutputStream()
        {
        return output;
        }

    /** 
     * Read a bound address of a relay and return it's InetAddress.
     * @return
     * @throws java.net.SocketException
     * @throws java.io.IOException
     */
    private InetAddress readBoundAddress()  throws SocketException, IOException
        {
        byte[] type = new byte[1];
        InetAddress boundAddress = null;

        input.read(type);

        switch (type[0])
            {   
            case 0x01:            
        
                byte[] rawv4Address = new byte[4];
                input.read(rawv4Address);
                boundAddress = InetAddress.getByName(
                        unsignedToString(rawv4Address[0]) + "."+
                        unsignedToString(rawv4Address[1]) + "."+
                        unsignedToString(rawv4Address[2]) + "."+
                        unsignedToString(rawv4Address[3]));
                break;

            case 0x03:
                byte[] bndlen = new byte[1];
                input.read(bndlen);
                byte[] bndbuf = new byte[bndlen[0] & 0xff];
                input.read(bndbuf);
                boundAddress = InetAddress.getByName(new String(bndbuf, CHARSET));
                break;

            case 0x04:
                // IPv6 handling would be in here
            default:
                throw new SocketException();
            }


        return boundAddress;
        }
    /** 
     * Encode a resolved address as an address field (type 1) for a SOCKS request.
     * @param address the resolved address.
     * @return the address type marker followed by the raw address bytes.
     */
    private static  byte[] encodeIpv4Address(InetAddress address)
        {
            byte[] rawAddress  = address.getAddress();
            byte[] request = new byte[1 + rawAddress.length];
            request[0] = 0x01;
            System.arraycopy(rawAddress, 0, request, 1, rawAddress.length);
            return request;
        }

    /** 
     * Encode a destination as a byte array suitable for inclusion in a SOCKS request/reply.
     * @param hostname the destination host as a string, or numeric IP address.
     * @return an encoding of the host name, in the suitable form.
     * @throws IOException if the host name could not be resolved as a numeric IP address
     * or a domain name (ie "final destination" for the connection can't be determined)
     */
    private static byte[] encodeDestination(String hostname) throws IOException
        {

        // Is the string purely numeric or a domain name? Completely
        // numeric strings are assumed to be IP numbers. Numbers
        // containing other characters are assumed to be domain
        // names.

        byte dstAddrBuffer[];

        if(new StringTokenizer(hostname, "0123456789.").countTokens() == 0)
            {
            // IP address.
            return encodeIpv4Address(InetAddress.getByName(hostname));
            }

        // We'll use domain name encoding:
        byte encodedHostname[];

        // try and obtain the hostname in UTF8 format
        try
            {
            encodedHostname = hostname.getBytes(CHARSET);
            }
        catch (UnsupportedEncodingException e)
            {
            // default to byte encoding
            encodedHostname = hostname.getBytes();
            }

        // there are two header bytes in the dstAddrBuffer buffer - value of 3 and an unsigned byte
        // specifying the size of the array that follows.
        dstAddrBuffer = new byte[2 + encodedHostname.length];

        dstAddrBuffer[0] = 0x03;// the value of 3 is used to designate this is a domain name
        
        // Encoding boundary - hostname's larger than 255 bytes can't be encoded, because
        // we can't encode this count into one byte in the buffer:
        if (encodedHostname.length > 255)
            {
            throw new SocketException();
            }
        
        dstAddrBuffer[1] = (byte)encodedHostname.length;
        System.arraycopy(encodedHostname, 0, dstAddrBuffer, 2, encodedHostname.length);
        return dstAddrBuffer;
        }

    private static byte[] encodePort(int port)
        {
        byte rawPort[] = new byte[2];
        rawPort[0] = (byte)(port >> 8 & 0xff);
        rawPort[1] = (byte)(port & 0xff);
        return rawPort;
        }

    /** 
     * Build the header for a socks request.
     * @param command
     * @return
     */
    private static byte[] buildRequestHeader(int command)
        {
        byte[] header = new byte[3];
        header[0] = 0x05;
        header[1] = (byte)command;
        // NOTE: header[2] is a reserved field and must be set to zero
        return header;
        }

    /** 
     * Read and check the first three bytes of the reply header.
     * @throws IOException
     */
    private void readReplyHeader()  throws IOException
        {
        byte[] headerbuf = new byte[3];
        if (input.read(headerbuf) != headerbuf.length || headerbuf[1] != SUCCESS)
            {
            throw new SocketException();
            }
        }
    
    /** 
     * Read a reply from the SOCKS relay
     * @throws SocketException
     * @throws IOException
     */
    private void readReply() throws SocketException, IOException    
        {
        readReplyHeader();
        readBoundAddress(); // throw address away - server will discover bound address
        readPort();         // throw port away - server will discover bound port
        }
        
    /** 
     * Read and convert the next two bytes to an int
     * @return a 16 bit unsigned int parsed from the next two bytes
     * @throws java.io.IOException
     */
    private int readPort() throws IOException
        {
        byte[] ba = new byte[2];
        input.read(ba);

        if (ba.length != 2)
            throw new SocketException();
        
        int port = 256 * (ba[0] & 0xff);
        port += (ba[1] & 0xff);

        return port;
        }
    
    /** 
     * Send a request without reading the reply.
     * @param command
     * @param host
     * @param port
     * @throws SocketException
     * @throws IOException
     */
    private void sendRequest(int command, String host, int port) throws SocketException, IOException
        {
        byte[] request1 = buildRequestHeader(command);
        byte[] request2 = encodeDestination(host);
        byte[] request3 = encodePort(port);
        byte[] request = new byte[request1.length + request2.length + request3.length];
        System.arraycopy(request1, 0, request, 0, request1.length);
        System.arraycopy(request2, 0, request, request1.length, request2.length);
        System.arraycopy(request3, 0, request, request1.length + request2.length, request3.length);

        output.write(request);
        }

    public synchronized void setTimeout(int waitmillis) throws SocketException
        {
        socket.setSoTimeout(waitmillis);
        }

    public void setTcpNoDelay(boolean on) throws SocketException
        {
        socket.setTcpNoDelay(on);
        }

    public void setSoLinger(boolean on, int timeout) throws SocketException
        {
        socket.setSoLinger(on, timeout);
        }

    /** 
     * Creates a UDP socket whose packets go through the SOCKS relay.
     * @return
     * @throws java.io.IOException
     */
    public DatagramSocket openUdpSocket() throws IOException
        {
        udpSocket = new SocksUdpSocket();
        sendRequest(CMD_UDP_ASSOCIATE, "0.0.0.0", udpSocket.getLocalPort());
        readReplyHeader();
        InetAddress boundAddress = readBoundAddress();
        int port = readPort();
        udpSocket.setRelayAddress(boundAddress);
        udpSocket.setRelayPort(port);
        
        return udpSocket;
        }

    }
