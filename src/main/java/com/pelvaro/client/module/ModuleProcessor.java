/*
 * Abstract contract for handling channel data. One method takes a frame as a byte range, another
 * works only from the given ChannelBuffer, and both return a boolean and receive the same queue,
 * output, sink and counter objects. A third method receives two int window settings.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;

public abstract class ModuleProcessor { 
     
    abstract public boolean processFrame( final byte[] data, final int offset, 
                                          final int length, 
                                          final ChannelBuffer queue, 
                                          final DataBuffer output, 
                                          final FrameSink sink, 
                                          final FrameCounter counter); 
     
    abstract public boolean processChunk( final ChannelBuffer queue, 
                                          final DataBuffer output, 
                                          final FrameSink sink, 
                                          final FrameCounter counter );     
     
    abstract public void onWindowChanged( final int windowBits, final int matchLimit ); 
}
