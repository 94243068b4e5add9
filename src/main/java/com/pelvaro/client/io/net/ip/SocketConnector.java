package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.io.net.ip.proxy.ProxyAuthRequiredException;
import com.pelvaro.client.io.net.ip.proxy.ProxyException;
import com.pelvaro.client.io.net.ip.proxy.SocketProxy;
import com.pelvaro.client.util.Marker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Utility class for the {@link ProxyChain} of the {@link ProxyResolverRegistry} class.
 *
 */

public final class SocketConnector {
	
	private SocketConnector() {}
	
	/**
	 * Connect to the target host, passing through any applicable
	 * proxies.
	 *
	 */
	
	public static Socket connect(
		String targetHostname,
		int targetPort,
		ProxySettings userSettings,
		ProxyDialogs proxyDialogs,
		ProxyCallback proxyCallback
	)
		throws IOException
	{
		// Stays null until an IOException is caught; it is what gets thrown once the chain is
		// exhausted.
		IOException lastexception = null;
		HostPort target = new HostPort(targetHostname, targetPort, false);
		
		ProxyChain proxyChain =
			ProxyResolverRegistry.buildProxyChain(
				userSettings,
				targetHostname,
				targetPort,
				proxyCallback
			);
		
		// Iterate over the available proxy chains until one of them
		// connects. A failing proxy is reported to the chain.
		//
		for (
			SocketProxy[] proxies = proxyChain.currentChain();
			proxies != null;
			proxies = proxyChain.currentChain()
		) {
			// Holds the first-hop socket so the handlers below can close it, since each proxy's
			// connect may replace the tunnel.
			Socket socket = null;
			
			try {
				// Leading null entries are skipped, and a chain of only nulls means a direct
				// connection.
				int first;
				for (
					first = 0;
					first < proxies.length && proxies[first] == null;
					++first
				);

				SocketProxy firstProxy = null;
				if (first == proxies.length) {
					// If there are no proxies to pass through, simply connect
					// to the target.
					//
					try {
						Socket direct = connectDirect(target, proxyCallback);
						
						if( proxyCallback != null ) {
							proxyCallback.onEnd();
						}
						
						return direct;
					} catch (IOException e) {
						// -1 reports the direct attempt as the failing element.
						proxyChain.advance(-1);
						throw e;
					}
				}
				else {
					// Connect to the first proxy host.
					//
					firstProxy = proxies[first];
					HostPort firstHop = firstProxy.proxyAddress;
					Socket tunnel;
					
					try {
						tunnel = connectDirect(firstHop, proxyCallback);
						socket = tunnel;
					} catch (IOException e) {
						// A failure anywhere in this chain is reported against the index of its
						// first non-null proxy, whichever hop failed.
						proxyChain.advance(first);
						throw e;
					}
					
					// Pass through all remaining proxies.
					//
					for (int i = first; i < proxies.length; ) {
						// Get the next proxy host to connect to. The next hop
						// will be the target if no other proxies remain.
						//
						int next = i + 1;
						for (
							;
							next < proxies.length && proxies[next] == null;
							++next
						);
						
						HostPort nextHop = target;
						SocketProxy nextProxy = null;
						if (next < proxies.length) {
							nextProxy = proxies[next];
							nextHop = nextProxy.proxyAddress;
						}
						
						// Try to use the current proxy host to connect to the
						// next hop, i.e. the next proxy host or the target.
						// Since this may overwrite the socket variable, use a
						// different variable for the time being.
						//
						try {
							tunnel = firstProxy.connect(tunnel, nextHop, proxyCallback);
						} catch (ProxyException e) {
							proxyChain.advance(first);
							throw e;
						}
						
						// From here firstProxy is the proxy for the next hop, and null once the
						// target has been reached.
						firstProxy = nextProxy;
						i = next;
					}
					
					if( proxyCallback != null ) {
						proxyCallback.onEnd();
					}
					
					return tunnel;
				}
			}
			catch (ProxyAuthRequiredException e) {
				// An auth retry does not advance the chain, so the same chain is tried again with
				// whatever credentials the proxy has now cached.
				if (socket != null) {
					socket.close();
					socket = null;
				}
				// Loop around in the proxyChain if we are allowed to
			}
			catch (IOException e) {
				lastexception = e;

				if( proxyCallback != null ) {
					proxyCallback.onBegin();
				}
				
				if( socket != null ) {
					socket.close();
					socket = null;
				}
				
				// Marker exceptions such as ProxyAuthException end all attempts instead of moving
				// to the next chain.
				if (e instanceof Marker) {
					throw e;
				}
			}
		}

		throw lastexception;
	}
	
	/**
	 * Tries every address the host resolves to and returns the first socket that connects. If all
	 * fail, the last attempt's exception is thrown; an unresolvable host fails in getAllByName
	 * with UnknownHostException.
	 */
	private static Socket connectDirect(HostPort addr, ProxyCallback proxyCallback)
		throws IOException
	{
		if (proxyCallback != null) {
			proxyCallback.setBypassList(addr.host);
		}
		
		Socket socket = null;
		
		// Attempt to connect to each of the possible
		// InetAddresses for the target, capturing any exception
		// generated by the last attempt.
		//
		IOException exception = null;
		
		InetAddress[] addrs = InetAddress.getAllByName(addr.host);
		for (int i = 0; i < addrs.length; ++i) {
			try {
				socket = new Socket(addrs[i], addr.port);
				
				try {
					socket.setTcpNoDelay(true);
				} catch (SocketException ignore) {
					// NO-OP, if we can't set TCP_NODELAY then we can't, only affects performance
				}
				
				exception = null;
				break;
			}
			catch (IOException e) {
				exception = e;
			}
		}
		
		// The exception will be null if a socket was successfully
		// created; otherwise, it will contain the exception thrown
		// while trying to connect to the last possible destination.
		//
		if (exception != null) {
			throw exception;
		}
		
		return socket;
	}
	
}
