package com.zalmerix.asn1.der;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/*
 * This class provides a wrapper to the basic ByteArrayInputStream to provide
 * some additional functionality specifically for the DER decoding routines.
 * This will be used internally and will be essentially invisible to the outer
 * world.
 */
class DerByteStream extends ByteArrayInputStream implements Cloneable {
  public DerByteStream(byte[] data) {
    super(data);
  }

  public DerByteStream(byte[] data,int off,int len) {
    super(data,off,len);
  }

  /**
   * The clone shares the backing array, but it has its own position and count, and its mark is set
   * at the current position.
   */
  DerByteStream copy(){
    try {
      DerByteStream copy = (DerByteStream) this.clone();
      copy.mark(buf.length);
      return copy;
    }
    catch(CloneNotSupportedException cnse){
      //this should not really happen
      //but if it does, rethrow as an illegal arg exception
      throw new IllegalArgumentException(cnse.toString());
    }
  }

  int peek() throws IOException {
    // Fails when pos has reached count, which is the end of the readable window.
    if(pos > (count-1))
      throw new IOException("No currently indexed value");

    // The byte is sign-extended, so values from 0x80 up come back negative.
    return (int) (buf[pos]);
  }

	/**
	 * Compares only the unread bytes of the two streams, so bytes before pos and after count are
	 * ignored.
	 */
	public boolean equals(Object obj){
		DerByteStream other = null;

		if(obj instanceof DerByteStream){
			other = (DerByteStream) obj;

			if(this.available()!=(other.available()))
				return false;
			else{
				for(int i=0;i<this.available();i++){
					if(this.buf[this.pos+i]!=other.buf[other.pos+i])
						return false;
				}

				return true;
			}
		}
		else
			return false;
	}

  /**
   * Shrinks the readable window to the next len bytes without moving pos; for example, with pos 2
   * and len 3, count becomes 5.
   */
  void discard(int len) throws IOException {
    if (available() >= len)
      count = pos + len;
    else
      throw new IOException("Not enough bytes to discard");
  }

  UnsignedBigInteger readUnsignedInteger(int length){
    byte outputbuffer[];

    if(length <= 0 || length > this.available())
      throw new IllegalArgumentException("Invalid length specified");

    byte buffer[] = new byte[length];

    for(int i=0;i<length;i++)
      buffer[i]=this.buf[this.pos++];

    // A single leading zero byte is DER sign padding and is removed; a one-byte zero value becomes
    // an empty array.
    if(buffer[0]==0){
      outputbuffer = new byte[buffer.length-1];

      for(int i=0;i<outputbuffer.length;i++)
        outputbuffer[i]=buffer[i+1];

      return new UnsignedBigInteger(outputbuffer);
    }
    else {
      return new UnsignedBigInteger(buffer);
    }
  }

	/**
	 * Returns the rest of the window after the unused-bits byte, or null if that byte is not zero
	 * or nothing is left.
	 */
	byte[] readBitString(){
		int byteCount;
		byte returnBuffer[];

		// a bit string is read only when its unused-bits byte is zero
		if(this.pos<this.count && this.buf[this.pos]==0) {
			this.pos++;
			byteCount = (this.count-this.pos);
			returnBuffer = new byte[byteCount];

			for(int i=0;i<byteCount;i++)
				returnBuffer[i]=this.buf[this.pos+i];

			return returnBuffer;
		}

		return null;
	}

	public static void main(String args[]){
		byte oldbuffer[] = {12,13,14,15};

		DerByteStream dbs = new DerByteStream(oldbuffer);

		System.out.println("the new output buffer created is.."+dbs);

	}
}
