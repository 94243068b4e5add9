/*
 * Unchecked exception for a missing certificate that keeps the certificate's name for its
 * localized label and carries the NonRetryableException marker.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.LabelProvider;
import com.pelvaro.client.util.NonRetryableException;

import java.text.MessageFormat;

/**
 * RuntimeException thrown when a certificate is not available.
 *
 */

public class CertificateUnavailableException extends RuntimeException implements LabelProvider, NonRetryableException {
	
	private String certificateName = null;
	
	public CertificateUnavailableException(String certificateName) {
		this.certificateName = certificateName;
	}
	
	/**
	 * The stored name fills placeholder {0} of the localized pattern.
	 */
	public String getLabel() {
		return MessageFormat.format(
			LocaleManager.engineStrings.getString(
				"EXC_CERTIFICATE_NOT_AVAILABLE"
			),
			new String[] { certificateName }
		);
	}
	
}
