package com.zalmerix.asn1.der;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

/**
 * Parameters of the DER definitions of the keys
 */
public class DsaParamsImpl implements DSAParams {

    /**
     * P prime value
     */
    private BigInteger prime;

    /**
     * Q prime value
     */
    private BigInteger subprime;

    /**
     * the genrator value
     */
    private BigInteger generator;

    /**
     * Constructs params with given values
     * 
     * @param prime
     *            the P value
     * @param subprime
     *            the Q value
     * @param gen
     *            the generator value
     */
    DsaParamsImpl(final BigInteger prime, final BigInteger subprime, final BigInteger gen ) {

        // Each value is rebuilt from its two's-complement bytes, which keeps the same number and
        // sign; a null argument throws NullPointerException here.
        this.prime = new BigInteger(prime.toByteArray()); // Prime;
        this.subprime = new BigInteger(subprime.toByteArray()); // Subprime;
        this.generator = new BigInteger(gen.toByteArray()); // Generator;

    }

    /**
     * Get the P value
     * 
     * @return the P value
     */
    public BigInteger getP() {
        // The stored values are returned directly; BigInteger is immutable, so callers cannot
        // alter them.
        return this.prime;
    }

    /**
     * 
     * Get the Q value
     * 
     * @return the Q value
     */
    public BigInteger getQ() {
        return this.subprime;
    }

    /**
     * Get the G value
     * 
     * @return the G value
     */
    public BigInteger getG() {
        return this.generator;
    }

}
