package com.pelvaro.client.module;

/**
   ErrorHandler is the base interface implemented and used by the various
   data handlers that pass data on to a sink. Its data flow resembles
   java.io.OutputStream.
 */
public interface ErrorHandler
{
   /**
     @param b the data buffer.
     @param off the starting offset.
     @param len the number of bytes.

     Pass data on to this handler.
  */
   void send(byte[] b, int off, int len) throws Exception;


   /**
    * ErrorReporter and ProtocolDriver pass this call on unchanged to their own sink.
    */
   void flush();
   
   /**
     @param t the failure condition encountered.

     This method is called to notify the handler that a failure occurred.
  */
   void onSendFailure(java.lang.Throwable t);
}
