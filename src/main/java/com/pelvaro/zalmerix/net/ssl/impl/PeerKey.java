package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.crypto.Digest;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

/**
 * Key used to store peer specific information.
 *
 */
public class PeerKey implements Serializable {

  /** Peer name as a string
     */
    private String peer;

  /** Returns the peer name
     * @return the peer name
     */
    public String getPeer() {
        // Never null after construction unless null was passed in.
        return peer;
    }


  /** Constructor for creating a peer key
     * @param peer the peer name as a string
     */
    public PeerKey(String peer) {
        // A null peer makes hashCode and equals throw NullPointerException.
        this.peer = peer;
    }

    /** Calculates the hash code of the peer key from the MD5 digest of the peer name
     * @return the hash code of the peer key
     */
    public int hashCode() {
        // MD5 is assumed to be available, so a lookup failure is ignored
        Digest digest = null;
        try {
        // MD5 is recomputed on every call, which costs a digest per hash lookup.
        digest = Digest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) { }
        // Uses the platform default charset, so the hash depends on that encoding.
        digest.update(peer.getBytes());

        byte[] fingerprint = digest.digest();

        // Bytes are sign-extended before shifting and ORing, so a negative byte sets high bits;
        // the result is still the same for equal peers, which keeps it consistent with equals.
        return  (fingerprint[0]<<3|
                fingerprint[1]<<2|
                fingerprint[2]<<1|
                fingerprint[3]);
    }


  /** Compares this object with another
     * @param obj the object to compare with
     * @return boolean if the objects are equal.
     */
    public boolean equals(Object obj) {
        // Equality is by peer string only, matching the hash input.
        if (obj instanceof PeerKey) {
            PeerKey other = (PeerKey) obj;
            return peer.equals(other.getPeer());
        }
        return false;
    }

  /** Returns the name of the peer key.
     * @return the name of the peer key
     */
    public String toString() {
        return peer;
    }

}
