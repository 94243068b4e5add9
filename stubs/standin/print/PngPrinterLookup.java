/*
 * Stand-in for a printer: the javax.print lookup that offers PngPrinter. It is registered in
 * META-INF/services/javax.print.PrintServiceLookup, so PrintServiceLookup.lookupDefaultPrintService()
 * returns PngPrinter when the platform has no default printer.
 */
package standin.print;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class PngPrinterLookup extends PrintServiceLookup {
    private static final PrintService PRINTER = new PngPrinter();

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        if (flavor != null && !PRINTER.isDocFlavorSupported(flavor)) {
            return new PrintService[0];
        }
        return new PrintService[] {PRINTER};
    }

    public PrintService[] getPrintServices() {
        return new PrintService[] {PRINTER};
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService() {
        return PRINTER;
    }
}
