/*
 * Describes a cached SSL session: its id, peer host, creation and expiry times, validity, peer
 * certificate chain and a map of named attributes. SessionCache stores these objects under their
 * ids. Protocol selection names are kept as string constants.
 */
package com.zalmerix.tls;

import com.pelvaro.zalmerix.certificate.Certificate;

import java.io.Serializable;
import java.util.Date;

public interface SessionInfo
    extends Serializable
{

    public static final String PROTOCOL_TLS1 = "TLS1";
    public static final String PROTOCOL_ANY = "ANY";
    public static final String PROTOCOL_SSL3 = "SSL3";
    public static final String PROTOCOL_SSL2 = "SSL2";
    public static final String PROTOCOL_TLS1_2HI = "TLS1/2HI";
    public static final String PROTOCOL_SSL3_2HI = "SSL3/2HI";
    public static final String PROTOCOL_TLS1_ONLY = "TLS1-ONLY";
    public static final String PROTOCOL_SSL2_ONLY = "SSL3-ONLY";

    public abstract Date getCreationTime();

    public abstract boolean isValid();

    public abstract String getPeerHost();

    public abstract Date getExpirationTime();

    public abstract Serializable getId();

    public abstract void invalidate();

    public abstract Certificate[] getCertificateChain();

    public abstract void setAttribute(String name, Object value);

    public abstract Object getAttribute(String name);

    public abstract String[] getAttributeNames();

    public abstract Object removeAttribute(String name);
}
