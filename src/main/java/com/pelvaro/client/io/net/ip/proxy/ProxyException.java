/*
 * Proxy error carrying a main message key, an optional detail key and optional format arguments.
 * getLocalizedMessage resolves both keys in the engine string bundle, puts the detail text first
 * and formats the arguments into the combined text.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.LocalizedIOException;
import com.pelvaro.client.util.NonRetryableException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception used in the proxy implementation. This exception stores the
 * detailed proxy message in addition to the standard error message.
 *
 */

public class ProxyException extends LocalizedIOException implements NonRetryableException {
	
	/**
	 * Null in the constructors without a detail key, so only the main text is shown.
	 */
	String detailKey;
	
	public ProxyException(String errorKey, Throwable cause, String detailedMessage) {
		super(errorKey, cause, null);
		
		this.detailKey = detailedMessage;
	}
	
	public ProxyException(String errorKey, Throwable cause, String detailedMessage, Object[] args) {
		super(errorKey, cause, args);
		
		this.detailKey = detailedMessage;
	}
	
	public ProxyException(String errorKey, String detailedMessage) {
		super(errorKey, null, null);
		
		this.detailKey = detailedMessage;
	}
	
	public ProxyException(String errorKey, String detailedMessage, Object[] args) {
		super(errorKey, null, args);
		
		this.detailKey = detailedMessage;
	}
	
	public ProxyException(String errorKey, Throwable cause, Object[] args) {
		super(errorKey, cause, args);
		
		this.detailKey = null;
	}
	
	public ProxyException(String errorKey, Object[] args) {
		super(errorKey, null, args);
		
		this.detailKey = null;
	}
	
	public String getLocalizedMessage() {
		ResourceBundle rb = LocaleManager.engineStrings;
		String detail = null;
		
		if (detailKey != null) {
			detail = rb.getString(detailKey);
		}
		
		String main = rb.getString(super.getKey());

		if (detail != null) {
			main = detail + "\n\n" + main;
		}
		
		Object[] args = getArguments();

		if (args != null) {
			// Arguments apply to the combined text, so placeholders in the detail text are filled
			// too; for example detail D, main Cannot reach {0}:{1}, with args h and the string
			// 8080, gives D, a blank line, then Cannot reach h:8080.
			main = MessageFormat.format(main, args);
		}
		
		return main;
	}
	
}
