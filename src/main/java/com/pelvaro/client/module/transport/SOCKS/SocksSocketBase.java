package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

/** A general SOCKS socket class. It delegates actual connection behavior to a SocksConnection Object
 * chosen by the constructor.
 */
public abstract class SocksSocketBase
    {
    /** Configuration data **/
    private SocksConfig config;

    /** The connection object this delegating socket has chosen to use. **/
    private SocksConnection connection;

    /** This synchronization object is used internally by the socks package to guarantee that
     * socket opening functions are mutually exclusive.
     */
    static final Object LOCK = new Object();

    /** Creates a suitable connection type based on config data. **/
    protected SocksSocketBase(SocksConfig config) throws SocketException
        {
        // Any RuntimeException from this request is ignored. If the property read below is then
        // refused, the SecurityException path handles it.
        try
            {
            // Attempt to set permissions for obtaining the proxy host preperty:
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            }
        catch (RuntimeException e)
            {
            }

        this.config = config;
        // A null config is replaced by a default one, so getConfig never returns null.
        if (this.config == null)
            this.config = new SocksConfig();

        String proxyHostProperty = null;
        try
            {
            // We must synchronize here: otherwise we can have one thread disabling socks whilst
            // another thread has checked the proxy and decided to use socks, leaving the final
            // result as undefined.
            synchronized (LOCK)
                {
                proxyHostProperty = System.getProperty("socksProxyHost");
                }
            }
        catch (SecurityException e)
            {
            // Any non-null value here forces DirectConnection below, just as a set socksProxyHost
            // does.
            proxyHostProperty = "UNDETERMINED";
            }

        
        String proxyHost = this.config.getHost();
        int proxyPort = this.config.getPort();

        // If no version is specified, then don't use a proxy; if the java runtime is already
        // configured for a socks proxy, then use socket connections regardless of other settings.
        if (proxyHostProperty == null && this.config.getVersion() != -1)
            {
            // create appropriate instance of SocksConnection depending on proxy version
            if (this.config.getVersion() == 4)
                {
                // Version 4 always uses SocksProxySocketFactory, whether or not proxyHost is set.
                connection = new SocksProxySocketFactory(proxyHost, proxyPort);
                }
            else // assume socks 5
                {
                // no proxy host set
                if (proxyHost == null || proxyHost.equals(""))
                    connection = new DirectConnection();
					
				else  
					{
                	try
                    	{
                        connection = new SocksTcpConnection(this.config);
                    	}
                	catch (SocksServerException e)
                    	{
                        // If the SOCKS server refuses, fall back to SocksProxySocketFactory with
                        // the same host and port. Other I/O or security failures end construction
                        // as a SocketException that carries only the message text.
                        connection = new SocksProxySocketFactory(proxyHost, proxyPort);
                    	}
                	catch (IOException e)
                    	{
                        throw new SocketException(e.toString());
                    	}
                	catch (SecurityException e)
                    	{
                        throw new SocketException(e.toString());
                    	}
					}
                }
            }
        else
            {
            connection = new DirectConnection();
            }
        }

   protected void connect(String host, int port) throws IOException
       {
       // Every constructor path either sets connection or throws, so it is never null here.
       connection.connect(host, port);
       }

    protected DatagramSocket openUdpSocket() throws IOException
        {
        return connection.openUdpSocket();
        }

    public InputStream getInputStream() throws IOException
        {
        return connection.getInputStream();
        }

    public OutputStream getOutputStream() throws IOException
        {
        return connection.getOutputStream();
        }

    public void close() throws IOException
        {
        connection.close();
        }
    
    public synchronized void setTimeout(int waitmillis) throws SocketException
        {            
        connection.setTimeout(waitmillis);
        }

    public void setTcpNoDelay (boolean on) throws SocketException
        {
        connection.setTcpNoDelay(on);
        }

    public void setSoLinger(boolean on, int timeout) throws SocketException
        {
        connection.setSoLinger(on, timeout);
        }

    public SocksConfig getConfig()
        {
        return config;
        }
    }
