/*
 * Lets a caller ask whether a printer name is still free before using it.
 */
package com.pelvaro.client.gui.j2settings;

interface PrinterNameValidator
{
	public boolean isNameAvailable(String name);
}
