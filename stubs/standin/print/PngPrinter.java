/*
 * Stand-in for a printer: a javax.print service that takes a java.awt.print.Printable, renders
 * each page at 150 dpi to a PNG file in the temporary folder and prints that file's path. Only
 * MediaPrintableArea (the page size) is used; other attributes are reported unsupported. It names
 * the pageable flavor too, as a 2D printer does, so that a PrinterJob takes it as its service; the
 * documents it prints are Printables.
 */
package standin.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class PngPrinter implements PrintService {
    private static final int DPI = 150;

    public String getName() {
        return "PNG files";
    }

    public DocPrintJob createPrintJob() {
        return new Job();
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return DocFlavor.SERVICE_FORMATTED.PRINTABLE.equals(flavor) || DocFlavor.SERVICE_FORMATTED.PAGEABLE.equals(flavor);
    }

    public DocFlavor[] getSupportedDocFlavors() {
        return new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PRINTABLE, DocFlavor.SERVICE_FORMATTED.PAGEABLE};
    }

    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
        return attribute instanceof MediaPrintableArea;
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return category == MediaPrintableArea.class;
    }

    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[] {MediaPrintableArea.class};
    }

    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet();
    }

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return null;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    /** The page size from a MediaPrintableArea of the request or the document, else Letter. */
    private static PageFormat pageFormat(AttributeSet request, AttributeSet document) {
        Attribute area = request == null ? null : request.get(MediaPrintableArea.class);
        if (area == null && document != null) {
            area = document.get(MediaPrintableArea.class);
        }
        Paper paper = new Paper();
        if (area != null) {
            float[] inches = ((MediaPrintableArea) area).getPrintableArea(MediaPrintableArea.INCH);
            paper.setSize(inches[2] * 72, inches[3] * 72);
            paper.setImageableArea(0, 0, inches[2] * 72, inches[3] * 72);
        }
        PageFormat page = new PageFormat();
        page.setPaper(paper);
        return page;
    }

    private class Job implements DocPrintJob {
        public PrintService getPrintService() {
            return PngPrinter.this;
        }

        public PrintJobAttributeSet getAttributes() {
            return new HashPrintJobAttributeSet();
        }

        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            try {
                Printable printable = (Printable) doc.getPrintData();
                PageFormat page = pageFormat(attributes, doc.getAttributes());
                int width = (int) Math.ceil(page.getWidth() * DPI / 72);
                int height = (int) Math.ceil(page.getHeight() * DPI / 72);
                for (int index = 0;; index++) {
                    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
                    Graphics2D g = image.createGraphics();
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.BLACK);
                    g.scale(DPI / 72.0, DPI / 72.0);
                    int result = printable.print(g, page, index);
                    g.dispose();
                    if (result == Printable.NO_SUCH_PAGE) {
                        return;
                    }
                    File file = File.createTempFile("page" + (index + 1) + "-", ".png");
                    ImageIO.write(image, "png", file);
                    System.out.println("Page " + (index + 1) + ": " + file);
                }
            } catch (PrinterException | IOException e) {
                throw new PrintException(e);
            }
        }

        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }
    }
}
