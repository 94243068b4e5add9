/*
 * Plays audio through the Sun audio player by feeding it an AudioPipeBuffer: writeData converts
 * samples to mu-law and writes them into the pipe, which the player reads from. The buffer is
 * static and shared by all instances, and is created and started when the class loads. closeDriver
 * closes and stops it, and a later doOpenInit creates a new one.
 */
package com.pelvaro.client.module.virtualdriver.audio;

import sun.audio.AudioPlayer;

public class J1AudioDriver implements AudioDriver {
	private static final String MODULE_NAME = "J1AudioVirtualDriver.class";
	private static AudioPipeBuffer buffer = null;
	
	static {
        buffer = new AudioPipeBuffer();
        AudioPlayer.player.start(buffer);
	}

	public final void doOpenInit(int j, int k) {
		if (buffer == null) {
			buffer = new AudioPipeBuffer();
			AudioPlayer.player.start(buffer);
		}
		buffer.reset();
	}

	public final void writeData(byte data[], int i, int j) {
		MuLawCodec mulawcodec = new MuLawCodec();
		// The encoded array keeps the input positions, so the same offset i and length j still
		// address the converted bytes.
		data = MuLawCodec.encode(data, i, i + j);
		buffer.write(data, i, j);
	}

	public final void doClose() {
	}

	public final void closeDriver() {
		if (buffer != null) {
			buffer.close();
			AudioPlayer.player.stop(buffer);
			buffer = null;
		}
	}

	/**
	 * Only format 1 with flags 0 is accepted.
	 */
	public final boolean isUnderstoodFormat(int i, int j) {
		if (i == 1 && j == 0)
			return true;
		else
			return false;
	}

	public final String getModuleName() {
		return "J1AudioVirtualDriver.class";
	}
}
