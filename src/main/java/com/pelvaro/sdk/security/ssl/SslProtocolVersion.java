/*
 * Defines a fixed set of protocol versions, each with a display name and an ordinal counted in
 * declaration order: SSLV20 is 0, SSLV30 is 1 and TLSV10 is 2.
 */
package com.pelvaro.sdk.security.ssl;

public class SslProtocolVersion {
	private String name;
	
	public final int ord;

	private static int ordinalCounter = 0;
	
	public static final SslProtocolVersion SSLV20 = new SslProtocolVersion("SSL 2.0");
	
	public static final SslProtocolVersion SSLV30 = new SslProtocolVersion("SSL 3.0");
	
	public static final SslProtocolVersion TLSV10 = new SslProtocolVersion("TLS 1.0");
	
	private SslProtocolVersion(String name) {
		this.name = name; 
		ord = ordinalCounter++;
	}
	
	public String toString() {
		return name;
	}
	
	public int getOrdinal() {
		return ord;
	}
}
