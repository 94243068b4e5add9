package com.pelvaro.client.upd.datatypes;

/**
 * A datum holding an array of bytes.
 */

class ByteArrayDatum extends Datum {
    /**
     * A public field that stays null until assigned.
     */
    public byte[] data;
}
