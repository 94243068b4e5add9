package com.pelvaro.client.module.transport.SOCKS;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import netscape.security.PrivilegeManager;

/**
 * Creates sockets that java.net routes through a SOCKS proxy. It sets the socksProxyHost and
 * socksProxyPort system properties around the Socket constructor.
 */
final class SocksProxySocketFactory extends DirectConnection
{
    static final String PROXY_HOST_KEY = "socksProxyHost";
    static final String PROXY_PORT_KEY = "socksProxyPort";

    //the target proxy host & port 
    private String proxyHost;
    private int proxyPort;


    public SocksProxySocketFactory(String proxyHost, int proxyPort)
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * protected method that subclasses can override to create a customized socket
     * object. 
     * @param host   the target host for the socket
     * @param port   the target port for the socket
     */
    protected Socket createSocket (String host, int port) throws IOException
    {
        //enable property privilege before setting property
        try {
            // Failure here is ignored; missing permission surfaces as the SecurityException below.
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }catch(java.lang.RuntimeException e){
        
        }
        //synchronize the block of code which changes system proxy properties,
        //because modifying system properties is not thread-safe
        
        synchronized (SocksSocketBase.LOCK ) {
            
            //1. save the current setting
            Properties props = null;   
            Object oldHost = null;
            Object oldPort = null;
            
    		// If the properties cannot be read, the socket connects directly and bypasses the
    		// proxy.
    		try {
    			//read the current proxy properties
    			props = System.getProperties();
    			// The old values are kept so the finally block can put them back, or remove them
    			// if they were absent.
    			oldHost = props.get(PROXY_HOST_KEY);
    	        oldPort = props.get(PROXY_PORT_KEY);
    		}
    		catch (SecurityException e) {
    			//don't have permission to change system properties,
    		    return new Socket(host, port);		    
    		}
    		
    		try {
    		    //set the properties to point to the proxy
    		    restoreProperties(props, proxyHost, String.valueOf(proxyPort));
    			// The proxy properties must be in place while the constructor connects. The
    			// finally block restores them whether it succeeds or throws.
    			Socket cp = new Socket(host, port);	
    			return cp;
    		}
    		finally {
                //restore the settings
                restoreProperties(props, oldHost, oldPort);		    		        
    		}
        }    
		
    }
    
    private void restoreProperties(Properties props, Object oldHost, Object oldPort)
    {
        // Null removes the key, so a property that was absent stays absent.
        if (oldHost == null) {
			props.remove(PROXY_HOST_KEY);
		} 
		else {
			props.put(PROXY_HOST_KEY, oldHost);
		}
		
		if (oldPort == null) {
			props.remove(PROXY_PORT_KEY);
		} 
		else {
			props.put(PROXY_PORT_KEY, oldPort);
		}
    }
    
    
}
