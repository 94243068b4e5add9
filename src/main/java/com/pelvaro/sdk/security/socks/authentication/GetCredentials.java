package com.pelvaro.sdk.security.socks.authentication;

/**
 Class used to obtain credentials for a SOCKS server.
 <p>
 In order to obtain credentials for a SOCKS server, a class must
 extend this class and implement {@link #getCredentials}.
 */
public abstract class GetCredentials
{
  /** Return code for out-of-band authentication */
  public static final int OUT_OF_BAND=-1;

  /**
   * These are static and shared by every subclass instance. The last setUsernameAndPassword call
   * wins.
   */
  protected static String username="";
  protected static String password="";

  /**
   Default constructor for the GetCredentials class.
   */
  public GetCredentials()
  {}

  /**
   Set the username and password to be used for out-of-band authentication.
   @param username username to be used for out-of-band authentication
   @param password password to be used for out-of-band authentication
   */
  public static final void setUsernameAndPassword(String username,String password)
  {
    GetCredentials.username=username;
    GetCredentials.password=password;
  }

  /**
   Get the username to be used for out-of-band authentication and erase it from memory.
   @return Username for out-of-band authentication
   */
  public static final String acquireUsername()
  {
    // This is one-shot. After the first call the field is null, so a second call returns null
    // until the value is set again.
    String retval=username;
    username=null;
    return retval;
  }

  /**
   Get the password to be used for out-of-band authentication and erase it from memory.
   @return Password for out-of-band authentication
   */
  public static final String acquirePassword()
  {
    // This is one-shot, like acquireUsername. A second call returns null until
    // setUsernameAndPassword runs again.
    String retval=password;
    password=null;
    return retval;
  }

  /**
   This method is invoked to obtain authentication credentials for the specified server.
   @param server The address or machine name of the authenticating server,
   if applicable.
   @param credentials array of
   {@link com.pelvaro.sdk.security.socks.authentication.Credential} objects to be filled in.
   @return a non-negative integer identifying the chosen authentication algorithm,
   or {@link #OUT_OF_BAND}.
   */
  public abstract int getCredentials(String server, Credential [] credentials);

  /**
   Encode passed in buffer for sending to NFuse.
   <p>
   NOTE: the buffer is wiped by this operation.
   @param buf      buffer to be encoded

   @return        encode string buffer
   */
  public static final String NFuseEncode(byte[] buf)
  {
    // An empty input gives "", but NFuseDecode("") gives null, so the two are not exact inverses
    // on empty data.
    if (buf.length == 0) {
      return "";
    }

    // 2 chars per byte. Not compressed.
    final byte NFUSE_KEY = (byte)0xa5;

    // Xor with mask and previous character to reduce character reuse
    buf[0] ^= NFUSE_KEY;
    // Each byte is XORed with the already-encoded previous byte and the key. Decoding has to undo
    // this from the end backwards.
    for (int i = 1; i < buf.length; i++) {
      buf[i] ^= (byte)((buf[i-1] ^ NFUSE_KEY) & 0xff);
    }

    // Return string of characters - 4 bits per character
    StringBuffer sb = new StringBuffer(buf.length*2);
    for (int i = 0; i < buf.length; i++) {
      // The mask clears sign extension, so each nibble 0..15 maps to 'A'..'P'. For example, 0x3C
      // becomes "DM".
      sb.append((char)(((buf[i] >> 4) & 0xf) + 'A'));
      sb.append((char)(( buf[i]  & 0xf)      + 'A'));
      // FOR SECURITY, WIPE BUFFER
      buf[i]=0;
    }

    return sb.toString();
  }

  /**
   Decode characters from an NFuse string to retrieve the credentials.
   @param s    String to be decoded
   @return    unencoded byte buffer
   */
  public static final byte [] NFuseDecode(String s)
  {
    // An empty string gives null, not an empty array. An odd length drops the last character.
    if (s.length() == 0)
      return null;

    // 2 chars per byte. Not compressed.
    final byte NFUSE_KEY = (byte)0xa5;

    // Convert string to character array - 4 bits per character
    byte[] rawBuf = new byte[s.length()/2];
    // This assumes every character is in 'A'..'P'. Other characters give nibbles outside 0..15 and
    // wrong bytes, without an error.
    for (int i = 0; i < rawBuf.length; i++) {
      rawBuf[i] = (byte) (((s.charAt(2*i) - 'A') << 4) +
                          (s.charAt(2*i+1) - 'A'));
    }

    // Xor with mask and previous character to reduce character reuse
    for (int i = rawBuf.length-1; i > 0; i--) {
      rawBuf[i] ^= (rawBuf[i-1] ^ NFUSE_KEY);
    }
    // The first byte was only XORed with the key, so it is undone last.
    rawBuf[0] ^= NFUSE_KEY;

    return rawBuf;
  }

}
