/*
 * Sends printer output as an LPR job to a queue on a remote host. The port is recorded as
 * "lpr#host:queue", for example "lpr#printsrv:raw".
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.module.vd.printer.LprStream.LprJobStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class LprPrinterDestination
extends PrinterDestination {
    private final String host;
    private final String queue;

    LprPrinterDestination(String name, String host, String queue, String driver, String comment) {
        super(name, driver, new StringBuffer().append("lpr#").append(host).append(":").append(queue).toString(), comment);
        this.host = host;
        this.queue = queue;
    }

    @Override
    OutputStream openStream() throws IOException {
        // A new job stream is created on each call and wrapped in a buffer so that small writes
        // are grouped.
        return new BufferedOutputStream(new LprJobStream(this.host, this.queue));
    }

    @Override
    boolean isAvailable() {
        // Always reported as available, without contacting the host.
        return true;
    }
}
