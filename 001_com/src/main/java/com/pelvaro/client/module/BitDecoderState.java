/*
 * Groups four int counters with the ThinWireDecoder supplied at construction.
 */
package com.pelvaro.client.module;

class BitDecoderState
{

    int bitPosition;

    int bitCount;

    int bitLimit;

    int bitValue;

	private final ThinWireDecoder coder;

	private BitDecoderState(ThinWireDecoder coder) {
		this.coder = coder;
	}

	BitDecoderState(ThinWireDecoder coder, AccessMarker m) {
		this(coder);
	}

}
