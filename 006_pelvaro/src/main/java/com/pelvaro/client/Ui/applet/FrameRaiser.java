package com.pelvaro.client.Ui.applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse adapter for ICAApplet that raises the separate window when clicked.
 */
class FrameRaiser extends MouseAdapter {
	
	private final ICAApplet applet;

    FrameRaiser( ICAApplet applet ) {
		this.applet = applet;
    }
    
	/**
	 * Any click on the warning panel brings the detached session window to the front.
	 */
	public void mouseClicked( MouseEvent event ) {
		ICAApplet.getFrameOf(applet).toFront();
	}

}
