/*
 * An output stream that silently discards every byte written to it.
 */
package com.pelvaro.client.module.transport;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    public void write(int b) {}
    public void write(byte[] data, int offset, int length) {}
}
