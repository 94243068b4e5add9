/*
 * Connects the printing channel to a printer processor. Profile processing reads four channel
 * window sizes and sets up the processor, preferring PrinterProcessorX where print services exist
 * and otherwise using PrinterProcessor. Incoming channel data is then handed to that processor,
 * and onSettings reports whether it is ready.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.vd.DriverCallback;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;

public final class PrinterVirtualDriver
extends VirtualDriver
implements ConfigurableItem, DriverCallback {
    private static final int FLAG_PRINT_BASE = 1;
    private static final int FLAG_CAPABILITY = 2;
    private static final int FLAG_PROCESSOR_READY = 4;
    private PrinterProcessor processor;
    private int windowSize;
    private int maxWindowSize;
    private int windowSize2;
    private int maxWindowSize2;
    private static final VirtualDriverInfo DRIVER_INFO = new VirtualDriverInfo("Printing", 4, 7, "CTXCPM ", 32768, 1, 0);

    public PrinterVirtualDriver() {
        super(DRIVER_INFO);
    }

    /**
     * Requires process(profile) to have run first, since the processor is created there.
     */
    protected void process() throws IOException {
        this.processor.readCommand(this.channel);
    }

    public void process(IcaProfileReader icaProfileReader) {
        // All four window sizes come from the ClientPrinter section of the global profile.
        this.windowSize = icaProfileReader.getIntInSection("global", "ClientPrinter", "WindowSize", 10, 1024);
        this.maxWindowSize = icaProfileReader.getIntInSection("global", "ClientPrinter", "MaxWindowSize", 10, 2048);
        this.windowSize2 = icaProfileReader.getIntInSection("global", "ClientPrinter", "WindowSize2", 10, 4102);
        this.maxWindowSize2 = icaProfileReader.getIntInSection("global", "ClientPrinter", "MaxWindowSize2", 10, 62500);
        // Each maximum is raised to at least its window size. For example, a WindowSize of 4096
        // with a MaxWindowSize of 2048 gives 4096 for both.
        this.maxWindowSize = Math.max(this.windowSize, this.maxWindowSize);
        this.maxWindowSize2 = Math.max(this.windowSize2, this.maxWindowSize2);
        this.createProcessor(icaProfileReader);
    }

    private void createProcessor(IcaProfileReader icaProfileReader) {
        if (PlatformInfo.hasPrintServiceSupport()) {
            try {
                // Loaded by name and cast to PrinterProcessor. Any of the four caught failures
                // leaves the field null, so the fallback below applies.
                this.processor = (PrinterProcessor)Class.forName("com.pelvaro.client.module.vd.printer.PrinterProcessorX").newInstance();
            } catch (ClassNotFoundException | ClassFormatError | InstantiationException | IllegalAccessException exception) {
                // falls back to the basic processor below
            }
        }
        // Fallback when the extended processor is unavailable or failed to load, so the processor
        // is never null after process(profile).
        if (this.processor == null) {
            this.processor = new PrinterProcessor();
        }
        // init receives the profile and this driver as its callback.
        this.processor.init(icaProfileReader, this);
    }

    public void onSettings(PatchableByteArrayOutputStream patchableByteArrayOutputStream) {
        // The two zero bytes and the two shorts are written in a fixed order before the flags
        // word.
        patchableByteArrayOutputStream.write(0);
        patchableByteArrayOutputStream.write(0);
        PacketWriter.writeShort(patchableByteArrayOutputStream, 1);
        PacketWriter.writeShort(patchableByteArrayOutputStream, 0);
        // Starts with FLAG_CAPABILITY and adds FLAG_PROCESSOR_READY when the processor reports
        // itself available, giving 2 or 6. This needs the processor, so process(profile) must have
        // run first.
        int flags = 2;
        if (this.processor.isAvailable()) {
            flags |= 4;
        }
        PacketWriter.writeInt(patchableByteArrayOutputStream, flags);
    }

    // The winstation driver sends these as the channel's flow limit and flow window, the second
    // pair to a server with high throughput.
    public int getWidth() {
        return this.maxWindowSize;
    }

    public int getHeight() {
        return this.windowSize;
    }

    public int getWidthEx() {
        return this.maxWindowSize2;
    }

    public int getHeightEx() {
        return this.windowSize2;
    }

    /**
     * Package-private accessor for the inherited session.
     */
    ConnectionContext getSession() {
        return this.session;
    }
}
