/*
 * Configures a connection model limited to the single 3DES cipher suite while allowing every
 * protocol the base class supports.
 */
package com.pelvaro.sdk.security.ssl;

import java.util.Enumeration;

public class GOVConnectionModel extends ConnectionModel {
    
	public GOVConnectionModel() {
		cipherSuites = new String[] {
			"TLS_RSA_WITH_3DES_EDE_CBC_SHA"
		};
		
		Enumeration e = enumerateSupportedProtocols();
		while (e.hasMoreElements()) {
			addAllowedProtocol((SslProtocolVersion) e.nextElement());
		}
	}
	
}
