package com.pelvaro.sdk.security.exceptions;

/**
 * Represents an SSL protocol error.
 */
public class SslProtocolException extends SslException
{
  public SslProtocolException(int reason)
  {
    // The reason is kept by the superclass and read back through getError for the message insert.
    super (reason);
  }
  
  /**
   * Get the message code corresponding to the exception (as defined in the resource bundles).
   * 
   * @return   the message code corresponding to the exception
   */
  public String getErrorMessageCode()
  {
    return "sslProtocolException.unknownError";
  }

  /**
   * Get any strings which should be substituted into variable parts of the error
   * message at the given message code.
   * 
   * @return   any strings which should be substituted into the message
   */
  public Object[] getErrorMessageInserts()
  {
    // Every protocol error uses one generic key, with the numeric reason as its only insert.
    return new Object[] { new Integer(getError()) };
  }
}
