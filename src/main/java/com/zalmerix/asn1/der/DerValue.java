package com.zalmerix.asn1.der;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DER value representation containing a tag and some content
 * the content may contain a primitive value or a complex constructed object
 * the complex object on itself is a  TLV structures composed of
 * the sequence DerValue elements
 */
class DerValue {


    //list of tag classes to classify the tag
    private final static int TAG_CLASS_UNIVERSAL = 0x00;
    private final static int CONSTRUCTED_BIT = 0x20;
    private final static int TAG_CLASS_APPLICATION = 0x40;
    private final static int TAG_CLASS_CONTEXT = 0x80;
    private final static int TAG_CLASS_PRIVATE = 0xC0;

    //tag ids for the simple types
    static final int TAG_BOOLEAN = 1;
    static final int TAG_INTEGER = 2;
    static final int TAG_BIT_STRING = 3;
    static final int TAG_OCTET_STRING = 4;
    static final int TAG_NULL = 5;
    static final int TAG_OID = 6;
    static final int TAG_PRINTABLE_STRING = 19;
    static final int TAG_TELETEX_STRING = 20;
    static final int TAG_IA5_STRING = 22;
    static final int TAG_UTC_TIME = 23;
    static final int TAG_GENERALIZED_TIME = 24;

    //tag ids for the constructed types
    static final int TAG_SEQUENCE = 0x30;
    static final int TAG_SEQUENCE_ALT = 0x31;
    public static final int SEQUENCE_TAG = 48;

    //tag of the DER TVL structure
    private byte tag;

    //length of the DER TLV structure
    private int length;

    //value of the DER TVL structure
    private DerByteStream content;


    /**
     * Create a der value out of a controlling object
     * 
     * @param input
     *            controlling object to keep the DER bytes
     * @throws IOException
     *             if an invalid length tag is met
     */
    public DerValue(final DerByteStream input) throws IOException {
        this.tag = (byte) input.read();
        this.length = readLength(input);
        this.content = input.copy();
        this.content.discard(this.length);
        input.skip(this.length);

    }

    /**
     * Create a der value with the given tag and content bytes
     * 
     * @param tag
     *            the tag of the value
     * @param data
     *            the content bytes
     * @throws IOException
     *             if the content can not be wrapped
     */
    public DerValue(final byte tag, final byte[] data) throws IOException {

        this.tag = tag;
        this.content = new DerByteStream(data);
        this.length = data.length;
    }

    /**
     * Create a der value out of its encoded bytes
     * 
     * @param objBytes
     *            the DER encoded bytes
     * @throws IOException
     *             if an invalid length tag is met
     */
    public DerValue(final byte[] objBytes) throws IOException {

        this.content = new DerByteStream(objBytes);
        this.tag = (byte) this.content.read();
        this.length = readLength(this.content);
    }

    /**
     * Create a der value out of a part of a byte array
     * 
     * @param derBytes
     *            the array holding the DER bytes
     * @param pos
     *            start of the DER bytes
     * @param size
     *            number of the DER bytes
     * @throws IOException
     *             if an invalid length tag is met
     */
    public DerValue(final byte[] derBytes, final int pos, final int size) throws IOException {

        this.content = new DerByteStream(derBytes, pos, size);
        this.tag = (byte) this.content.read();
        this.length = readLength(this.content);
    }

    /**
     * Create a der value out of an input stream
     * 
     * @param input
     *            input stream to read the DER bytes from
     * @throws IOException
     *             if an invalid length tag is met
     */
    public DerValue(final InputStream input) throws IOException {

        this.tag = (byte) input.read();
        this.length = readLength(input);
        // read in bounded chunks, so a declared length is not allocated before its bytes arrive
        byte[] chunk = new byte[Math.min(this.length, 8192)];
        ByteArrayOutputStream derBytes = new ByteArrayOutputStream(chunk.length);
        int off = 0;
        while (off < this.length) {
            int n = input.read(chunk, 0, Math.min(this.length - off, chunk.length));
            if (n < 0) {
                throw new IOException("Unexpected end of DER data");
            }
            derBytes.write(chunk, 0, n);
            off += n;
        }
        this.content = new DerByteStream(derBytes.toByteArray());
    }

    /**
     * Checks if it is context specific tag
     * 
     * @return true if it is context specific
     */
    public boolean isContextSpecific() {
        return (DerValue.TAG_CLASS_CONTEXT == (this.tag & 0xC0));
    }

    /**
     * Indicate whether the current context specific tag has the specified tag number
     * 
     * @param tag
     *            tag number to be verified for
     * @return true if that tag is the one contained in this tag
     */
    public boolean hasTagNumber(final byte tag) {

        if (this.isContextSpecific()) {
            return (this.tag & 0x1F) == tag;
        } else {

            return false;
        }
    }

    /**
     * Check if that tag is constructed
     * 
     * @return true if it is constructed one
     */
    public boolean isConstructed() {
        return (DerValue.CONSTRUCTED_BIT == (this.tag & CONSTRUCTED_BIT));
    }

    /**
     * Write the tag, length and content to the stream
     * 
     * @param out
     *            the stream to write to
     * @throws IOException
     *             if writing fails
     */
    public void encode(final DerOutputStream out) throws IOException {
        out.write(this.tag);
        out.writeLength(this.length);
        InputStream contentStream = this.content.copy();

        byte[] data;
        if (this.length > 0) {
            data = new byte[this.length];
            contentStream.read(data);
            out.write(data);
        }

    }

    /**
     * Get the boolean (actuall byte tag) value
     * 
     * @return true if it is set to be true
     * @throws IOException
     *             if it is not aboolean DER tag
     */
    public boolean getBoolean() throws IOException {
        if (this.tag != DerValue.TAG_BOOLEAN || this.length != 1) {
            throw new IOException("Incorrect boolean tag or tag length");
        }
        return this.content.copy().read() != 0;
    }

    /**
     * Get the object Identifier we've encoded
     * 
     * @return the object identifier
     * @throws IOException
     *             if the value is not valid ObjectIdentifier
     */
    public ObjectIdentifier getOid() throws IOException {
        if (this.tag != DerValue.TAG_OID) {
            throw new IOException("Incorrect tag for ObjctIdentifier");
        }
        DerByteStream contentTmp = this.content.copy();
        return new ObjectIdentifier(contentTmp);
    }

    /**
     * Get the Octet String
     * 
     * @return the content bytes
     * @throws IOException
     *             if it is not an octet string
     */

    public byte[] getOctetString() throws IOException {
        if (this.tag != DerValue.TAG_OCTET_STRING) {
            throw new IOException("Incorrect tag for octet string");
        }

        InputStream contentStream = this.content.copy();
        byte[] result = new byte[this.length];
        contentStream.read(result);
        return result;
    }

    /**
     * Get the big integer (unsigned big integer) object we've encoded
     * 
     * @return the integer value
     * @throws IOException
     *             if it is not an integer
     */
    public UnsignedBigInteger getBigInteger() throws IOException {

        if (this.tag != DerValue.TAG_INTEGER) {

            throw new IOException("Incorrect tag for BigInteger");
        }

        byte[] data;
        InputStream inputData = this.content.copy();
        data = new byte[this.length];
        inputData.read(data);
        return new UnsignedBigInteger(data);
    }

    /**
     * Get the big integer (unsigned big integer) object we've encoded
     * 
     * @param check
     *            false to require the integer tag
     * @return the integer value
     * @throws IOException
     *             if reading fails
     */
    public UnsignedBigInteger getBigIntegerValue(final boolean check) throws IOException {
        if (!check) {
            return this.getBigInteger();
        }

        byte[] data;
        InputStream inputData = this.content.copy();
        data = new byte[this.length];
        inputData.read(data);
        return new UnsignedBigInteger(data);

    }

    /**
     * Get the bit string from the data
     *    
     * @return the bit string byte data
     * @throws IOException
     *             if it is not a bit string
     */
    public byte[] getBitString() throws IOException {
        if (this.tag != DerValue.TAG_BIT_STRING) {
            throw new IOException("Incorrect tag for bitstring");
        }

        return this.content.copy().readBitString();

    }

    /**
     * Get the bit string from the data
     * 
     * @param check
     *            false to require the bit string tag
     * @return the bit string as bytes
     * @throws IOException
     *             if critical exception occured
     */
    public byte[] getBitStringValue(final boolean check) throws IOException {
        if (!check) {
            return getBitString();
        } else {
            return this.content.copy().readBitString();

        }
    }

    /**
     * Attempt to read the string from the data stream
     * 
     * @return the string if possible
     * @throws IOException
     *             if encountered errors during the process
     */
    public String getString() throws IOException {
        if (this.tag == DerValue.TAG_PRINTABLE_STRING) {
            return this.getPrintableString();
        } else if (this.tag == DerValue.TAG_TELETEX_STRING) {
            return this.getTeletexString();
        } else if (this.tag == DerValue.TAG_IA5_STRING) {
            return this.getAsciiString();
        } else {
            return null;
        }

    }

    /**
     * Attempt to read the printable string from the data stream
     * 
     * @return the string if possible
     * @throws IOException
     *             if encountered errors during the process
     */
    public String getPrintableString() throws IOException {
        if (this.tag != DerValue.TAG_PRINTABLE_STRING) {
            throw new IOException("Incorrect tag specified for printable string");
        } else {
            return this.readStringBytes();
        }
    }

    private String readStringBytes() throws IOException {
        StringBuffer buffer = new StringBuffer(this.length);
        ByteArrayInputStream temp = this.content.copy();
        for (int i = 0; i < this.length; i++) {
            buffer.append((char) temp.read());
        }

        return buffer.toString();
    }

    /**
     * Attempt to read the teletex string from the data stream
     * 
     * @return the string if possible
     * @throws IOException
     *             if encountered errors during the process
     */
    public String getTeletexString() throws IOException {
        if (this.tag != DerValue.TAG_TELETEX_STRING) {
            throw new IOException("Incorrect tag specified for teletype string");
        } else {
            return this.readStringBytes();
        }
    }

    /**
     * Attempt to read the ASCII (IA5) string from the data stream
     * 
     * @return the string if possible
     * @throws IOException
     *             if encountered errors during the process
     */
    public String getAsciiString() throws IOException {
        if (this.tag != DerValue.TAG_IA5_STRING) {
            throw new IOException("Incorrect tag specified for ASCII string");
        } else {
            return this.readStringBytes();
        }

    }

    /**
     * Indicate whether that DerValue represents the same data package
     * 
     * @param object
     *            to compare to
     * @return true if those wrap the same der value
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object object) {
        if (object instanceof DerValue) {
            DerValue other = (DerValue) object;
            return (this.content.equals(other.content) && this.tag == other.tag);
        } else {
            return false;
        }
    }

    /**
     * String representation of the der value
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        try {
            if (this.tag == DerValue.TAG_PRINTABLE_STRING) {
                return this.readStringBytes();
            } else if (this.tag == DerValue.TAG_NULL) {
                return "DER null";
            } else if (this.tag == DerValue.TAG_OID) {
                return "OID." + this.getOid().toString();
            } else {
                return "DER value <" + this.tag + "> <" + this.length + ">";
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Exception caught while reading");
        }

    }

    /**
     * Get the DER bytes for that object
     * 
     * @return the tag, length and content bytes
     * @throws IOException
     *             if writing fails
     */
    public byte[] toByteArray() throws IOException {
        DerOutputStream strm = new DerOutputStream();
        strm.write(this.tag);
        strm.writeLength(this.length);
        InputStream contentStream = this.content.copy();
        byte[] data;
        if (this.length > 0) {
            data = new byte[this.length];
            contentStream.read(data);
            strm.write(data);
        }

        return strm.toByteArray();
    }

    /**
     * Convert value to sequence of DER objects. If it is possible to be cast
     * 
     * @return the DER input stream
     * @throws IOException
     *             if the data is not of the appropriate type
     */
    public DerReader toDerInputStream() throws IOException {
        if (this.tag == DerValue.TAG_SEQUENCE || this.tag == DerValue.TAG_SEQUENCE_ALT) {
            return new DerReader(this.content);
        } else {
            throw new IOException("Exception while converting tu DerInputStream from DerValue");
        }

    }

    /**
     * Get the length of that DER object
     */
    public int getLength() {
        return this.length;
    }

    /**
     * Make a tag by composing the tag class, constructed characteristics, and
     * tag number
     * 
     * @param tagClass
     *            the tag class bits
     * @param constructed
     *            the flag
     * @param tagNum
     *            the tag number
     * @return the composed tag
     */
    public static byte makeTag(final byte tagClass, final boolean constructed, final byte tagNum) {
        byte tagInt = (byte) (tagClass | tagNum);
        if (constructed) {
            tagInt |= DerValue.CONSTRUCTED_BIT;
        }
        return tagInt;
    }

    /**
     * Read the length from the DER input stream
     * 
     * @param istr
     *            input stream to read from
     * @return the length of the DER object that follows
     * @throws IOException
     *             if input stream is not that encoded properly
     */
    private int readLength(final InputStream istr) throws IOException {
        int val = istr.read();
        if (val < 0) {
            throw new IOException("Unexpected end of DER data");
        }
        int finalVal;
        if ((val & 0x80) == 0) {
            finalVal = val;
        } else {
            int numOctets = val & 0x7F;
            if (numOctets > 4) {
                throw new IOException("Too big length for the int to hold");
            }
            finalVal = 0;
            for (int i = 0; i < numOctets; i++) {
                int next = istr.read();
                if (next < 0) {
                    throw new IOException("Unexpected end of DER data");
                }
                finalVal = (finalVal << 8) | next;
            }
        }
        if (finalVal < 0) {
            throw new IOException("Invalid DER length");
        }
        if (istr instanceof ByteArrayInputStream && finalVal > istr.available()) {
            throw new IOException("DER length exceeds available data");
        }
        return finalVal;
    }

}
