/*
 * Forwards every OutputStream call to the stream given at construction, rethrowing each
 * IOException as the result of SslException.convert. SslSocket wraps its socket's output stream in
 * it. With a null stream every call does nothing, so written bytes are dropped with no error.
 */
package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.exceptions.SslException;

import java.io.IOException;
import java.io.OutputStream;

class SslOutputStream extends OutputStream
{
  OutputStream outputStream = null;

  public SslOutputStream(OutputStream os)
  {
    outputStream = os;
  }

  public void write(int num) throws IOException
  {
    try {
      if ( outputStream != null )
        outputStream.write( num );
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }

  /**
   * The array goes to the wrapped stream in one call; the inherited OutputStream version would
   * feed it through write(int) one byte at a time.
   */
  public void write(byte[] byteArray) throws IOException
  {
    try {
      if ( outputStream != null )
        outputStream.write( byteArray );
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }

  public void write(byte[] byteArray, int offset, int length) throws IOException
  {
    try {
      if ( outputStream != null )
        outputStream.write( byteArray, offset, length );
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }

  public void flush() throws IOException
  {
    try {
      if ( outputStream != null )
        outputStream.flush();
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }

  public void close() throws IOException
  {
    try {
      if ( outputStream != null )
        outputStream.close();
    }
    catch (IOException ioe) {
      throw SslException.convert(ioe);
    }
  }
}
