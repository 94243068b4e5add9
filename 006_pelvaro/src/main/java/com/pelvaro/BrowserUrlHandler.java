package com.pelvaro;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.Ui.UiCallbacks;

import java.io.IOException;
import java.net.URL;

/**
 * URLHandler to pass a URL to the system web browsing facility.  The system
 * Web browser will take control of the URL to display
 *
 */

class BrowserUrlHandler implements UiCallbacks {

	/**
	 * Send an http or https URL to the system web browser.
	 * @param url the URL to be sent to the web browser.
	 */
	public void showUrl(String url) throws IOException
	{
		// A malformed URL throws MalformedURLException, which is an IOException, before any check
		// is made.
		String protocol = (new URL(url)).getProtocol();

		// Only http and https URLs on Windows are launched. Everything else fails with
		// IOException.
		if(ClientFlags.isWindows() && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")))
		{
			// Hand the URL to the Windows URL handler directly, so no command shell parses it
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
		}  
		else
		{
			throw new IOException("URL not accessible");
		}
	}
}
