package com.pelvaro.zalmerix.net.ssl;

import java.io.IOException;

/** SslException2 is the base class for exception in the SSL
 * classes thrown by operations performed during the establishment of a secure link, 
 * such as protocol violations and certificate errors.
 */
public class SslException2 extends IOException {

  /** Cunstructs an exception with the specified message
     * @param str  the detail message
     */
    public SslException2(String str) {
        // Subclasses IOException so SSL failures travel through ordinary stream and socket
        // signatures.
        super(str);
    }
}
