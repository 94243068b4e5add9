/*
 * Pair of mutable length counters that V3Expander passes to ThinWireDecoder.compress.
 */
package com.pelvaro.client.module;

public class ExpansionCounters {
	public int inputLength;
	public int outputLength;
}
