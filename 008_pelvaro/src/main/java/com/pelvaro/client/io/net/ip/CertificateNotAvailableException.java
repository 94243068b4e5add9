/*
 * Unchecked exception that holds a detail text and builds a localized label from it.
 */
package com.pelvaro.client.io.net.ip;

import java.text.MessageFormat;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.util.Labeled;
import com.pelvaro.client.util.Marker;

public class CertificateNotAvailableException extends RuntimeException implements Labeled, Marker {
	
	private String message = null; 
	
	public CertificateNotAvailableException(String message){
		this.message = message;
	}
	
	
	public String getLabel() {
		// The stored text becomes argument 0 of the localized EXC_CERTIFICATE_NOT_AVAILABLE
		// pattern.
		return MessageFormat.format(LocaleStrings.engineStrings.getString("EXC_CERTIFICATE_NOT_AVAILABLE"), message);	
	}
}
