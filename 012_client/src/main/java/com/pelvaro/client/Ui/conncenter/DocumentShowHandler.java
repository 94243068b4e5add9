/*
 * Opens a URL in a new browser window through the center's applet context. In a restricted
 * environment it does nothing, and an IllegalArgumentException from the call is rethrown as
 * MalformedURLException.
 */
package com.pelvaro.client.Ui.conncenter;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class DocumentShowHandler implements com.pelvaro.client.Ui.DocumentViewer {

	private final ConnectionCenterManager manager;
	
	DocumentShowHandler(ConnectionCenterManager manager) throws MalformedURLException {
		this.manager = manager;
	}

	public void showDocument2(String url) throws IOException {
		try {
			if (!com.pelvaro.client.ClientEnvironment.isRestricted()) {
				// Requires the center to be an Applet.
				Applet applet = (Applet) manager.center;
				AppletContext context = applet.getAppletContext();
			
				context.showDocument(new URL(url), "_blank");
			}

		} catch (IllegalArgumentException e) {
			throw new MalformedURLException(e.toString());
		}
	}
}
