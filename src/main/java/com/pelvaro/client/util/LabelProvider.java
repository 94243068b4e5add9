/*
 * Supplies a single String label through getLabel.
 */
package com.pelvaro.client.util;

public interface LabelProvider {
	String getLabel();
}
