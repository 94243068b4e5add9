package com.pelvaro.client.Ui;

/**
 * SessionPanel implements this and forwards calls to its registered callback.
 */
public interface ConnectCallback
{
	/**
	 *  Method for handling connect and disconnect.
	 */
	public void onConnectChanged (boolean connectStatus);

	/**
	 * Method for handling refresh requests.
	 */
	public void onRefresh();

}
