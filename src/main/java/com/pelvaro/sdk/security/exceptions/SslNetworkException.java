package com.pelvaro.sdk.security.exceptions;

/**
 * Represents an SSL network error.
 */
public class SslNetworkException extends SslException
{
  public SslNetworkException(int reason)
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
    return "sslNetworkException.unknownError";
  }

  /**
   * Get any strings which should be substituted into variable parts of the error
   * message at the given message code.
   * 
   * @return   any strings which should be substituted into the message
   */
  public Object[] getErrorMessageInserts()
  {
    // Every network error uses one generic key, with the numeric reason as its only insert.
    return new Object[] { new Integer(getError()) };
  }
}
