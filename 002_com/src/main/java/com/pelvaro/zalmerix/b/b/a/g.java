package com.pelvaro.zalmerix.b.b.a;

import com.zalmerix.asn1.der.v;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.util.Date;
import java.util.Vector;

/**
 * Abstract base whose static factories choose the concrete implementation from the type of the
 * input, so callers never name that class.
 */
public abstract class g extends com.pelvaro.zalmerix.b.b.a.f {
    /**
     * Retrives an X.509 certificate that was provided in a stream.
     * @param a_stream the input stream that contains the certificate.
     * @throws a if the certificate can not be read.
     */
    public static final g a(InputStream a_stream) throws a {
        // The cast to Object selects the private overload; without it this method would call
        // itself forever.
        return a((Object)a_stream);
    }

    /**
     * Retrives an X.509 certificate that was provided as a byte array.
     * @param a_certificateData the byte array that contains the certificate.
     * @throws a if the certificate can not be read.
     */
    public static final g a(byte[] a_certificateData) throws a {
        // As above, the cast routes to the private overload instead of recursing.
        return a((Object)a_certificateData);
    }

    /**
     * Only InputStream and byte[] are accepted; any other type, and also null, fails the
     * instanceof checks and ends in the exception.
     */
    private static final g a(Object a_certificateData) throws a {
        if (a_certificateData instanceof InputStream) {
            return new v((InputStream)a_certificateData);
        }
        else if (a_certificateData instanceof byte[]) {
            return new v((byte[])a_certificateData);
        }
        else
            throw new a("Unsupported argument type");
    }

    /**
     * Checks that this certificate is valid and signed by its issuer.
     */
    public abstract void d() throws c, d;


    /**
     * Checks that the certificate is valid at the specified
     * date and time, i.e. that the date is inside the specified
     * range.
     */
    public abstract void a(Date a_date) throws c, d;

    /**
     * Return the certificate version.
     */
    public abstract int e();

    /**
     * Return the certificate's serial number.
     */
    public abstract BigInteger f();

    /**
     * Return the certificate's issuer.
     */
    public abstract Principal g();

    /**
     * Return the certificate's subject.
     */
    public abstract Principal h();

    /**
     * Return the certificate's valid from date.
     */
    public abstract java.util.Date i();

    /**
     * Return the certificate's valid until date.
     */
    public abstract java.util.Date j();

    /**
     * Return the signature algorithm's name.
     */
    public abstract String k();

    /**
     * Return the certificate's signature algorithm OID.
     */
    public abstract String l();

    /**
     * Return the signature data.
     */
    public abstract byte[] m();

    /**
     * Get the "basic constraints" extension parameter.
     */
    public abstract int n();

    /**
     * Return the key usage.
     */
    public abstract boolean[] o();

    /**
     * Get the "subject alternative names" extension values for this
     * certificate.
     */
    public abstract Vector p();

    /**
     * Get the "issuer alternative names" extension values for this
     * certificate.
     */
    public abstract Vector q();
}
