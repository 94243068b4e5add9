package com.pelvaro.sdk.security.ssl;

import java.util.Enumeration;

/**
 Preset for the 3DES ciphersuite and all supported protocols.
 */
public class GOVConnectionModel extends com.pelvaro.sdk.security.ssl.ConnectionModel
{
/**
 This constructor is the only supported constructor for the GOVConnectionModel class.
 */
  public GOVConnectionModel()
  {
    super();
    // Assigned after super() returns, so the 3DES suite is the only one in this preset.
    cipherSuites=new String [] {"TLS_RSA_WITH_3DES_EDE_CBC_SHA"};
	// All supported protocols are allowed. The cast expects only SslProtocolVersion elements.
	Enumeration protocols=ConnectionModel.enumerateSupportedProtocols();
	while(protocols.hasMoreElements())
		addAllowedProtocol((SslProtocolVersion)protocols.nextElement());
  }
}
