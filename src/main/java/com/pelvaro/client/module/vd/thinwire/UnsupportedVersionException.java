/*
 * A checked exception, marked NonRetryableException, whose only data is the fixed message key
 * EXC_UNSUPPORTED_TW1_VERSION.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.NonRetryableException;

public class UnsupportedVersionException extends LocalizedException implements NonRetryableException
{
	public UnsupportedVersionException()
	{
		super(null, null, "EXC_UNSUPPORTED_TW1_VERSION", null);
	}

}
