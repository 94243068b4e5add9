package com.zalmerix.asn1.der;

import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/**
 * This class implements the DSAKey interface.
 * 
 * DSA public and private key implementations can extend this class
 * and get the relative prarms for them very easily.
 * 
 */
public class DsaKeyBase implements DSAKey {

    /**
     * prams of that DSA key
     */
    protected DSAParams params;

    /*
     * (non-Javadoc)
     * @see java.security.interfaces.DSAKey#getParams()
     */
    public DSAParams getParams() {

        // Returns null until a subclass assigns params, and hands back the stored object itself,
        // not a copy.
        return this.params;
    }
}
