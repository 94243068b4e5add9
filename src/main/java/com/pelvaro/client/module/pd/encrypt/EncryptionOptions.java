/*
 * Pairs display labels taken from a resource bundle with integer encryption levels.
 */
package com.pelvaro.client.module.pd.encrypt;

import java.util.ResourceBundle;

public interface EncryptionOptions
{
	public String[] getLabels(ResourceBundle bundle);
	public int[] getLevels();
}
