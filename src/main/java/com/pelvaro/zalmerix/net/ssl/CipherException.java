package com.pelvaro.zalmerix.net.ssl;

/** Thrown when errors occur during encryption or decryption of data.
 */
public class CipherException extends SslException2 {

  /** Constructs an exception with the specified message
     */
    public CipherException(String str) {
        // Carries only a message; no cause is kept.
        super(str);
    }
}
