// Stand-in for the crypto library class com.rsa.b.ft (a MAC, "HMAC/MD5" or "HMAC/SHA1"); only what
// this project calls. The work is done by the JDK's Mac.
package com.rsa.b;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ft extends co {
    private Mac mac;
    private final String name;

    private ft(Mac mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public static ft a(String algorithm, String device) throws e, i {
        try {
            return new ft(Mac.getInstance(algorithm.replace("HMAC/", "Hmac")), algorithm);
        } catch (GeneralSecurityException ex) {
            throw new i(algorithm);
        }
    }

    /** Starts the MAC with a key; the random source is not used. */
    public void a(gl key, SecureRandom random) throws d, f {
        try {
            mac.init(new SecretKeySpec(key.data, mac.getAlgorithm()));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new d(ex.getMessage());
        }
    }

    public void a(byte[] data, int offset, int length) throws f {
        try {
            mac.update(data, offset, length);
        } catch (IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Ends the MAC and returns it. */
    public byte[] l() throws f {
        try {
            return mac.doFinal();
        } catch (IllegalStateException ex) {
            throw new f(ex.getMessage());
        }
    }

    /** Resets the MAC. */
    public void j() {
        mac.reset();
    }

    public String d() {
        return name;
    }

    public Object clone() throws CloneNotSupportedException {
        ft copy = (ft) super.clone();
        copy.mac = (Mac) mac.clone();
        return copy;
    }
}
