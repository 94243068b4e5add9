package com.pelvaro.client.module.virtualdriver.audio;

/**
 * Playback back end fed by AudioVirtualDriver from a single channel thread.
 */
public interface AudioDriver {

	public abstract void doOpenInit(int i, int j);

	public abstract void writeData(byte data[], int i, int j);

	public abstract void doClose();

	public abstract void closeDriver();

	public abstract boolean isUnderstoodFormat(int i, int j);

	public abstract String getModuleName();

}
