/*
 * Base for the print document types. Each has a name fixed at construction and a target name that
 * may be set later. Each builds a javax.print Doc from an input stream of print data.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;

abstract class PrintDocType {
    private final String name;
    private String targetName;

    PrintDocType(String name) {
        this.name = name;
    }

    void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    String getName() {
        return this.name;
    }

    String getTargetName() {
        return this.targetName;
    }

    PrintRequestAttributeSet getAttributes() {
        // The default of null means no request attributes; subclasses may override it.
        return null;
    }

    abstract Doc createDoc(InputStream inputStream, PageFormat pageFormat, PrintService printService) throws PrinterException;
}
