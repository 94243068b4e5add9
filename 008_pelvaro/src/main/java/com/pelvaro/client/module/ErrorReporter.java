package com.pelvaro.client.module;

/**
   The ErrorReporter class provides a simple implementation of the ErrorHandler.
   It is capable of decoding plain stream or framed data packets.
 */
public class ErrorReporter implements ErrorHandler, ModuleInterface
{
  
  // Modes
  public static final int MODE_PLAIN  = 0;   
  
  /**
   * The framed mode is 2, not 1; configure ignores any value other than these two constants.
   */
  public static final int MODE_FRAMED = 2;
  
  /**
     Decoder used to process the incoming stream or framed data.
  */
  private BufferChunkDecoder decoder=new BufferPlainDecoder(this,null); // Decoder used to split incoming stream in chunks
  /**
     The notification sink.
  */
  private ErrorHandler sink;
  private boolean paused=false;
  
  
  /**
     @param sink notification sink.

     Register a notification sink.
  */
  public void setSink(ErrorHandler sink)
  {
    this.sink=sink;
  }
  
  /**
     @param bufferSize the number of buffer to use.
     @param bufferLength the size of the buffers.
     @param mode the stream or framed data decoder mode.

     Configure the module.
  */
  public void configure(int bufferSize,int bufferLength,int mode)
  {
    // A bufferSize of zero or less changes nothing, and does not resume a paused module.
    if(bufferSize>0){
      // For an unknown mode the current decoder is kept but is still reconfigured with the new
      // sizes.
      switch(mode){
        case MODE_PLAIN:
          // The decoder is only replaced when its type differs, so calling configure again in the
          // same mode keeps its state.
          if (!(decoder instanceof BufferPlainDecoder)) decoder = new BufferPlainDecoder(this,null);
          break;
        case MODE_FRAMED:
          if (!(decoder instanceof BufferFramedDecoder)) decoder = new BufferFramedDecoder();
          break;
      }
      decoder.configure(bufferSize, bufferLength);
      // Configuring also ends any pause.
      resume();
    }
  }
  
  // Used to purge the decoder.
  public void resetDecoder()
  {
    //Reconfigure the decoder, which causes the FramedDecoder
    // to purge any state it might hold.
    decoder = new BufferPlainDecoder(this,null);
  }
  
  public void pause()
  {
    paused=true;
  }
  
  public void resume()
  {
    paused=false;
  }
  
  
  /**
     @param bytes the data buffer.
     @param index the starting offset.
     @param size the number of bytes.

     Handle outgoing data.
  */
  public synchronized void send(byte[] bytes,int index,int size) throws Exception
  {
    if(paused) { // Chain to sink without modification
      sink.send(bytes,index,size);
    } else {
      // The field is read once so that decode and the getters below all use the same decoder, even
      // if resetDecoder swaps the field.
      BufferChunkDecoder d = decoder;
      int chunks = d.decode(bytes, index,size);
      byte[][] buffers = d.getBuffers();
      int[] offsets = d.getOffsets();
      int[] lengths = d.getLengths();
      // Zero chunks sends nothing. With two or more chunks, lengths 3 and 5 become one 8-byte
      // buffer sent as a single call.
      if(chunks>=2)
      {
        // find the total length of all chunks
        int totalLen = 0;
        for(int i=0;i<chunks;i++)
          totalLen += lengths[i];
        // Simply consolidate all the bytes into a single chunk
        byte[] b = new byte[totalLen]; // buffer length = available length
        int cchunk = 0;
        for(int i=0;i<chunks;i++)
        {
          System.arraycopy(buffers[i], offsets[i], b, cchunk, lengths[i]);
          cchunk += lengths[i];
        }
        sink.send(b,0,cchunk);
      } else if(chunks==1) {
        //avoid allocation
        synchronized(this) {
          // A single chunk is handed on inside the decoder's own buffer, so the sink sees that
          // array and no copy is made.
          sink.send(buffers[0],offsets[0],lengths[0]);
        }//synch
      }
    }
  }
  
  /**
     Notify the sink that flush occured.
  */
  public void flush()
  {
    // The sink must be set before flush, send or onSendFailure is called.
    sink.flush();
  }
  
  /**
     Notify the sink that a failure occured.
  */
  public void onSendFailure(Throwable t)
  {
    sink.onSendFailure(t);
  }
}
