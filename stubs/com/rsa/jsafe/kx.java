// Stand-in for the crypto library class com.rsa.jsafe.kx (a Diffie-Hellman key agreement object
// holding the group parameters); only what this project calls. The PKCS#3 parameters are read
// by the JDK's AlgorithmParameters.
package com.rsa.jsafe;

import com.rsa.b.g;
import com.rsa.b.i;

import java.security.AlgorithmParameters;
import javax.crypto.spec.DHParameterSpec;

public class kx {
    DHParameterSpec spec;

    private kx() {
    }

    public static kx hef(String algorithm, String device) throws i {
        if (!algorithm.equals("DH"))
            throw new i(algorithm);
        return new kx();
    }

    /** Sets the parameters: "DHParametersBER", the BER-encoded PKCS#3 DHParameter in spec[0]. */
    public void jef(String format, byte[][] spec) throws g {
        if (!format.equals("DHParametersBER") || spec == null || spec.length < 1)
            throw new g(format);
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("DH");
            parameters.init(spec[0]);
            this.spec = parameters.getParameterSpec(DHParameterSpec.class);
        } catch (Exception ex) {
            throw new g(String.valueOf(ex.getMessage()));
        }
    }

    /** Forgets the parameters. */
    public void c() {
        spec = null;
    }
}
