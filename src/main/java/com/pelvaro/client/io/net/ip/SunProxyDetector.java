/*
 * Asks the sun.plugin proxy classes, reached only through reflection, which HTTP or SOCKS proxy
 * applies to a host, and adds the answer to a ProxyChain as a new layer. Static initialization
 * resolves two sets of plugin classes and methods, one per plugin API, and records in a flag
 * whether each set was found. detectProxy then tries the 1.4 set first and falls back to the 1.5
 * set. The Method fields are shared static state written only by the init methods and read by the
 * detect methods, which check the matching flag before touching them.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.io.net.ip.proxy.HttpProxyConnector;
import com.pelvaro.client.io.net.ip.proxy.SocketProxy;
import com.pelvaro.client.io.net.ip.proxy.Socks4Proxy;
import com.pelvaro.client.io.net.ip.proxy.Socks5Proxy;

import java.lang.reflect.Method;
import java.net.URL;

/**
 * Handle proxy detection for the SUN Java implementation.
 *
 */

public final class SunProxyDetector {
	
	private SunProxyDetector() {}
	
	private static Class pluginProxyHandlerClass;
	private static Class proxyHandlerClass;
	private static Class proxyInfoClass;
	
	private static Method getDefaultProxyHandlerMethod;
	private static Method getProxyInfoMethod;
	private static Method getProxyMethod;
	private static Method getPortMethod;
	private static Method getSocksProxyMethod;
	private static Method getSocksPortMethod;
	
	private static Class pluginProxyManagerClass;
	private static Class proxyInfo15Class;
	
	private static Method getProxyInfo15Method;
	private static Method getProxy15Method;
	private static Method getPort15Method;
	private static Method getSocksProxy15Method;
	private static Method getSocksPort15Method;
	
	/**
	 * The && short-circuits, so initJava14Proxy runs only when PlatformInfo.isJava13Range() is
	 * true; otherwise the flag is false and the 1.4 Method fields stay null.
	 */
	private static final boolean java14Supported =
		PlatformInfo.isJava13Range() && initJava14Proxy();
	
	/**
	 * Likewise, initJava15Proxy runs only when PlatformInfo.isJava14OrLater() is true.
	 */
	private static final boolean java15Supported =
		PlatformInfo.isJava14OrLater() && initJava15Proxy();
	
	/**
	 * Filled lazily by whichever init method runs first; it has no initializer of its own, so the
	 * value set while the two flags above are initialized is not reset afterwards.
	 */
	static Class urlClass;
	
	public static boolean initJava14Proxy() {
		try {
			pluginProxyHandlerClass = Class.forName("sun.plugin.protocol.PluginProxyHandler");
			// A null parameter array with getMethod means a method taking no arguments;
			// detectJava14Proxy later invokes this one with a null receiver, so it is used as a
			// static method.
			getDefaultProxyHandlerMethod = pluginProxyHandlerClass.getMethod("getDefaultProxyHandler", null);
			
			proxyHandlerClass = Class.forName("sun.plugin.protocol.ProxyHandler");
			getProxyInfoMethod = proxyHandlerClass.getMethod("getProxyInfo", new Class[] {urlClass == null ? (urlClass = loadClassOrFail("java.net.URL")) : urlClass});
			
			proxyInfoClass = Class.forName("sun.plugin.protocol.ProxyInfo");
			getProxyMethod = proxyInfoClass.getMethod("getProxy", null);
			getPortMethod = proxyInfoClass.getMethod("getPort", null);
			getSocksProxyMethod = proxyInfoClass.getMethod("getSocksProxy", null);
			getSocksPortMethod = proxyInfoClass.getMethod("getSocksPort", null);
			
			if (DebugLog.isEnabled()) {
				System.out.println(
					"SUN Java 1.4 proxy detection supported"
				);
			}
			
			return true;
		}
		catch (ClassNotFoundException ex) {}
		catch (NoSuchMethodException ex) {}
		catch (ClassFormatError ex) {}
		
		// Any missing class or method, or a malformed class file, ends here with the fields set so
		// far left as they are; the false result keeps detectJava14Proxy from using them.
		if (DebugLog.isEnabled()) {
			System.out.println(
				"SUN Java 1.4 proxy detection NOT supported"
			);
		}
		
		return false;
	}
	
	public static boolean initJava15Proxy() {
		try {
			pluginProxyManagerClass = Class.forName("sun.plugin.net.proxy.PluginProxyManager");
			// Unlike the 1.4 path, getProxyInfo is invoked statically, with no handler object in
			// between.
			getProxyInfo15Method = pluginProxyManagerClass.getMethod("getProxyInfo", new Class[] {urlClass == null ? (urlClass = loadClassOrFail("java.net.URL")) : urlClass});
			
			proxyInfo15Class = Class.forName("sun.plugin.net.proxy.ProxyInfo");
			getProxy15Method = proxyInfo15Class.getMethod("getProxy", null);
			getPort15Method = proxyInfo15Class.getMethod("getPort", null);
			getSocksProxy15Method = proxyInfo15Class.getMethod("getSocksProxy", null);
			getSocksPort15Method = proxyInfo15Class.getMethod("getSocksPort", null);
			
			if (DebugLog.isEnabled()) {
				System.out.println(
					"SUN Java 1.5 proxy detection supported"
				);
			}
			
			return true;
		}
		catch (ClassNotFoundException ex) {}
		catch (NoSuchMethodException ex) {}
		catch (ClassFormatError ex) {}
		
		if (DebugLog.isEnabled()) {
			System.out.println(
				"SUN Java 1.5 proxy detection NOT supported"
			);
		}
		
		return false;
	}
	
	/**
	 * Detect a proxy using Sun proprietary APIs.
	 *
	 */
	
	public static boolean detectProxy(
		ProxySettings userSettings,
		ProxyChain proxyChain,
		ProxyDialogs proxyDialogs,
		String targetHostname,
		int targetPort
	) {
		// Try Sun 1.4 APIs for proxy detection before using the
		// 1.5 APIs.
		//
		if (detectJava14Proxy(
			userSettings,
			proxyChain,
			proxyDialogs,
			targetHostname,
			targetPort
		)) {
			return true;
		}
		
		if (detectJava15Proxy(
			userSettings,
			proxyChain,
			proxyDialogs,
			targetHostname,
			targetPort
		)) {
			return true;
		}
		
		return false;
	}
	
	private static boolean detectJava14Proxy(
		ProxySettings userSettings,
		ProxyChain proxyChain,
		ProxyDialogs proxyDialogs,
		String targetHostname,
		int targetPort
	) {
		// The flag guards every Method field used below; when it is false they may be null.
		if (!java14Supported) {
			return false;
		}
		
		try {
			// Resolve proxy using 1.4 API.
			//
			URL urlTarget = new URL("https://" + targetHostname);
			
			Object handler = getDefaultProxyHandlerMethod.invoke(
				null,
				null
			);
			
			Object proxyInfo = getProxyInfoMethod.invoke(
				handler,
				new Object[] {urlTarget}
			);
			
			String httpHost = (String)getProxyMethod.invoke(
				proxyInfo,
				null
			);
			
			Integer httpPort = (Integer)getPortMethod.invoke(
				proxyInfo,
				null
			);
			
			// A non-empty host with a negative port gets a default port; for example host proxy1
			// with port -1 becomes proxy1:80, while an empty host keeps its port unchanged.
			if (!StringUtils.isEmpty(httpHost) && httpPort.intValue() < 0) {
				httpPort = new Integer(80);
			}
			
			String socksHost = (String)getSocksProxyMethod.invoke(
				proxyInfo,
				null
			);
			
			Integer socksPort = (Integer)getSocksPortMethod.invoke(
				proxyInfo,
				null
			);
			
			// Same default for SOCKS, with 1080 in place of a negative port.
			if (!StringUtils.isEmpty(socksHost) && socksPort.intValue() < 0) {
				socksPort = new Integer(1080);
			}
			
			// Apply the detected proxy settings.
			//
			applyProxySettings(
				userSettings,
				proxyChain,
				proxyDialogs,
				httpHost,
				httpPort.intValue(),
				socksHost,
				socksPort.intValue()
			);
			
			// True means detection ran, even when both hosts came back null and applyProxySettings
			// added no layer.
			return true;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			
			return false;
		}
	}
	
	private static boolean detectJava15Proxy(
		ProxySettings userSettings,
		ProxyChain proxyChain,
		ProxyDialogs proxyDialogs,
		String targetHostname,
		int targetPort
	) {
		if (!java15Supported) {
			return false;
		}
		
		if (DebugLog.isEnabled()) {
			System.out.println("Attempting SUN Plugin  proxy detection on "+targetHostname+":"+targetPort);
		}
		
		try {
			// Resolve proxy using 1.5 API.
			//
			URL urlTarget = new URL("https://" + targetHostname);
			// Null receiver: getProxyInfo is used as a static method of the manager class.
			Object proxyInfo = getProxyInfo15Method.invoke(
				null,
				new Object[] {urlTarget}
			);
			String httpHost = (String)getProxy15Method.invoke(
				proxyInfo,
				null
			);
			Integer httpPort = (Integer)getPort15Method.invoke(
				proxyInfo,
				null
			);
			
			if (!StringUtils.isEmpty(httpHost) && httpPort.intValue() < 0) {
				httpPort = new Integer(80);
			}
			
			String socksHost = (String)getSocksProxy15Method.invoke(
				proxyInfo,
				null
			);
			Integer socksPort = (Integer)getSocksPort15Method.invoke(
				proxyInfo,
				null
			);
			
			if (!StringUtils.isEmpty(socksHost) && socksPort.intValue() < 0) {
				socksPort = new Integer(1080);
			}
			
			if (DebugLog.isEnabled()) {
				System.out.println(
					"detectProxySettings() " +
					">>>>>> proxyHost = "
					+ httpHost
				);
				System.out.println(
					"detectProxySettings() " +
					">>>>>> proxyPort = "
					+ httpPort
				);
				System.out.println(
					"detectProxySettings() " +
					">>>>>> socksProxyHost = "
					+ socksHost
				);
				System.out.println(
					"detectProxySettings() " +
					">>>>>> socksProxyPort = "
					+ socksPort
				);
			}
			
			// Apply the detected proxy settings.
			//
			applyProxySettings(
				userSettings,
				proxyChain,
				proxyDialogs,
				httpHost,
				httpPort.intValue(),
				socksHost,
				socksPort.intValue()
			);
			
			return true;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			
			return false;
		}
	}
	
	private static void applyProxySettings(
		ProxySettings userSettings,
		ProxyChain proxyChain,
		ProxyDialogs proxyDialogs,
		String httpHost,
		int httpPort,
		String socksHost,
		int socksPort
	) {
		// A non-null SOCKS host wins over any HTTP host; its layer lists a SOCKS5 and a SOCKS4
		// connector for the same address, and only the SOCKS5 one carries the user's proxy
		// credentials.
		if (socksHost != null) {
			HostPort socksProxy = new HostPort(
				socksHost,
				socksPort,
				false
			);
			
			proxyChain.addLayer(
				new SocketProxy[] {
					new Socks5Proxy(
						socksProxy,
						proxyDialogs,
						userSettings.getProxyUsername(),
						userSettings.getProxyPassword()
					),
					new Socks4Proxy(
						socksProxy
					)
				}
			);
		}
		else if (httpHost != null) {
			// The HTTP proxy is used only when no SOCKS host came back; with both null no layer is
			// added.
			HostPort httpProxy = new HostPort(
				httpHost,
				httpPort,
				false
			);
			
			proxyChain.addLayer(
				new SocketProxy[] {
					new HttpProxyConnector(
						httpProxy,
						proxyDialogs,
						userSettings.getProxyUsername(),
						userSettings.getProxyPassword()
					)
				}
			);
		}
	}
	
	/**
	 * True when either reflective API was resolved during static initialization.
	 */
	public static boolean isSunProxySupported() {
		return java14Supported || java15Supported;
	}

	/**
	 * A missing class surfaces as NoClassDefFoundError, which the init methods do not catch, so it
	 * propagates to their caller instead of yielding false.
	 */
	static Class loadClassOrFail(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
			
			throw error;
		}
	}

}
