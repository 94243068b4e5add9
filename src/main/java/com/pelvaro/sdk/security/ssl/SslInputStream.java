/*
 * Forwards every InputStream call to the stream given at construction, so SslSocket can hand out
 * its socket's input stream with each IOException passed through SslException.convert and thrown
 * as what that returns. With a null stream, reads, skip and available return 0, close and reset do
 * nothing, and markSupported reports false.
 */
package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.exceptions.SslException;

import java.io.IOException;
import java.io.InputStream;

class SslInputStream extends InputStream
{
  /**
   * Set once by the constructor. Null is accepted and sends every method down its fallback path.
   */
  InputStream inputStream = null;

  public SslInputStream(InputStream is)
  {
    inputStream = is;
  }

  public int read() throws IOException
  {
    try {
      if ( inputStream != null )
        return inputStream.read();
    }
    catch (IOException ioe) {
      // What convert returns is thrown in place of the original exception, so callers see the
      // converted type, never the raw one.
      throw SslException.convert(ioe);
    }
    // Reached only when inputStream is null, and it returns 0, not -1.
    return 0;
  }


  public int read(byte[] byteArray) throws IOException
  {
    try {
      if ( inputStream != null )
        return inputStream.read( byteArray );
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
    return 0;
  }

  public int read(byte[] byteArray, int offset, int limit) throws IOException
  {
    try {
      if ( inputStream != null )
        return inputStream.read( byteArray, offset, limit );
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
    return 0;
  }

  public long skip(long numBytes) throws IOException
  {
    try {
      if ( inputStream != null )
        return inputStream.skip( numBytes );
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
    return 0;
  }

  public int available() throws IOException
  {
    try {
      if ( inputStream != null )
        return inputStream.available();
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
    return 0;
  }

  public void close() throws IOException
  {
    try {
      if ( inputStream != null )
        inputStream.close();
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }

  /**
   * There is no try block here because mark declares no IOException, so there is nothing to
   * convert.
   */
  public synchronized void mark(int readLimit)
  {
    if ( inputStream != null )
      inputStream.mark( readLimit );
  }

  public synchronized void reset() throws IOException
  {
    try {
      if ( inputStream != null )
        inputStream.reset();
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }

  public boolean markSupported()
  {
    if ( inputStream != null )
      return inputStream.markSupported();
    return false;
  }
}
