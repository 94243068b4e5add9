/*
 * Configures a connection model offering three RSA cipher suites, RC4 with SHA or MD5 and 3DES,
 * and allowing every supported protocol.
 */
package com.pelvaro.sdk.security.ssl;

import java.util.Enumeration;

public class ALLConnectionModel extends ConnectionModel {

	public ALLConnectionModel() {
		cipherSuites = new String[] {
			"TLS_RSA_WITH_RC4_128_SHA",
			"TLS_RSA_WITH_RC4_128_MD5",
			"TLS_RSA_WITH_3DES_EDE_CBC_SHA"
		};
		
		Enumeration e = enumerateSupportedProtocols();
		while (e.hasMoreElements()) {
			addAllowedProtocol((SslProtocolVersion) e.nextElement());
		}
	}
	
}
