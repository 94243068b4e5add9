/*
 * Renders incoming data through PclPrintable as a Printable document, sized to the page format and
 * trimmed to the attributes the print service accepts. The request attributes from the latest
 * createDoc call are kept, so getAttributes returns null until createDoc has run once.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.upd.PclPrintable;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

class PrintableDocType
extends PrintDocType {
    private PrintRequestAttributeSet requestAttributes;
    /**
     * Local object reference flavor for java.awt.print.Printable, the form that the SimpleDoc
     * built below carries.
     */
    private static DocFlavor PRINTABLE_FLAVOR = new DocFlavor("application/x-java-jvm-local-objectref", "java.awt.print.Printable");

    PrintableDocType(String name) {
        super(name);
    }

    @Override
    Doc createDoc(InputStream inputStream, PageFormat pageFormat, PrintService printService) throws PrinterException {
        PclPrintable printable = new PclPrintable(inputStream);
        // Page sizes are in points, so dividing by 72 gives inches, and 25400 is the micrometre
        // count per inch that MediaPrintableArea uses for inch units. A 612 by 792 page gives an
        // 8.5 by 11 inch area at the origin.
        HashDocAttributeSet docAttributes = new HashDocAttributeSet(new MediaPrintableArea(0.0f, 0.0f, (float)(pageFormat.getWidth() / 72.0), (float)(pageFormat.getHeight() / 72.0), 25400));
        HashPrintRequestAttributeSet attributes = printable.getPrintAttributes();
        // The set is stored before trimming, but the trim below removes entries from this same
        // set, so getAttributes returns the trimmed set.
        this.requestAttributes = attributes;
        this.removeUnsupported(printService, docAttributes);
        this.removeUnsupported(printService, attributes);
        return new SimpleDoc(printable, PrintableDocType.PRINTABLE_FLAVOR, docAttributes);
    }

    private void removeUnsupported(PrintService printService, HashAttributeSet hashAttributeSet) {
        Attribute[] attributes = hashAttributeSet.toArray();
        if (attributes == null) {
            return;
        }
        for (int i = 0; i < attributes.length; ++i) {
            // Each attribute is checked against the set as it stands after the earlier removals.
            if (printService.isAttributeValueSupported(attributes[i], PRINTABLE_FLAVOR, hashAttributeSet)) continue;
            hashAttributeSet.remove(attributes[i]);
        }
    }

    @Override
    PrintRequestAttributeSet getAttributes() {
        return this.requestAttributes;
    }
}
