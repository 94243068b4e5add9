/*
 * Builds PostScript print documents from raw data, wrapping it in PjlHeaderSkipStream so that a
 * leading PJL job header is removed. The page format and service are not used, and no doc
 * attributes are set.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;

class PostScriptDocType
extends PrintDocType {
    PostScriptDocType() {
        super("PS");
    }

    @Override
    Doc createDoc(InputStream inputStream, PageFormat pageFormat, PrintService printService) {
        return new SimpleDoc(new PjlHeaderSkipStream(inputStream), DocFlavor.INPUT_STREAM.POSTSCRIPT, null);
    }
}
