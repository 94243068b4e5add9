/*
 * Holds the four settings that describe a client printer, and declares how each kind of printer
 * opens its output stream and reports availability. registerPrinter writes those settings into the
 * user profile. It lists the printer under LocalClientPrinters and gives it its own section with
 * Driver, Port, Comment and Fields keys.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.icaprofile.IcaProfileWriter;

import java.io.IOException;
import java.io.OutputStream;

abstract class PrinterDestination {
    private final String name;
    private final String driver;
    private final String port;
    private final String comment;

    PrinterDestination(String name, String driver, String port, String comment) {
        this.name = name;
        this.driver = driver;
        this.port = port;
        this.comment = comment;
    }

    String getName() {
        return this.name;
    }

    String getDriver() {
        return this.driver;
    }

    String getPort() {
        return this.port;
    }

    String getComment() {
        return this.comment;
    }

    abstract OutputStream openStream() throws IOException;

    abstract boolean isAvailable();

    void registerPrinter(IcaProfileWriter icaProfileWriter) {
        String[] stringArray = icaProfileWriter.getValues("user", this.name);
        // A section with this name that already has values but is not listed under
        // LocalClientPrinters is left as it is. A listed name, or one with no section, is written
        // again.
        if (stringArray != null && stringArray.length != 0 && icaProfileWriter.getStringWithDefault("user", "LocalClientPrinters", this.name, null) == null) {
            return;
        }
        icaProfileWriter.setStringInSection("user", "LocalClientPrinters", this.name, "", true);
        // The Driver key is written with the driver field.
        icaProfileWriter.setStringInSection("user", this.name, "Driver", this.driver, true);
        icaProfileWriter.setStringInSection("user", this.name, "Port", this.port, true);
        icaProfileWriter.setStringInSection("user", this.name, "Comment", this.comment, true);
        icaProfileWriter.setStringInSection("user", this.name, "Fields", "0", true);
        // All five writes are saved at once here.
        icaProfileWriter.save();
    }
}
