package com.pelvaro.client;

import com.pelvaro.client.util.UnicodeStrings;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ApplicationList;


import java.io.Serializable;

/**
 * Credentials object. Provides a minimum security wrapper for username, 
 * password and domain.  Main barrier from casual observation during
 * run-time. 
 *
 */

public final class Credentials implements Serializable {

    /**
     * Key value used for encoding/decoding password
     *
     */
    private final static byte PASSWORD_KEY = (byte)67;

    /**
     * Key value used for encoding/decoding domain and username
     *
     */
    private final static byte PLAIN_KEY   = (byte)0;


    /**
     * The username associated with these credentials
     *
     */
    private transient byte[] username;


    /**
     * The domain associated with these credentials
     *
     */
    private transient byte[] domain;


    /**
     * The password associated with these credentials
     *
     */
    private byte[] password;


    /**
     * Create credentials from already encoded username, domain and
     * password bytes.
     *
     */
    public Credentials (byte username[], byte domain[], byte password[]) {

        this.username =username;
        this.domain   =domain;
        this.password   =password;

    }

    /**
     * Append the decoded username, domain and password as command line
     * arguments starting at pos; returns the next free position
     *
     */
    public int appendArgs (String[] params, int pos) {

        byte[] username = 
            HexXorCodec.decryptChain(this.username,this.username.length,0,(byte)0);

        byte[] domain = 
            HexXorCodec.decryptChain(this.domain,this.domain.length,0,(byte)0);

        byte[] password = 
            HexXorCodec.decryptChain(this.password,this.password.length,0,PASSWORD_KEY);

        params[pos++] = new String( "-username:" + 
            (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(username, 0) : UnicodeStrings.readUnicode(username, 0)));
        params[pos++] = new String("-domain:" + 
            (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(domain, 0) : UnicodeStrings.readUnicode(domain, 0)));
        params[pos++] = new String("-password:" + 
            (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(password, 0) : UnicodeStrings.readUnicode(password, 0)));


        return pos;
    }

    /**
     * Returns the username as a plain text string
     *
     */
    public String getUsername() {
        if (username == null) {
            return "";
        }
        return (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(HexXorCodec.decryptChain(username,username.length,0,(byte)0), 0) : UnicodeStrings.readUnicode(HexXorCodec.decryptChain(username,username.length,0,(byte)0), 0));
        
    
    }

    /**
     * Returns the password as a plain text string
     *
     */
    public String getPassword() {
        if (password == null) {
            return "";
        }

        return (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(HexXorCodec.decryptChain(password,password.length,0,PASSWORD_KEY), 0) : UnicodeStrings.readUnicode(HexXorCodec.decryptChain(password,password.length,0,PASSWORD_KEY), 0));
        
    }

    /**
     * Returns the domain as a plain text string
     *
     */
    public String getDomain() {
        if (domain == null) {
            return "";
        }
        return (ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(HexXorCodec.decryptChain(domain,domain.length,0,(byte)0), 0) : UnicodeStrings.readUnicode(HexXorCodec.decryptChain(domain,domain.length,0,(byte)0), 0));
    }
        
    /**
     * Sets the username
     *
     */
    public boolean setUsername(String token) {
        byte data[] = StringUtils.toUnicodeBytes(token);
        byte attempt[] = HexXorCodec.encryptChain(data,data.length,0,(byte)0);
        
        if (differs(attempt,username)) {
        	username = attempt;
        	return true;
        }
        return false;
    }

    /**
     * Sets the domain
     *
     */
    public boolean setDomain(String token) {
        byte data[] = StringUtils.toUnicodeBytes(token);
        byte attempt[] = HexXorCodec.encryptChain(data,data.length,0,(byte)0);
        
        if (differs(attempt,domain)) {
            domain = attempt;
            return true;
        }
        return false;
    }

    /**
     * Sets the password
     *
     */
    public boolean setPassword(String token) {
        byte data[] = StringUtils.toUnicodeBytes(token);
        byte attempt[] = HexXorCodec.encryptChain(data,data.length,0,PASSWORD_KEY);
        if (differs(attempt,password)) {
        	password = attempt;
        	return true;
        }
        return false;
    }
    
    /**
     * Return true if the stored attribute value is different than
     * the compare value
     */
    private boolean differs(byte [] attempt,byte [] current) {
         if ((current == null) || (current.length != attempt.length)) {
             return true;
         }
         for (int i = 0; i < current.length;i++) {
             if (current[i] != attempt[i]) {
                 return true;
             }
         }
         return false;
     }
}
