package com.zalmerix.encoding;

/**
 * Decodes text-formatted data into bytes.
 */
public interface TextDecoder {
	
	/**
	 * Callers check isReady before decode.
	 */
	public boolean isReady();	
	public byte[] decode(String s);	
}
