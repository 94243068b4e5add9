package com.zalmerix.security.ssl;

/**
 * The change cipher spec message: the records after it use the new keys.
 */
public class ChangeCipherSpec implements ProtocolRecord {
    public int getType() {
        return 20;
    }

    public byte[] getData() {
        return new byte[] { 1 };
    }
}
