package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.PlatformInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * This is a thread that grabs printer names from
 * /ICAPrinterDrivers.txt
 * it is separated from PrinterSettingsPanel so the
 * UI can finish coming up without waiting for it.
 */
class PrinterDriverLoader extends Thread
{
    /**
     * owner - our owning PrinterSettingsPanel
     */
    private final PrinterSettingsPanel owner;

    /**
     * Prime the thread.
     */
    PrinterDriverLoader(PrinterSettingsPanel panel)
    {
        owner = panel;
    }

    /**
     * this thread is split out so the rest of the ui can come up
     * while the names are read.
     */
    public void run()
    {
        final String FILENAME = "/ICAPrinterDrivers.txt";

        // open the InputStream for resources
        InputStream input = null;
        // try ...
        try {
            // getResourceAsStream resolves the leading slash from the classpath root, so the
            // panel's package does not matter; a missing resource gives null rather than an
            // exception.
            input = owner.getClass().getResourceAsStream(FILENAME);
        }
        // on security errors, squelch because null handles it OK
        catch (SecurityException se) {}

        // if we got a null stream, this is us not happening
        if (input == null) return;

        // got a stream, start doing work
        InputStreamReader isr = null;

        // get an InputStreamReader for the data
        try {
            // The file is read as ASCII where the platform knows an alias for it; if not, the
            // platform default encoding is used, so non-ASCII names may decode differently.
            isr = new InputStreamReader(input,
                    PlatformInfo.getEncodingAlias("ASCII"));
        } catch (UnsupportedEncodingException e) {
            // try... whatever
            isr = new InputStreamReader(input);
        }

        // wrap in a buffered reader
        BufferedReader reader = new BufferedReader(isr);

        try {
            String line;
            // read line by line and add to names
            while ((line = reader.readLine()) != null) {
                // Each line, blank ones included, is appended as one name in file order; this runs
                // on the loader thread, not the event thread.
                PrinterSettingsPanel.getExistingNames(owner).addElement(line);
            }
        } catch (IOException e) {
            // whatever, we'll go with what we have
        } finally {
            // finally block to ensure resource cleanup

            // close the reader if I can
            try {
                // Closing the reader closes the wrapped reader and stream as well; the later
                // closes are harmless repeats.
                reader.close();
            } catch (IOException ioe) {
                // nbd, already in error
            }

            // close the reader if I can
            try {
                isr.close();
            } catch (IOException ioe) {
                // nbd, already in error
            }

            // close the stream if I can
            try {
                input.close();
            } catch (IOException ioe) {
                // nbd, already in error
            }
        }
    }
}
