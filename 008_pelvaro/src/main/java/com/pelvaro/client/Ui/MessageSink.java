/*
 * Receives the combined status text that a session panel joins from its status parts.
 */
package com.pelvaro.client.Ui;

public interface MessageSink
{
	public void setMessage (String m);
}
