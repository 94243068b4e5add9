package com.pelvaro.sdk.security.exceptions;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * SOCKS5 base class containing various reasons for communication
 * errors.
 *
 */

public class Socks5Exception
extends IOException
{
  // Proxy-specific response codes
  public static final int UNKNOWN_ERROR                = 0x00;
  public static final int GENERAL_SERVER_FAILURE       = 0x01;
  public static final int RULESET_PROHIBITS            = 0x02;
  public static final int NETWORK_UNREACHABLE          = 0x03;
  public static final int HOST_UNREACHABLE             = 0x04;
  public static final int CONNECTION_REFUSED           = 0x05;
  public static final int TTL_EXPIRED                  = 0x06;
  public static final int UNSUPPORTED_COMMAND          = 0x07;
  public static final int UNSUPPORTED_ADDRESS_TYPE     = 0x08;
  public static final int BAD_SOCKET_SUPPLIED          = 0x09;
  public static final int PROXY_UNABLE_TO_COMPLY       = 0x0A;


  /**
   * Codes 0x00 to 0x0A are proxy response codes; this one is set locally, not taken from a reply.
   */
  public static final int PREMATURE_EOF                = 0x0B;

  /**
   * private member for holding a Throwable associated with the Socks5Exception.
   */
  private Throwable cause = null;
  /**
   * Any int is accepted. It is not checked against the constants above.
   */
  private int error;

  /**
   * Leaves the cause null, so messages and traces come from this exception itself.
   */
  public Socks5Exception(int error)
  {
    this.error = error;
  }
  
  /**
   * The cause is kept in this class's own field and is not handed to the superclass, so getCause()
   * does not return it.
   */
  public Socks5Exception(int error, Throwable cause)
  {
    this.error = error;
    this.cause = cause;
  }
  
  
  public int getError()
  {
    return error;
  }


  /**
   * public method for returning a String representation of the root cause 
   * for the exception.
   * @return    String.
   */
  public String toString()
  {
  	// With a cause, the text names the cause's class and message rather than this class.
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
		// With a cause, only the cause's trace is printed, not this exception's own frames.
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
