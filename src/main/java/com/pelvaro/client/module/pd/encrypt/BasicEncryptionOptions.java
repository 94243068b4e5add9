/*
 * Offers two encryption choices, none and basic, with labels from the resource bundle whose
 * indexes match levels 0 and 1.
 */
package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

public class BasicEncryptionOptions implements EncryptionOptions
{
	public String[] getLabels(ResourceBundle bundle)
	{
		return new String[] {
                bundle.getString("ENCRYPTION_NONE"),
                bundle.getString("ENCRYPTION_BASIC")
            };
	}

	public int[] getLevels()
	{
		return new int[] { 0, 1 };
	}
}
