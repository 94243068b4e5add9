/*
 * Back-end contract that AudioVirtualDriver calls to open, feed, close and query local audio
 * output.
 */
package com.pelvaro.client.module.virtualdriver.audio;

public interface AudioDriver {

	public abstract void doOpenInit(int format, int flags);

	public abstract void writeData(byte data[], int offset, int length);

	public abstract void doClose();

	public abstract void closeDriver();

	public abstract boolean isUnderstoodFormat(int format, int flags);

	public abstract String getModuleName();

}
