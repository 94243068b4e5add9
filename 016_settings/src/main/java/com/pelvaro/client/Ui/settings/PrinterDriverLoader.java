/*
 * Loads printer driver names on a background thread: run reads the classpath resource
 * /ICAPrinterDrivers.txt, looked up through the owner panel's class, and adds each line unchanged
 * to the owner's pending printer list. A missing resource or a SecurityException ends the thread
 * with nothing added.
 */
package com.pelvaro.client.Ui.settings;

import com.pelvaro.client.ClientInfo;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

// read driver list in separate thread
class PrinterDriverLoader extends Thread {
    private final PrinterSettingsPanel owner;

    PrinterDriverLoader(PrinterSettingsPanel owner) {
        this.owner = owner;
    }

    public void run() {
        InputStream in = null;
        try {
            in = owner.getClass().getResourceAsStream(
                    "/ICAPrinterDrivers.txt");
        } catch (SecurityException x) {
        }
        // getResourceAsStream gives null when the resource is absent, and the empty catch above
        // also leaves it null.
        if (in == null) {
            return;
        }
        InputStreamReader r = null;
        try {
            // If the resolved encoding name is unsupported, the platform default charset is used.
            r = new InputStreamReader(in, ClientInfo.resolveEncoding("ASCII"));
        } catch (UnsupportedEncodingException e) {
            r = new InputStreamReader(in);
        }
        BufferedReader b = new BufferedReader(r);
        String line = null;
        try {
            // On an IOException the loop stops, but lines already added stay in the list.
            while ((line = b.readLine()) != null) {
                PrinterSettingsPanel.getPendingPrinters(owner).addElement(line);
            }
        } catch (IOException x) {
        } finally {
            // Each layer is closed in its own try, so a failure closing one still closes the
            // others.
            if (b != null) {
                try {
                    b.close();
                } catch (IOException x) {
                }
            }
            try {
                if (r != null) {
                    r.close();
                }
            } catch (IOException x) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException x) {
            }
        }
    }
}
