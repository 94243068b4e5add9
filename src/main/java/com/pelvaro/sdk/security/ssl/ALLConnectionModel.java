package com.pelvaro.sdk.security.ssl;

import java.util.Enumeration;

/**
 Preset for the RC4 and 3DES ciphersuites and all supported protocols.
 */
public class ALLConnectionModel extends com.pelvaro.sdk.security.ssl.ConnectionModel
{
/**
 This constructor is the only supported constructor for the ALLConnectionModel class.
 */
  public ALLConnectionModel()
  {
    super();
    // Assigned after super() returns, so this list is what the preset ends with.
    cipherSuites=new String [] {"TLS_RSA_WITH_RC4_128_SHA","TLS_RSA_WITH_RC4_128_MD5","TLS_RSA_WITH_3DES_EDE_CBC_SHA"};
	// Every protocol reported as supported is allowed. The cast expects the enumeration to yield
	// only SslProtocolVersion.
	Enumeration protocols=ConnectionModel.enumerateSupportedProtocols();
	while(protocols.hasMoreElements())
		addAllowedProtocol((SslProtocolVersion)protocols.nextElement());
  }
}
