package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.ssl.SslProtocolVersion;

/**
 * Represents an SSL protocol error when a remote server or
 * client responds with a protocol version that this client or server does not
 * accept. The exception holds information on the remote server's currently
 * acceptable protocol versions.
 */
public class SslProtocolVersionException extends SslProtocolException
{
  /**
   * Package-visible fields; both arrays must be non-null, since the message methods read their
   * lengths.
   */
  SslProtocolVersion[] offeredProtocols, acceptableProtocols;
  
  public SslProtocolVersionException(SslProtocolVersion[] offeredProtocols, SslProtocolVersion[] acceptableProtocols)
  {
    // Protocol error reason 8 marks a version mismatch.
    super (8);
    
    this.offeredProtocols  = offeredProtocols;
    this.acceptableProtocols = acceptableProtocols;
  }

  /**
   * Returns an array of protocol versions which the remote server found to be acceptable.
   * 
   * @return   the acceptable protocol versions
   */
  public SslProtocolVersion[] getAcceptableProtocols()
  {
    return acceptableProtocols;
  }

  /**
   * Returns an array of protocol versions which the remote client originally offered.
   * 
   * @return   the client's originally offered protocol versions
   */
  public SslProtocolVersion[] getOfferedProtocols()
  {
    return offeredProtocols;
  }
  
  private String formatProtocols(SslProtocolVersion[] protocols)
  {
    String formatted = "";
    // An empty array formats as "", avoiding the protocols[0] access.
    if (protocols.length == 0)
    {
      return formatted;
    }
    // Joins with " | ", e.g. three versions give "A | B | C".
    formatted = protocols[0].toString();
    for (int i = 1; i < protocols.length; i++)
    {
      formatted = formatted + " | " + protocols[i].toString();
    }
    return formatted;
  }
  
  /**
   * Get the message code corresponding to the exception (as defined in the resource bundles).
   * 
   * @return   the message code corresponding to the exception
   */
  public String getErrorMessageCode()
  {
    // No offered versions selects the "Refused" key, which takes only the acceptable-versions
    // insert.
    return "sslProtocolException.protocolVersion" + (offeredProtocols.length == 0 ? "Refused" : "");
  }

  /**
   * Get any strings which should be substituted into variable parts of the error
   * message at the given message code.
   * 
   * @return   the acceptable protocols (and the offered protocols when any were offered)
   */
  public Object[] getErrorMessageInserts()
  {
    return offeredProtocols.length == 0 ? new Object[] { formatProtocols(acceptableProtocols) }
                                        : new Object[] { formatProtocols(acceptableProtocols), formatProtocols(offeredProtocols) };
  }
}
