/*
 * Holds a set of byte and int tables together with the ThinWireDecoder supplied at construction.
 * Every array is allocated once in the constructor at a fixed size and starts zeroed.
 */
package com.pelvaro.client.module;

class HuffmanTables
{

    byte[] symbolTable;

    byte[] symbolAlphabet;

    byte[] levelCounts;

    int levelCount;

    int alphabetSize;

    int[] symbolOffsets;

    byte[][] levelCodes;

    byte[] reverseTable;

	private final ThinWireDecoder coder;

	private HuffmanTables(ThinWireDecoder coder) {
		this.coder = coder;

        // Sizes are fixed here: three 256-entry byte tables, nine-entry level arrays, and a 9 by 4
        // byte grid. levelCount and alphabetSize start at zero.
        symbolTable = new byte[256];
        symbolAlphabet = new byte[256];
        levelCounts = new byte[9];
        symbolOffsets = new int[9];
        levelCodes = new byte[9][4];
        reverseTable = new byte[256];
	}

	HuffmanTables(ThinWireDecoder coder, AccessMarker m) {
		this(coder);
	}

}
