package com.pelvaro.sdk.security.ssl;

/**
Wrapper for SSL protocol versions - SSLv3 and TLSv1.
*/
public class SslProtocolVersion
{
/**
 The SSLv3 protocol.
*/
	public static final SslProtocolVersion SSLV30=new SslProtocolVersion("SSL3");
/**
 The TLSv1.0 protocol.
 */
	public static final SslProtocolVersion TLSV10=new SslProtocolVersion("TLS1");
	
	/**
	 * Ordinals follow declaration order, so SSLV30 is 0 and TLSV10 is 1. The constructor is
	 * private, so no other instances exist.
	 */
	private String name;
	public final int ord;
	private static int nextOrdinal=0;
	
	private SslProtocolVersion(String name)
	{
		this.name=name;
		ord=nextOrdinal++;
	}
	public String toString()
	{
		return name;
	}
	
/**
 Return the ordinal value of this protocol
 @return the ordinal value of this protocol
 */
	public int getOrdinal()
	{
		return ord;
	}
}
