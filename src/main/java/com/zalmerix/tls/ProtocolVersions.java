/*
 * Shared ProtocolVersion instances, one for each name the string constructor accepts. ANY and
 * TLS1_2HI both hold 3.1 with v2Hello set, so equals treats them and TLS1 as equal.
 */
package com.zalmerix.tls;

/**
 * Constants for ProtocolVersion
 */
public interface ProtocolVersions {
    ProtocolVersion TLS1 = new ProtocolVersion("TLS1");
    ProtocolVersion ANY = new ProtocolVersion("ANY"); // aka "TLS1/2HI"
    ProtocolVersion SSL3 = new ProtocolVersion("SSL3");
    ProtocolVersion SSL2 = new ProtocolVersion("SSL2");
    ProtocolVersion TLS1_2HI = new ProtocolVersion("TLS1/2HI");
    ProtocolVersion SSL3_2HI = new ProtocolVersion("SSL3/2HI");
    ProtocolVersion TLS1_ONLY = new ProtocolVersion("TLS1-ONLY");
    ProtocolVersion SSL3_ONLY = new ProtocolVersion("SSL3-ONLY");

} // end interface ProtocolVersions
