/*
 * Reads DER elements in order from a byte array through a DerByteStream cursor, checking each tag
 * byte before decoding the length and contents. Every read consumes what it examines, including a
 * tag byte that fails its check, so calls must follow the order of the encoding. Sequences and
 * sets get a sub reader over exactly their contents, from which DerValue elements are collected
 * while this reader skips past the whole construct.
 */
package com.zalmerix.asn1.der;

import java.io.IOException;
import java.util.Vector;

class DerReader {
    private DerByteStream input = null;

    public DerReader(byte[] bufptr) {
		input = new DerByteStream(bufptr);
		input.mark(bufptr.length);
    }

    /**
     * The stream starts at offset and ends at most length bytes later; the mark sits at offset, so
     * reset returns there.
     */
    public DerReader(byte[] bufptr,int offset,int length) {
		input = new DerByteStream(bufptr,offset,length);
		input.mark(bufptr.length);
    }

    DerReader(DerByteStream sb) {
		input = sb;
		input.mark(Integer.MAX_VALUE);
    }

    public void mark(int readlimit) {
	       input.mark(readlimit);
    }

    public void reset() {
		input.reset();
    }

    public int available() {
		return input.available();
    }

    /**
     * Short form: a byte below 0x80 is the length itself. Long form: the low seven bits count the
     * length bytes that follow, most significant first, so 82 01 00 gives 256. End of stream reads
     * as -1, whose 0x80 bit is set, so that case is rejected as too big.
     */
    private int readLengthFrom(DerByteStream is) throws IOException {
		int temp = is.read();
		
		if((temp&0x80)==0)
			return temp; //not the long form the short form simple
		else {
			int numbytes = temp&0x7F;
			temp = 0;
			
			if(numbytes>4)
				throw new IOException("Too big length for the int to hold");
			
			for(int i=0;i<numbytes;i++) {
				int b = is.read();
				if(b<0)
					throw new IOException("Unexpected end of length");
				temp <<= 8;
				temp |= b;
			}
			
			if(temp<0 || temp>is.available())
				throw new IOException("Invalid length");
			
			return temp;
		}
    }

    public int readLength() throws IOException {
		return readLengthFrom(input);
    }

    /**
     * The copy shares buffer and position, and discard cuts its end len bytes ahead, so the sub
     * reader sees only those bytes; with advance set the parent skips them too.
     */
    public DerReader getSubReader(int len,boolean advance) throws IOException {
		DerByteStream tempstream = input.copy();
		tempstream.discard(len);

		if (advance)
			input.skip(len);
		
		return new DerReader(tempstream);
    }
	
    public UnsignedBigInteger readInteger() throws IOException {
      if(input.read() == 2) { //check presence of the integer tag
	int lenValue = readLength();
	return input.readUnsignedInteger(lenValue);
      }
		else
			throw new IOException("Not an integer value");
    }

	public byte[] readBitString() throws IOException {
		int lengthValue;
			
		if(input.read() == 0x03) {			
			lengthValue = readLength();
			// now read the value
			
			if(lengthValue<1)
				throw new IOException("Invalid bit string length");
			
			// A nonzero unused-bits byte yields null, with the bits left unread.
			if(input.read()!=0)//bit string unused first byte is zero..
				return null;
			
			byte buffer[] = new byte[lengthValue-1];
			if(lengthValue-1 != input.read(buffer,0,buffer.length))
				throw new IOException("Not completely read");
			
			return buffer;
			
		}
		else 
			throw new IOException("Not a bit string value");
		
    }


    public byte[] readOctetString() throws IOException {
		int lengthValue;
			
		if(input.read() == 0x04) { //we know that it is a octetstring				
			{
				lengthValue = readLength(); //successive advances
			}

			{
				byte buffer[] = new byte[lengthValue];
					
				if(lengthValue != input.read(buffer,0,buffer.length))
					throw new IOException("Not completely read");
	
				return buffer;
			}
		}
		
		throw new IOException("Not an octet string value");
	}


	public void readFully(byte buffer[]) throws IOException {
		if(input.read(buffer)!=buffer.length)
			throw new IOException("Not enough length for the byte array");
	}


	public void readNull() throws IOException {
		// Only the exact bytes 05 00 pass; if the first differs, the second stays unread.
		if(input.read() == 0x05 && input.read() == 0x0){
			return;
		}

		throw new IOException("Not a null value");
	}

	public ObjectIdentifier readValue() throws IOException {
		return new ObjectIdentifier(this);
	}


	public DerValue[] readSequence(int tag) throws IOException {
		int length;
		
		if(input.read()!=48)
			throw new IOException("Not a sequence tag at the begining");
		
		length = readLengthFrom(input);
		
		// An empty sequence returns here because readElements reads one element before it checks
		// for the end.
		if(length ==0)
			return new DerValue[0];

		DerReader reader = getSubReader(length,true);
		return readElements(reader);
	}

	public DerValue[] readSet(int tag) throws IOException {
		int length;

		if(input.read()!=49)
			throw new IOException("Not a set tag at the begining");
		
		length = readLengthFrom(input);
		
		if(length == 0)
			return new DerValue[0];

		DerReader reader = getSubReader(length,true);
		return readElements(reader);
	}

	public DerValue[] readSequence(int key,boolean implicit) throws IOException {
		DerReader subReader;
		int length;
			
		// now check for whether this is implicit or explicit to get down inside to the elements
		// the keys are useless here
		if(!implicit)
			return readSet(key);
		else {
			// With implicit set the tag byte is not checked; otherwise readSet requires tag 49.
			input.read(); //skip the tag
			length = readLengthFrom(input); //get the length
			
			if(length==0)
				return new DerValue[0];
			
			subReader = getSubReader(length,true);
			return readElements(subReader);
		}
    }
	
	public DerValue readElement() throws IOException {
		return new DerValue(input);
	}

	private DerValue[] readElements(DerReader reader) throws IOException  {
		DerValue nextValue;
		Vector values = new Vector();
		// Each DerValue consumes its element from the sub reader's stream; the loop ends when no
		// bytes remain.
		do {
			nextValue = new DerValue(reader.input);
			values.addElement(nextValue);
		}while(reader.available()>0); //stop once the sub reader is exhausted
		
		DerValue[] finalValues = new DerValue[values.size()];
		
		for(int i=0;i<values.size();i++)
			finalValues[i]=((DerValue) values.elementAt(i));
		
		return finalValues;
	}
}
