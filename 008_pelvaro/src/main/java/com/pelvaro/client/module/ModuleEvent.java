package com.pelvaro.client.module;

/**
   The ModuleEvent class provides a simple implementation of the ModuleInterface.
   It is capable of decoding plain stream or framed data packets.
 */
public class ModuleEvent implements ReaderSource, Configurable, DataSink
{
 
  // Modes
  /** Modes of this module **/
  public static final int MODE_PLAIN  = 0;   
  /** Modes of this module **/
  public static final int MODE_FRAMED = 2;
   
  /**
     Decoder used to process the incoming stream or framed data.
  */
  private ChunkDecoder decoder=new PlainDecoder(this,null); // Decoder used to split incoming stream in chunks
  /**
     The notification sink.
  */
  private DataSink sink;
  private boolean paused=false;
  
  /**
     @return null

     Return the data reader associated with this module.
  */
  public DataSource getReader()
  {
    // This module never provides a reader; callers must handle null.
    return null;
  }
  
  /**
     @param sink notification sink.

     Register a notification sink.
  */
  public void setListener(DataSink sink)
  {
    // This must be set before receive, onError or onFailure, because every path dereferences the
    // sink.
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
          // The decoder is only replaced when its type differs, so a repeated configure keeps its
          // state.
          if (!(decoder instanceof PlainDecoder)) decoder = new PlainDecoder(this,null);
          break;
        case MODE_FRAMED:
          if (!(decoder instanceof FramedDecoder)) decoder = new FramedDecoder();
          break;
      }
      decoder.configure(bufferSize, bufferLength);
      resume();
    }
  }
  
  // Used to purge the decoder.
  public void resetDecoder()
  {
    //Reconfigure the decoder, which causes the FramedDecoder
    // to purge any state it might hold.
    decoder = new PlainDecoder(this,null);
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

     Handle incoming data.
  */
  public void receive(byte[] bytes,int index,int size) throws Exception
  {
    // While paused, data bypasses the decoder entirely.
    if(paused) { // Chain to sink without modification
      sink.receive(bytes,index,size);
    } else {
      // The field is read once so that decode and the getters below use the same decoder. Unlike
      // ErrorReporter.send, receive is not synchronized.
      ChunkDecoder d = decoder;
      int chunks = d.decode(bytes, index,size);
      byte[][] buffers = d.getBuffers();
      int[] offsets = d.getOffsets();
      int[] lengths = d.getLengths();
      // Zero chunks delivers nothing. With two or more chunks, lengths 4 and 6 are delivered as
      // one 10-byte buffer.
      if(chunks>=2)
      {
        // find the total length of all chunks
        int totalLen = 0;
        for(int i=0;i<chunks;i++)
          totalLen += lengths[i];
        // consolidate all the bytes into a single contiguous chunk
        byte[] b = new byte[totalLen]; // buffer length = available length
        int cchunk = 0;
        for(int i=0;i<chunks;i++)
        {
          System.arraycopy(buffers[i], offsets[i], b, cchunk, lengths[i]);
          cchunk += lengths[i];
        }
        sink.receive(b,0,cchunk);
      } else if(chunks==1) {
        //avoid concatenation if only one chunk.
        sink.receive(buffers[0],offsets[0],lengths[0]);
      }
    }
  }
  
  /**
     Notify the sink that a failure occured.
  */
  public void onError(int errNo, java.lang.Throwable t)
  {
    // Errors are forwarded unchanged to the listener set by setListener.
    sink.onError( errNo, t);
  }  

  
  /**
     Notify the sink that a failure occured.
  */
  public void onFailure(Throwable t)
  {
    sink.onFailure(t);
  }
}
