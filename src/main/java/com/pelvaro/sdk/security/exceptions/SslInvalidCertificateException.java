package com.pelvaro.sdk.security.exceptions;

/**
 * Represents an SSL error of class 7 'Invalid certificate' when the error does not
 * relate to any specific reason defined in this package (for example when the cause
 * is a character encoding problem in the string inserts of the message).
 */
public class SslInvalidCertificateException extends SslCertificateVerifyException
{
  /**
   * The index of the local certificate which is invalid.
   */
  private int certificateIndex = 0;
  
  /**
   * Chosen by the constructor; one of two key families depending on which constructor ran.
   */
  private String messageCode;
  
  /**
   * Returned as is, so callers share this array with the exception.
   */
  private Object[] messageInserts;
  
  
  /**
   * Constructor
   * 
   * @param certificateIndex   the index of the local certificate which is invalid
   */
  public SslInvalidCertificateException(int certificateIndex)
  {
    // Every instance reports error class 7.
    super(7);
    this.certificateIndex = certificateIndex;
    this.messageCode = "sslCertificateVerifyException.invalidCertificate";
    // Only this constructor records an index; the encoding constructor leaves certificateIndex at
    // 0.
    this.messageInserts = new Object[] { new Integer(certificateIndex) };
  }
  
  /**
   * Constructor
   * 
   * @param witness   a witness string causing the problem
   * @param encoding   the expected encoding to be applied to the witness
   * @param failedString   the string which could not be encoded using the expected encoding
   * @param unsupported   true if the encoding is not supported by the platform or false otherwise
   */
  public SslInvalidCertificateException(String witness, String encoding, String failedString, boolean unsupported)
  {
    super(7);
    // For example unsupported=true gives
    // "sslCertificateVerifyException.invalid.UnsupportedCharacterEncodingException".
    this.messageCode = "sslCertificateVerifyException.invalid." + (unsupported ? "Unsupported" : "") + "CharacterEncodingException";
    this.messageInserts = new Object[] { witness, encoding, failedString };
  }
  
  /**
   * Get the message code corresponding to the exception (as defined in the resource bundles).
   * 
   * @return   the message code corresponding to the exception
   */
  public String getErrorMessageCode()
  {
    return messageCode;
  }

  /**
   * Get any strings which should be substituted into variable parts of the error
   * message at the given message code.
   * 
   * @return   any strings which should be substituted into the message
   */
  public Object[] getErrorMessageInserts()
  {
    return messageInserts;
  }
}
