package com.zalmerix.asn1.der;

import java.math.BigInteger;

/**
 * An unsigned big integer held as its magnitude bytes.
 */

public final class UnsignedBigInteger {
	private byte[] value = null;

	public UnsignedBigInteger(byte[] input) {
		super();
		// The array is copied, so later changes by the caller do not alter this value.
		this.value = input.clone();// must copy so the value in the
											// in the internal array won't
											// change due to the change to the
											// orignial array.
	}

	/**
	 * Drops the leading zero sign byte, if any.
	 */
	public UnsignedBigInteger(BigInteger input) {
		super();
		byte[] tmp = input.toByteArray();
		// BigInteger adds a zero sign byte when the top bit is set; it is dropped so only the
		// magnitude is kept. The value must not be negative.
		if (tmp[0] == 0) {
			this.value = new byte[tmp.length - 1];
			for (int i = 0; i < tmp.length - 1; i++) {
				this.value[i] = tmp[i + 1];
			}
		} else {
			this.value = tmp;
		}
	}

	public BigInteger toBigInteger() {
		return new BigInteger(1, value);
	}

	public byte[] getBytes() {
		return this.value.clone(); //copy to avoid data leakage
	}

	public String toString() {
		return toBigInteger().toString(16);
	}


	 public boolean equals(Object inbj)
	{
	  if (inbj instanceof UnsignedBigInteger)
		 {
		 byte [] lhs = ((UnsignedBigInteger)inbj).getBytes();

		 if(value.length==lhs.length)
			{
			for(int i=0;i<lhs.length;i++)
			   {
			   if(value[i]!=lhs[i])
				  return false;
			   }

		return true;
		}
	 else
		return false;
	}
		return false;
   }
	public static void main(String args[])
	{
	  UnsignedBigInteger uword = new UnsignedBigInteger(new BigInteger("12345678"));

	  System.out.println("the value of BigInt is.." + uword.toString());
	}
}
