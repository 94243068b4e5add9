/*
 * Configures a connection model offering only the two RC4 cipher suites and allowing every
 * protocol the base class supports.
 */
package com.pelvaro.sdk.security.ssl;

import java.util.Enumeration;

public class COMConnectionModel extends ConnectionModel {	
	
	public COMConnectionModel() {
		cipherSuites = new String[] {
			"TLS_RSA_WITH_RC4_128_SHA",
			"TLS_RSA_WITH_RC4_128_MD5"
		};
		
		Enumeration e = enumerateSupportedProtocols();
		while (e.hasMoreElements()) {
			addAllowedProtocol((SslProtocolVersion) e.nextElement());
		}
	}
	
}
