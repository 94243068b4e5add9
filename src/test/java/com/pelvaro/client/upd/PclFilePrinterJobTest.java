package com.pelvaro.client.upd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.upd.datatypes.RenderContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import org.junit.After;
import org.junit.Test;

/** PclFilePrinter's job, as its run() joins it, without its window: sample.pcl to page images. */
public class PclFilePrinterJobTest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    @After
    public void releaseThreadState() {
        PclParser.release();
        RenderContext.clearCurrent();
    }

    @Test
    public void printsTextAndRuleOnTwoPages() throws Exception {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        SimpleDoc doc = new SimpleDoc(new PclPrintable(new FileInputStream("src/test/resources/pcl/sample.pcl")),
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            service.createPrintJob().print(doc, new HashPrintRequestAttributeSet(
                    new MediaPrintableArea(0, 0, 8.5f, 11, MediaPrintableArea.INCH)));
        } finally {
            System.setOut(out);
        }
        List<BufferedImage> pages = new ArrayList<BufferedImage>();
        Matcher page = Pattern.compile("Page \\d+: (.*)").matcher(printed.toString());
        while (page.find()) {
            File file = new File(page.group(1).trim());
            pages.add(ImageIO.read(file));
            file.delete();
        }
        assertEquals(2, pages.size());
        // 150 dpi images: the text sits at 300-624 x 458-500 dots of 300 dpi, the rule at 300-2100 x 560-572.
        assertTrue(darkPixels(pages.get(0), 150, 229, 312, 251) > 500);
        assertTrue(darkPixels(pages.get(1), 150, 229, 312, 251) > 300);
        assertEquals(900 * 6, darkPixels(pages.get(0), 150, 280, 1050, 286));
        assertEquals(0, darkPixels(pages.get(1), 150, 280, 1050, 286));
    }

    private static int darkPixels(BufferedImage image, int x0, int y0, int x1, int y1) {
        int dark = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }
}
