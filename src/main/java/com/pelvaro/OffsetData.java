package com.pelvaro;

/**
* A byte array and offset, used to manage deferred writes.
*/
final public class OffsetData
{
    /** Offset to defer write to. */
    public int offset;

    /** Data to write. */
    public Object data;

    /**
    * Construct offset data.
    * Use to defer a write until a later offset.  Used when interior length
    * is unknown at build time.
    *
    * @param offset offset to write to in later stream
    * @param data data to write
    */
    public OffsetData(int offset, Object data) {
        // OffsetableOutputStream casts data to byte[]; offset marks its 2-byte placeholder.
        this.data = data;
        this.offset = offset;
    }
}
