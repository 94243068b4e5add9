/*
 * Result of a proxy credential prompt: a username, a password and a cancelled flag. It starts with
 * empty strings and not cancelled; the dialog's Cancel handler sets the flag and blanks both
 * strings.
 */
package com.pelvaro.client.io.net.ip;

public class ProxyCredentials {

	private String username;
	private String password;
	private boolean cancelled;

	/**
	 * Constructor. Sets defaults.
	 */
	public ProxyCredentials()
	{
		password = "";
		username = "";
		cancelled = false;
	}
	
	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}
	
	public void setUsername(String username)
	{
		this.username= username;
	}

	
	public void setPassword(String password )
	{
		this.password = password;
	}

	public boolean isCancelled() { return cancelled; }		
	
	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
	
}
