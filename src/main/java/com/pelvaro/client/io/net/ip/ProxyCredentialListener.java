package com.pelvaro.client.io.net.ip;

/**
 * Authentication callback from callback handler. 
 *
 */
public interface ProxyCredentialListener
{
	void setUsername( String username );
	
	void setPassword( String password );

	/**
	 * Called when the user aborts entry; confirm accepts the values already set.
	 */
	void cancel();
	
	void confirm();

}
