/*
 * Callback interface that receives byte ranges, an end-of-data notice and failures; only
 * writeChunk may throw.
 */
package com.pelvaro.client.module;

public interface DataSink
{
    void writeChunk(byte[] data, int offset, int length) throws Exception;

    void finish( );

    void onError( Throwable t );

}
