/*
 * Base SSL exception carrying an integer reason code and an optional cause; when the cause is set,
 * it takes over toString, both message getters and every printStackTrace form. convert turns an
 * IOException into the most specific subclass. Instances of b are routed by the value of a() to
 * certificate subclasses, and all others go through parseErrorCode, which reads an alert name
 * right after the first colon in the message. When no code can be read, the original IOException
 * is rethrown rather than wrapped, so callers must expect either type.
 */
package com.pelvaro.sdk.security.exceptions;

import com.zalmerix.certificate.b;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Base class for SSL Exceptions
 */
public class SslException extends IOException
{
  // Specific error codes
  public static final int UNKNOWN_ERROR                = 0x00;
  public static final int KEYSTORE_ERROR               = 0x01;
  public static final int NETWORK_ERROR                = 0x02;
  public static final int SSL_ERROR                    = 0x03;
  public static final int LOCAL_CERTIFICATE_ERROR      = 0x04;
  public static final int REMOTE_CERTIFICATE_ERROR     = 0x05;
  public static final int CERTIFICATE_DATE_ERROR       = 0x06;
  public static final int CERTIFICATE_ENCODING_ERROR   = 0x07;
  public static final int PROTOCOL_ERROR               = 0x08;
  public static final int HANDSHAKE_ERROR              = 0x09;
  public static final int KEY_ERROR                    = 0x0A;
  public static final int UNVERIFIED_PEER              = 0x0B;
  public static final int COMMON_NAME_UNVERIFIED       = 0x0C;
  public static final int BAD_SOCKET_SUPPLIED          = 0x0D;
  public static final int UNABLE_TO_CREATE_RNG         = 0x0E;
  public static final int CLOSE_NOTIFY                 = 0x0F;
  public static final int CORRUPT_PACKET               = 0x10;

  /**
   * Kept apart from Throwable's own cause; the overrides below consult only this field.
   */
  private Throwable cause = null;
  /**
   * private member for holding reason for the SSLException.
   */
  private int error = 0;
  
  /**
   * An explicit code with a null cause makes every override fall back to plain IOException
   * behaviour.
   */
  public SslException(int error,Throwable cause)
  {
    this.error = error;
    this.cause = cause;
  }
  
  /**
   * Available only to subclasses and this package, and leaves the cause null.
   */
  protected SslException(int error) {
  	this.error = error;
  }
  /**
   * Derives the code from the message of e. If parseErrorCode cannot, e itself propagates and no
   * SslException is built.
   */
  public SslException(IOException e) throws IOException
  {
    this.error = parseErrorCode(e);
    this.cause = e;
  }

  public static SslException convert(IOException e) throws IOException
  {
	  // Zalmerix certificate validation failures are mapped by their error code
	  if (e instanceof b) {
		  b cve = (b)e;
		  int errorCode = cve.a();
		  // Value 2 gives the expiry exception with name and dates from e(), f() and g(), 16 the
		  // not-trusted one from d(), and 32 the common name one from b() and c(). Any other value
		  // gives the invalid certificate exception carrying that value.
		  switch(errorCode) {
		  case 2:
			  return new SslCertificateExpiredException(cve.e(), cve.f(), cve.g());
		  case 16:
			  return new SslCertificateNotTrustedException(cve.d());
		  case 32:
			  return new SslCommonNameException(cve.b(), cve.c());
		  default:
			  return new SslInvalidCertificateException(errorCode);
		  }
		 
	  }
	  // Every other IOException takes the parsing constructor, so an unrecognised message rethrows
	  // e from here.
	  return new SslException(e);
  }
	/**
	 * @return int the reason code for the SSL Exception  
	 */
	public int getError()
	{
	  return error;
	}
  
  /**
   * Reads the text just after the first colon. For example, "alert:BAD_RECORD_MAC" gives index 6
   * and CORRUPT_PACKET, while a space after the colon would match no name and rethrow.
   */
  private static int parseErrorCode(IOException e) throws IOException
  {
    String source = e.getMessage();

    // A message-less exception cannot be classified, so the original is rethrown unchanged.
    if (source == null) {
      throw e;
    }

    int index = source.indexOf(":") + 1;

    // indexOf returns -1 when there is no colon, so index becomes 0 and the message is rejected.
    if (index <= 0) {
      throw e;
    }

    // Matching is by prefix, so text after the name is ignored: ":HANDSHAKE_FAILURE (peer)" still
    // maps to HANDSHAKE_ERROR.
    if (source.startsWith("CLOSE_NOTIFY", index)) {
      return SslException.CLOSE_NOTIFY;
    }
    else if (source.startsWith("UNEXPECTED_MESSAGE", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("BAD_RECORD_MAC", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("DECRYPTION_FAILED", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("RECORD_OVERFLOW", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("DECOMPRESSION_FAILURE", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("HANDSHAKE_FAILURE", index)) {
      return SslException.HANDSHAKE_ERROR;
    }
    else if (source.startsWith("BAD_CERTIFICATE", index)) {
      // Bad, missing and revoked certificates, unknown CAs and access denial all collapse into
      // UNVERIFIED_PEER, so the exact alert survives only in the cause's message.
      return SslException.UNVERIFIED_PEER;
    }
    else if (source.startsWith("NO_CERTIFICATE", index)) {
      return SslException.UNVERIFIED_PEER;
    }
    else if (source.startsWith("UNSUPPORTED_CERTIFICATE", index)) {
      return SslException.CERTIFICATE_ENCODING_ERROR;
    }
    else if (source.startsWith("CERTIFICATE_REVOKED", index)) {
      return SslException.UNVERIFIED_PEER;
    }
    else if (source.startsWith("CERTIFICATE_EXPIRED", index)) {
      return SslException.CERTIFICATE_DATE_ERROR;
    }
    else if (source.startsWith("ILLEGAL_PARAMETER", index)) {
      return SslException.HANDSHAKE_ERROR;
    }
    else if (source.startsWith("UNKNOWN_CA", index)) {
      return SslException.UNVERIFIED_PEER;
    }
    else if (source.startsWith("ACCESS_DENIED", index)) {
      return SslException.UNVERIFIED_PEER;
    }
    else if (source.startsWith("DECODE_ERROR", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("DECRYPT_ERROR", index)) {
      return SslException.CORRUPT_PACKET;
    }
    else if (source.startsWith("EXPORT_RESTRICTION", index)) {
      return SslException.SSL_ERROR;
    }
    else if (source.startsWith("PROTOCOL_VERSION", index)) {
      return SslException.SSL_ERROR;
    }
    else if (source.startsWith("INSUFFICIENT_SECURITY", index)) {
      return SslException.HANDSHAKE_ERROR;
    }
    else if (source.startsWith("INTERNAL_ERROR", index)) {
      return SslException.UNKNOWN_ERROR;
    }
    else if (source.startsWith("USER_CANCELLED", index)) {
      return SslException.UNKNOWN_ERROR;
    }
    else if (source.startsWith("NO_RENEGOTIATION", index)) {
      return SslException.PROTOCOL_ERROR;
    }
    else if (source.startsWith("UNKNOWN", index)) {
      return SslException.UNKNOWN_ERROR;
    }
    else {
      // Unrecognised alert names also rethrow the original exception.
      throw e;
    }
  }
  
  
  /**
   * public method for returning a String representation of the root cause 
   * for the exception.
   * @return    String.
   */
  public String toString()
  {
  	// Delegates wholly to the cause, so a wrapped exception prints exactly like the original,
  	// without this class's name or code.
  	if(this.cause != null){
  		return cause.toString();
  	}else{
  		return super.toString();
  	}
  }
  
  /**
   * public method for returning a localized String representation of the 
   * exception.
   * @return    String.
   */
  public String getLocalizedMessage(){
  	if(this.cause != null){
  		return this.cause.getLocalizedMessage();
  	}else{
  		return super.getLocalizedMessage();
  	}
  }
  
  /**
   * public method for returning a String representation of the exception.
   * @return    String.
   */
  public String getMessage(){
  	// On the parsing path this returns the same text that parseErrorCode classified.
  	if(this.cause != null){
  		return this.cause.getMessage();
  	}else{
  		return super.getMessage();
  	}
  }
  
  /**
   * public method for printing a stack trace of the exception's root cause.
   */
	public void printStackTrace(){
		// Only the cause's trace is printed, so the frames where this exception was created are
		// not shown.
		if(this.cause != null){
			this.cause.printStackTrace();
		}else{
			super.printStackTrace();
		}
	}
	
	/**
	 * public method for printing a stack trace of the exception's root cause
	 * to the given stream.
	 * @param printer PrintStream.
	 */
	public void printStackTrace(PrintStream printer){
		if(this.cause != null){
			this.cause.printStackTrace(printer);
		}else{
			super.printStackTrace(printer);
		}
	}

	/**
	 * public method for printing a stack trace of the exception's root cause
	 * to the given writer.
	 * @param printer PrintWriter.
	 */
	public void printStackTrace(PrintWriter printer){
		if(this.cause != null){
			this.cause.printStackTrace(printer);
		}else{
			super.printStackTrace(printer);
		}
	}
  
  
}
