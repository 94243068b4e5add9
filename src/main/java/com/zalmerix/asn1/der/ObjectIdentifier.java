package com.zalmerix.asn1.der;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Object identifier fot the DER encoding
 */
final class ObjectIdentifier implements Serializable {

    static final long serialVersionUID = 8697030238860181294L;

    /**
     * The data as a sequence of integers
     */
    private int[] components;

    /**
     * counts the bytes read by the base 128 reader
     */
    private int bytesRead = 0;

    /**
     * Constructs an oid out of a String representation
     * 
     * @param objectOid
     *            the oid as the sequence od the integers separated with point
     * @throws IllegalArgumentException
     *             if the string format is invalid
     */
    public ObjectIdentifier(final String objectOid) {

        StringTokenizer tokenizer = new StringTokenizer(objectOid.trim(), ".");
        this.components = new int[tokenizer.countTokens()];
        int i = 0;
        try {
            while (tokenizer.hasMoreTokens()) {
                this.components[i++] = Integer.parseInt(tokenizer.nextToken());
            }

        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid string format for the Object Identifier");
        }
    }

    /**
     * Constructor which attemopts to build the object out of the integer
     * components
     * 
     * @param integerForm
     *            the oid as the integer components
     */
    public ObjectIdentifier(final int[] integerForm) {

        this.components = integerForm.clone();
    }

    /**
     * represent the oid as the string which representing each int component
     * separated with dots
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {

        StringBuffer temp = new StringBuffer();
        final int length = this.components.length;
        
        for (int i = 0, s = length; i < s; i++) {
            temp.append(String.valueOf(this.components[i]));
            if (i < (length - 1))
                temp.append(".");
        }
        return temp.toString();
    }

    /**
     * a standard implementation for hash code
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {

        return this.toString().hashCode();
    }

    /**
     * Checks if one OID is equal to the other one
     * 
     * @param other
     *            object to be compared
     * @return true if they are the same object
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object other) {

        if (other instanceof ObjectIdentifier) {
            ObjectIdentifier temp = (ObjectIdentifier) other;
            if (this.components.length != temp.components.length) {
                return false;
            }
            for (int i = 0; i < this.components.length; i++) {
                if (this.components[i] != temp.components[i]) {
                    return false;
                }
            }
            return true;
        }

        return false;

    }

    /**
     * Indicates whether the OID is great er than the other one
     * 
     * @param other
     *            the OID to compare to
     * @return true if this OID is considered greater
     */
    public boolean isGreaterThan(final ObjectIdentifier other) {

        if (this.components.length > other.components.length) {
            return true;
        }
        else if (this.components.length < other.components.length) {
            return false;
        }
        else {
            for (int i = 0; i < this.components.length; i++) {
                if (other.components[i] < this.components[i]) {
                    return true;
                }
                else if (other.components[i] > this.components[i]) {
                    return false;
                }
            }
        }
        return false;

    }

    /**
     * Constructs an OID from the DER stream
     * 
     * @param inputStream
     *            the reader stream for the DER objects
     * @throws IOException
     *             if the tag is not OID tag
     */
    public ObjectIdentifier(final DerReader inputStream) throws IOException {
        byte[] tempBuf = new byte[1];
        inputStream.readFully(tempBuf);
        if (tempBuf[0] != DerValue.TAG_OID) {
            throw new IOException("Invalid tag for Object Identifier");

        }
        else {
            this.decodeComponents(inputStream, inputStream.readLength());

        }
    }

    /**
     * Decodes the object component from the DER stream
     * 
     * @param inputStream
     *            the stream to read from
     * @param bytesToRead
     *            number of content bytes
     * @throws IOException
     *             if reading fails
     */
    private void decodeComponents(final DerReader inputStream, final int bytesToRead) throws IOException {

        //allocate the content of the byte data
        byte[] tempBuff = new byte[bytesToRead];

        //read the whole content into an byte array
        inputStream.readFully(tempBuff);

        //read all OID indivisual octets values
        byte octetVal = 0;
        int intVal = 0;
        int[] integerComp = new int[bytesToRead];
        int j = 0;
        int i = 0;
        while (i < bytesToRead) {
            do {
            	//compose the OID octet values and add them to the one word
                octetVal = tempBuff[i++];
                intVal = (intVal << 7) | (octetVal & (byte) 0x7F);
            } while ((octetVal & (byte) 0x80) != 0);

            //re initialize to length zero after reading one of the values
            integerComp[j++] = intVal;
            intVal = 0;
        }
        int[] reduced = new int[j];
        System.arraycopy(integerComp, 0, reduced, 0, reduced.length);

        //construct the object
        this.expandComponents(reduced);
    }

    /**
     * OID constructor from the DER byte stream
     * 
     * @param der
     *            the der stream
     * @throws IOException
     *             if that is not the OID D
     */
    ObjectIdentifier(final DerByteStream der) throws IOException {
        this.decodeComponents(new DerReader(der), der.available());
    }

    /**
     * Expand the attribute type subcomponents
     * 
     * @param base
     *            the base as int sequence from which those are obtained
     */
    private void expandComponents(final int[] base) {

        // the first encoded value holds the first two components
        this.components = new int[base.length + 1];

        this.components[0] = base[0] / 40;
        this.components[1] = base[0] % 40;
        System.arraycopy(base, 1, this.components, 2, this.components.length - 2);
    }

    /**
     * Encode the object to output outputstream
     * 
     * @param outputStream
     *            the stream on which it should be written
     * @throws IOException
     *             if cant encode
     */
    void encode(final DerOutputStream outputStream) throws IOException {
        //encode the tag. Here this is predefined TAG_OID tag - 6
        outputStream.write(DerValue.TAG_OID);

        //encode the contentent.
        DerOutputStream tempOut = new DerOutputStream();

        //write the first two OID elements.
        this.writeBase128(tempOut, this.components[0] * 40 + this.components[1]);

        //write all remaining OID elements as BASE 128
        for (int i = 2; i < this.components.length; i++) {
            this.writeBase128(tempOut, this.components[i]);
        }

        outputStream.writeLength(tempOut.toByteArray().length);

        //write data to stream
        this.writeBase128(outputStream, this.components[0] * 40 + this.components[1]);
        for (int i = 2; i < this.components.length; i++) {
            this.writeBase128(outputStream, this.components[i]);
        }
    }

    /**
     * read base 128 encoded sub elements
     * 
     * @param inputStream
     *            to read from
     * @return int value of the input
     * @throws IOException
     *             if the value needs more than 4 bytes
     */
    private int readBase128(final InputStream inputStream) throws IOException {
        int val = 0;
        int d = 0;
        int count = 0;
        do {
            d = inputStream.read();

            count++;
            this.bytesRead++;
            //maxmum integer length is 4
            if (count > 4) {
                throw new IOException("Too big length for the int to hold");
            }
            val <<= 7;
            val |= (d & 0x7F);
        } while ((d & 0x80) != 0);
        return val;
    }

    /**
     * write base 128 encoded sub element to an outputstream
     * 
     * @param outputStream
     *            the stream to write to
     * @param value
     *            the value to encode
     * @throws IOException
     *             if writing fails
     */
    private void writeBase128(final DerOutputStream outputStream, int value) throws IOException {

        byte[] temp = new byte[4];
        int pos = 0;
        do {
            temp[pos++] = (byte) (value & 0x7F);
            value >>>= 7;

        } while (value != 0);

        for (int i = pos - 1; i >= 0; i--) {
        	//set the leading one bit except the last byte in the octet
            if (i != 0) {
                temp[i] |= 0x80;
            }
            outputStream.write(temp[i]);
        }
    }

    /**
     * Read the length of that DER OID
     * 
     * @param inputStream
     *            the stream to read from
     * @return the length
     * @throws IOException
     *             if the length does not fit an int
     */
    private int readLength(final DerByteStream inputStream) throws IOException {
        int val = inputStream.read();
        if ((val & 0x80) == 0) {
            return val;
        }
        else {
            int numOctets = val & 0x7F;
            if (numOctets > 4) {
                throw new IOException("Too big length for the int to hold");
            }
            int finalVal = 0;
            for (int i = 0; i < numOctets; i++) {
                int next = inputStream.read();
                if (next < 0) {
                    throw new IOException("Unexpected end of DER data");
                }
                finalVal <<= 8;
                finalVal |= next;
            }
            if (finalVal < 0) {
                throw new IOException("Invalid DER length");
            }

            return finalVal;
        }
    }
}
