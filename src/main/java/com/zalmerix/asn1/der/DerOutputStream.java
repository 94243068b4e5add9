package com.zalmerix.asn1.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes DER encoded values into a byte array.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
 
    }

    public DerOutputStream(int size) {
        super(size);
 
    }

/**
 * Writes the tag, the length and the bytes in buffer to the encoding stream
 *
 * @param tag      the tag byte
 * @param buffer   the contents
 * @throws IOException if the write to the stream fails
 */
 public void writeTagged(byte tag, byte[] buffer) throws IOException {
        // Writes the tag, then the length, then the contents, in that order.
        write((int)tag);
        writeDefiniteLength(buffer.length);
        write(buffer);
    }
	

	public void writeTaggedStream(byte tag, DerOutputStream dos) throws IOException {
		write((int)tag);
		// Writes the valid count of the other stream, not the size of its buffer.
		writeDefiniteLength(dos.count);
		write(dos.buf,0,dos.count);
	}
/**
 * Unconditionally writes a boolean in its DER format
 * @param bool the value
 * @throws IOException if the write to the stream fails
 */
    public void writeBoolean(boolean bool) throws IOException {
        //TRUE is written as 0xff and FALSE as zero

        write(1);
        writeDefiniteLength(1); //just write the one byte .. TRUE or FALSE
 
        if(bool) //TRUE
            write(0xff);
        else //FALSE 
            write(0x00);
    }

    public void writeInteger(UnsignedBigInteger value) throws IOException{
	byte buffer[]=value.getBytes();
  	write(2);

	// A leading 1 bit would read as negative, so a zero byte is added in front; for example, 0x80
	// is written as 02 02 00 80. An empty value array makes this line fail.
	if((buffer[0]&0x80)!=0){
		writeDefiniteLength(buffer.length+1);
		write(0);
		write(buffer);
	}
      else {
		writeDefiniteLength(buffer.length);
		write(buffer);
      }
    }

    public void writeBitString(byte[] buffer) throws IOException{
	write(3);
	// The length counts the unused-bits byte, which is always zero here.
	writeDefiniteLength(buffer.length+1);
	write(0);
	write(buffer);
    }

    public void writeOctetString(byte[] buffer) throws IOException{
		write(4);
		writeDefiniteLength(buffer.length);
		write(buffer);
    }

    public void writeNull() throws IOException{
    	write(5);
    	writeDefiniteLength(0);
    }

    public void writeElement(DerValue dv) throws IOException {
	        dv.encode(this);
    }

    public void writeValue(ObjectIdentifier oid) throws IOException {
		oid.encode(this);
    }

/**
 * Computes the length of the encoded elements
 * @param dv DerValue[]
 * @throws IOException if the encoding fails
 */
    private int encodedLength(DerValue[] dv) throws IOException{
		// Every element is encoded once into a scratch stream to learn the total length, and again
		// by the caller, so encoding must give the same bytes each time.
		DerOutputStream dos = new DerOutputStream();

		for(int i=0;i<dv.length;i++)
			dv[i].encode(dos);

		return dos.count;
    }

    public void writeSequence(DerValue[] dv) throws IOException {
        write(48); //write the tag
        writeDefiniteLength(encodedLength(dv)); //write the length

        //now write out each of the elements in the dervalue
        for(int i=0;i<dv.length;i++)
            dv[i].encode(this);
    }

    public void writeSet(DerValue[] dv) throws IOException {
        write(49); //write the tag
        writeDefiniteLength(encodedLength(dv)); //write the length

        for(int i=0;i<dv.length;i++)
            dv[i].encode(this);
    }

    public void writeLength(int len) throws IOException {
        writeDefiniteLength(len);
    }

/**
 * Writes a tag byte made of the tag class and the tag number, with the
 * constructed bit set if requested
 *
 * @param tagclass the tag class bits
 * @param tag      whether the constructed bit is set
 * @param tagnum   the tag number
 */
 public void writeTag(byte tagclass,boolean tag,byte tagnum) throws IOException{
	 byte tagbyte;

	// tagclass must already hold the class bits in the top two positions, and tagnum must fit in
	// the low five bits.
	tagbyte = (byte) (tagclass|(tagnum));

	if(tag){
	      tagbyte |= 0x20;
	}

	write((int) tagbyte);
    }
    
/* define length writing, we write exactly only the value fields */
   private void writeDefiniteLength(int len) throws IOException {
     byte[] temp = new byte[4]; // the length of the word
	   int numbytes=0;
	   int templen=len;

	   if(len<0)
	     throw new IOException("Negative length not acceptable");

	   //collect the bytes of the length, least significant first

	   while(templen!=0) {
	     // For example, 300 (0x012C) is stored as 2C, 01 and written as 82 01 2C; a length of 0
	     // writes the single byte 00.
	     temp[numbytes++] = (byte) (templen&0xFF); //first byte of the integer
	     templen >>>= 8;
	   }
      
	   //lengths below 0x80 are written as a single byte,
	   //longer ones as a count byte followed by the bytes, most significant first
	   
	   if(numbytes==0 || (numbytes==1 && len<0x80)) {
	     write(temp[0]);
	   }
	   else {
	     write(0x80|numbytes);
	     for(int i=numbytes-1;i>=0;--i) {
	       write(temp[i]);
	     }
	   }
   }
}
