/*
 * Holds one username and password pair in two public final fields.
 */
package com.pelvaro.client.io.net.ip;

public class Credentials {

	public final String username;
	public final String password;
	
	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
