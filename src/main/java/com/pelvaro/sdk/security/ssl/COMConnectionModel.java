package com.pelvaro.sdk.security.ssl;

import java.util.Enumeration;

/**
 Preset for the RC4 ciphersuites and all supported protocols.
 */
public class COMConnectionModel extends com.pelvaro.sdk.security.ssl.ConnectionModel
{
/**
 This constructor is the only supported constructor for the COMConnectionModel class.
 */
  public COMConnectionModel()
  {
    super();
    // Assigned after super() returns, so only the two RC4 suites remain in this preset.
    cipherSuites=new String [] {"TLS_RSA_WITH_RC4_128_SHA","TLS_RSA_WITH_RC4_128_MD5"};
    
	// All supported protocols are allowed. The cast expects only SslProtocolVersion elements.
	Enumeration protocols=ConnectionModel.enumerateSupportedProtocols();
	while(protocols.hasMoreElements())
		addAllowedProtocol((SslProtocolVersion)protocols.nextElement());
  }
}
