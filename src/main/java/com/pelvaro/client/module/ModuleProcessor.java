package com.pelvaro.client.module;

import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;

public abstract class ModuleProcessor { 
     
    abstract public boolean processFrame( final byte[] iba, final int xLength, 
                                          final int iOffset, 
                                          final ChannelBuffer to, 
                                          final DataBuffer internalOut, 
                                          final FrameSink externalOut, 
                                          final FrameCounter ix); 
     
    abstract public boolean processChunk( final ChannelBuffer to, 
                                          final DataBuffer internalOut, 
                                          final FrameSink externalOut, 
                                          final FrameCounter xi );     
     
    abstract public void onWindowChanged( final int os, final int ns ); 
}
