package com.pelvaro.sdk.security.ssl;

import com.zalmerix.c.c.e;
import com.zalmerix.tls.j;
import com.pelvaro.sdk.security.exceptions.SslCryptographyException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.exceptions.SslNetworkException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

/**
 * The inherited Socket is never connected itself. The connection lives in rawSocket, and address,
 * port, option and toString calls delegate to it.
 */
public class SslSocket extends Socket implements com.pelvaro.sdk.security.Socket{
    protected Socket rawSocket = null;
    protected SslInputStream sslInputStream = null;
    protected SslOutputStream sslOutputStream = null;
    private e session = null;

    protected SslSocket() {
    }//end protected SslSocket();

    /**
     * These constructors open their own connection and wrap its raw streams directly. The session
     * stays null, so close skips the session step for them.
     */
    public SslSocket(String host, int port) throws UnknownHostException,
            IOException {
        rawSocket = new Socket(host, port);
        sslInputStream = new SslInputStream(rawSocket.getInputStream());
        sslOutputStream = new SslOutputStream(rawSocket.getOutputStream());
    }//end public SslSocket(String host, int port)

    public SslSocket(InetAddress address, int port) throws IOException {
        rawSocket = new Socket(address, port);
        sslInputStream = new SslInputStream(rawSocket.getInputStream());
        sslOutputStream = new SslOutputStream(rawSocket.getOutputStream());
    }//end public SslSocket(InetAddress address, int port)

    public SslSocket(String host, int port, InetAddress localAddress,
            int localPort) throws IOException {
        rawSocket = new Socket(host, port, localAddress, localPort);
        sslInputStream = new SslInputStream(rawSocket.getInputStream());
        sslOutputStream = new SslOutputStream(rawSocket.getOutputStream());
    }//end public SslSocket(String host, int port, InetAddress localAddress,
    // int localPort)

    public SslSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        rawSocket = new Socket(address, port, localAddress, localPort);
        sslInputStream = new SslInputStream(rawSocket.getInputStream());
        sslOutputStream = new SslOutputStream(rawSocket.getOutputStream());
    }//end public SslSocket(InetAddress address, int port, InetAddress
    // localAddress,
    // int localPort)

    public SslSocket(String host, int port, boolean stream)
            throws IOException {
        rawSocket = new Socket(host, port, stream);
        sslInputStream = new SslInputStream(rawSocket.getInputStream());
        sslOutputStream = new SslOutputStream(rawSocket.getOutputStream());
    }//end public SslSocket(String host, int port, boolean stream)
    // throws IOException

    public SslSocket(InetAddress address, int port, boolean stream)
            throws IOException {
        rawSocket = new Socket(address, port, stream);
        sslInputStream = new SslInputStream(rawSocket.getInputStream());
        sslOutputStream = new SslOutputStream(rawSocket.getOutputStream());
    }//end public SslSocket(InetAddress address, int port, boolean stream)
    // throws IOException

    public InetAddress getInetAddress() {
        return rawSocket.getInetAddress();
    }//end public InetAddress getInetAddress()

    public InetAddress getLocalAddress() {
        return rawSocket.getLocalAddress();
    }//end public InetAddress getLocalAddress()

    public int getPort() {
        return rawSocket.getPort();
    }//end public int getPort()

    public int getLocalPort() {
        return rawSocket.getLocalPort();
    }//end public int getLocalPort()

    /**
     * This returns the SSL wrapper, never the raw socket stream, so reads go through the wrapper.
     */
    public InputStream getInputStream() throws IOException {
        return sslInputStream;
    }//end public InputStream getInputStream()

    /**
     * This returns the SSL wrapper, so writes go through it rather than straight to the raw
     * socket.
     */
    public OutputStream getOutputStream() throws IOException {
        return sslOutputStream;
    }//end public OutputStream getOutputStream()

    public void setTcpNoDelay(boolean on) throws SocketException {
        rawSocket.setTcpNoDelay(on);
    }//end public void setTcpNoDelay(boolean on) throws SocketException

    public boolean getTcpNoDelay() throws SocketException {
        return rawSocket.getTcpNoDelay();
    }//end public boolean getTcpNoDelay() throws SocketException

    public void setSoLinger(boolean on, int linger) throws SocketException {
        rawSocket.setSoLinger(on, linger);
    }//end public void setSoLinger(boolean on, int linger) throws
    // SocketException

    public int getSoLinger() throws SocketException {
        return rawSocket.getSoLinger();
    }//end public int getSoLinger() throws SocketException

    /**
     * The timeout is set on the raw socket, so it applies to blocking reads under the SSL stream
     * as well.
     */
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        rawSocket.setSoTimeout(timeout);
    }//end public synchronized void setSoTimeout(int timeout)
    // throws SocketException

    public synchronized int getSoTimeout() throws SocketException {
        return rawSocket.getSoTimeout();
    }//end public synchronized int getSoTimeout() throws SocketException

    /**
     * The finally block closes the raw socket even if the session step throws.
     */
    public synchronized void close() throws IOException {
        try {
            // only sockets wrapping an existing connection have a TLS session
            if (session != null) {
                session.h();
            }//end if
        } finally {
            rawSocket.close();
        }
    }//end public synchronized void close();

    public String toString() {
        return rawSocket.toString();
    }//end public String toString();

    public void clearSessionDatabase() {
        if (session != null) {
            session.d().f();
        }//end if
    }//end public void clearSessionDatabase()

    /**
     * This is the worst-case bytes per record added on top of the payload. The defaults give 5 +
     * 16 + 0 = 21. Any suite naming both 3DES and SHA gives 5 + 20 + 8 = 33. A socket of the
     * host/port constructors has no session and frames nothing: 0.
     */
    public int getFramingOverhead() {
        int overhead = 5; //For any suite, the record header is always 5
        //bytes
        int maclen = 16; // MD5: 16, SHA: 20
        int paddinglen = 0; //3DES: up to 8
        if (session == null) {
            return 0;
        }//end if
        String[] ealgos = session.q();
        // The flags only ever move up across the suites, so one matching suite sets the maximum
        // for its field.
        for (int i = 0;i < ealgos.length; i++) {
            if (ealgos[i].indexOf("3DES") >= 0) {
                paddinglen = 8; //we assume worst case
            }//end if
            if (ealgos[i].indexOf("SHA") >= 0) {
                maclen = 20;
            }//end if
        }//end for
        overhead += maclen + paddinglen;
        return overhead;
    }//end public int getFramingOverhead()

    /**
     * Wraps an already connected socket. The session is built before the streams because both SSL
     * streams read from and write to the session rather than the raw socket. The session's stream
     * pair is created over the socket's input and a buffered output stream.
     */
    public SslSocket(Socket s, j context, String[] ciphersuites)
            throws IOException {
        rawSocket = s;

        try {
            String peerid = s.getInetAddress().getHostAddress() + ":"
                    + s.getPort();
            session = context.a(s.getInputStream(),
                    new BufferedOutputStream(s.getOutputStream()),
                    peerid);
            sslInputStream = new SslInputStream(session.c());
            sslOutputStream = new SslOutputStream(session.b());
            // The cipher suites are applied only after the session and its streams exist.
            session.a(ciphersuites);
            session.e();
        } catch (NoSuchAlgorithmException uae) {
            SslException cfe = new SslCryptographyException(0);
            cfe.setWrappedException(uae);
            throw cfe;
        } catch (IOException ioe) {
            SslException cfe = new SslNetworkException(2);
            cfe.setWrappedException(ioe);
            throw cfe;
        } catch (Throwable t) {
            SslException cfe = new SslException(0);
            cfe.setWrappedException(t);
            throw cfe;
        }//end catch
    }//end public SslSocket(Socket s, j context, String[]
    // ciphersuites)
}//end public class SslSocket extends Socket
