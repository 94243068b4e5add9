package com.zalmerix.security.ssl.handshake;

/**
 * HandshakeType
 *
 * This interface contains only the HandshakeType constants to make the other
 * classes more readable. These make each of the classes extend the interface
 * which gains them access to the constants without having to declare the final
 * static int constants in each.
 */
public interface HandshakeType {
    /**
     * These are the TLS handshake message type codes used on the wire, so their values must not
     * change.
     */
    public static final int HELLO_REQUEST           = 0;
    public static final int CLIENT_HELLO            = 1;
    public static final int SERVER_HELLO            = 2;
    public static final int CERTIFICATE             = 11;
    public static final int SERVER_KEY_EXCHANGE     = 12;
    public static final int CERTIFICATE_REQUEST     = 13;
    public static final int SERVER_HELLO_DONE       = 14;
    public static final int CERTIFICATE_VERIFY      = 15;
    public static final int CLIENT_KEY_EXCHANGE     = 16;
    public static final int FINISHED                = 20;
 
    /**
     * Status values reuse 0 and 1, so never compare a status with a message type.
     */
    public static final int STATUS_OK               = 0;
    public static final int STATUS_FAILED           = 1;
    public static final int SESSION_TICKET          = 4;
}
