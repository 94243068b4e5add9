/*
 * Turns a Socks5Exception or SslException into a localized message. The error code selects a
 * resource key, and MessageFormat fills the pattern's {0} with the code as text. Socks5 codes are
 * offset by 1000 first.
 */
package com.pelvaro.client.widgets;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class ExceptionDialogHelper {
	static String getMessage(Exception exception, ResourceBundle messages) {
		if (exception instanceof Socks5Exception) {
			Socks5Exception socks2Ex = ((Socks5Exception)exception);
			int error = socks2Ex.getError();
			
			// Example: Socks5 error 4 looks up EXC_SSL_HOST and passes "1004" as {0}. getString
			// throws MissingResourceException if the bundle lacks the key.
			return MessageFormat.format(messages.getString(socks5MessageKey(error)),
					new String[] { String.valueOf(offsetError(error)) });
		} else if (exception instanceof SslException) {
			SslException sslEx = ((SslException)exception);
			int error = sslEx.getError();
			
			return MessageFormat.format(messages.getString(sslMessageKey(error)), 
					new String[] { String.valueOf(error) });
		} else {
			// Any other exception type is rejected rather than given a generic message.
			throw new IllegalArgumentException("Unhandled Exception");
		}
	}
	
	//
	// Socks5 error codes are displayed offset by 1000.
	//
	private static int offsetError(int error) {
		return 1000 + error;
	}
	
	private static String socks5MessageKey(int error) {
		switch (error) {
		case 3:
		case 6:
			return "EXC_IO";
		case 4:
			return "EXC_SSL_HOST";
		case 5:
			return "EXC_SSL_CONNECTION";
		case 2:
			return "EXC_SSL_RULESET";
		}
		
		// Unlisted codes, including negative ones, fall back to the general key.
		return "EXC_SSL_GENERAL";
	}
	
	private static String sslMessageKey(int error) {
		switch (error) {
		case 1:
		case 4:
			return "EXC_SSL_LOCAL_CERT";
		case 5:
		case 7:
			return "EXC_SSL_REMOTE_CERT";
		case 6:
			return "EXC_SSL_DATE";
		case 2:
			return "EXC_IO";
		case 8:
		case 16:
			return "EXC_SSL_PROTOCOL";
		case 9:
			return "EXC_SSL_HANDSHAKE";
		case 12:
			return "EXC_SSL_COMMON";
		}
		
		// Unlisted codes, including 0, 3, 10, 11 and 13 to 15, share the general key.
		return "EXC_SSL_GENERAL";
	}
}
