package com.pelvaro.client.Ui;

import java.util.Locale;

/**
 * Implementations receive every request made through Localizer.localize.
 */
public interface StringLocalizer
{
	/**
	 * Localizes the given value for the given locale.
	 */
	public void localize(String destLocale, Locale loc);
}
