/*
 * Callback pair for attach and detach messages on a channel.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.session.ChannelMessage;

public interface ChannelListener {

	public void onAttach(ChannelMessage message);
	
	public void onDetach(ChannelMessage message);
	
}
