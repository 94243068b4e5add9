package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.ProxyCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Base class for all of the proxy implementations. Manages the
 * target host to proxy through.
 *
 */

public abstract class SocketProxy {
	
	/**
	 * The host:port to use as a proxy.
	 *
	 */
	
	public final HostPort proxyAddress;
	
	/**
	 * proxyAddress is the hop SocketConnector opens or tunnels to before calling this proxy's
	 * connect.
	 */
	protected SocketProxy(HostPort proxyAddress) {
		this.proxyAddress = proxyAddress;
	}
	
	/**
	 * Connect to the target host, using the specified {@link
	 * Socket}.
	 * 
	 */
	
	public abstract Socket connect(Socket connection, HostPort target, ProxyCallback callback) throws ProxyException,ProxyAuthRequiredException;
	
	/**
	 * Read numBytes from inputStream to inBuffer. This is not
	 * necessarily the same as InputStream.read(byte[],int,int).  This
	 * is due to the fact that the read method may return 0 or a
	 * positive number that is less than the requested value.
	 *
	 */
	
	protected final int readFully(
		InputStream inputStream,
		byte[] inBuffer,
		int offset,
		int numBytes
	) throws IOException {
		// Returns numBytes unless the stream ends first, so callers must compare the result. A
		// numBytes of 0 returns 0 without reading.
		int startOffset = offset;
		int numRead = 0;
		int totalRead = 0;
		int readLen = numBytes;
		
		while (totalRead < numBytes) {
			numRead = inputStream.read(inBuffer, offset, readLen);
			
			if (numRead == -1) {
				break;
			} else {
				totalRead += numRead;
				offset += numRead;
				readLen -= numRead;
			}
		}
		
	    return totalRead;
	}
	
}
