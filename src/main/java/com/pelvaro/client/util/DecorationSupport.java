package com.pelvaro.client.util;

import java.awt.Frame;

/**
 * An implementation of Frame undecorating for a particular JVM.
 */
public interface DecorationSupport {

	/**
	 * @return whether this implementation can be expected to work properly and set Frames to be undecorated.
	 */
	public boolean isUndecoratedSupported();
	
	/**
	 * This method must be able to set the Frame to be undecorated, even if this Frame is already showing
	 * and needs to be disposed and recreated
	 */
	public void setUndecorated(Frame frame, boolean undecorated);
}
