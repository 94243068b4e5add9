/*
 * Receives inbound byte ranges, error codes with causes and exceptions; names status values 0 to
 * 2.
 */
package com.pelvaro.client.module;

public interface InboundSink {
    int OK = 0;
    int PARTIAL = 1;
    int FAILED = 2;

    void onData(byte[] data, int offset, int length) throws Exception;

    void onErrorCode(int code, Throwable cause);

    void onException(Throwable cause);
}
