package com.zalmerix.security.ssl;

/**
 * A message the record layer carries: its content type and its bytes.
 */
public interface ProtocolRecord {
    /** The record content type: 20 change cipher spec, 21 alert, 22 handshake. */
    int getType();

    byte[] getData();
}
