/*
 * Sends a username and password to a SOCKS server as one subnegotiation message and reads its
 * two-byte reply. configure copies and validates the credentials from a SocksConfig before
 * negotiate runs; without it the built-in placeholder values are sent. The streams pass through
 * Plain wrappers.
 */
package com.pelvaro.client.module.transport.SOCKS;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class UsernamePasswordAuth implements SocksAuthMethod {
	private String username = "Username";
    private String password = "Password";

    public UsernamePasswordAuth() {}

    // SocksAuthMethod implementation
    public void configure(SocksConfig data) throws SocksException {
        // The username is stored before the password is checked, so a bad password leaves the new
        // username in place.
        setUsername(data.getUsername());
        setPassword(data.getPassword());
    }
    public int     getMethodId() { return 0x02; }
    public String  toString() { return "Username/Password"; }
    
    public boolean negotiate(InputStream in, OutputStream out) {
    	int userLen, passLen;
    	byte[] userBuf;
    	byte[] passBuf;
    	try {
    		// Bytes are taken as UTF-8, falling back to the platform charset only if UTF8 is
    		// unsupported.
    		userBuf = username.getBytes("UTF8");
    		passBuf = password.getBytes("UTF8");
    	} catch (UnsupportedEncodingException e) {
    		userBuf = username.getBytes();
    		passBuf = password.getBytes();
    	}
    	userLen = userBuf.length;
    	passLen = passBuf.length;
    	// version 1, username length, username, password length, password
    	byte[] buffer = new byte[2 + userLen + 1 + passLen];
        // For "ab" and "xyz" the eight bytes are 1, 2, a, b, 3, x, y, z.
        buffer[0] = 0x01;
        buffer[1] = new Integer(userLen).byteValue();
        System.arraycopy(userBuf, 0, buffer, 2, userLen);
        buffer[2 + userLen] = new Integer(passLen).byteValue(); 
        System.arraycopy(passBuf, 0, buffer, 2 + userLen + 1, passLen);
        
        byte[] response = new byte[2];
        try {
            out.write(buffer);
            // readFully blocks until both reply bytes arrive; a stream that ends early throws
            // EOFException, which yields false.
            new DataInputStream(in).readFully(response);
        }
        catch (IOException ioe) { return false; }

        // a non-zero status byte means the server rejected the credentials
        if (response[1] != 0) return false;  

        return true;
    }
    
    public TransformInputStream wrapInput(InputStream in)  { return new PlainInputStream(in); }
    public TransformOutputStream wrapOutput(OutputStream out) { return new PlainOutputStream(out); }

    public String getUsername() { return username; }
    public void setUsername(String username) throws SocksException {

        // Length is counted in characters and must be 1 to 255; null and empty values are
        // rejected.
        if (username == null || username.length() < 1 || username.length() > 255)
        {
            throw new SocksException("Incorrectly formed username");
        }

        this.username = username;
    }

    public String getPassword() { return password; }
    public void setPassword(String password) throws SocksException {

        if (password == null || password.length() < 1 || password.length() > 255)
        {
            throw new SocksException("Incorrectly formed password");
        }

        this.password = password;
    }

}
