/*
 * Declares connection callbacks for establishment, received bytes and transport failure, plus
 * getters for a reconnect flag, profile writer and handshake bytes.
 */
package com.pelvaro.client.module.td;

import com.pelvaro.client.icaprofile.IcaProfileWriter;

public interface ReconnectListener{
	public void onEstablished();
	public void onReceive(byte[]data);
	public void onTransportFailure();
	public boolean isReconnectEnabled();
	public IcaProfileWriter getProfile();
	public byte[] getHandshake();
}
