package com.pelvaro.client.upd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.client.upd.datatypes.CursorPosition;
import com.pelvaro.client.upd.datatypes.RenderContext;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;

/** The parser's and the commands' rules, run through PclPrintable on one page with no form feed. */
public class PclParserTest {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    @After
    public void releaseThreadState() {
        PclParser.release();
        RenderContext.clearCurrent();
    }

    /**
     * Runs the stream's page (the setup ends at the first vertical position) and gives the cursor.
     * The stream is led by the orientation, which the page needs.
     */
    private static CursorPosition run(String pcl) throws Exception {
        releasePrevious();
        PclPrintable printable = new PclPrintable(new ByteArrayInputStream(("\033&l0O" + pcl).getBytes("ISO-8859-1")));
        BufferedImage page = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
        assertEquals(Printable.NO_SUCH_PAGE, printable.print(page.createGraphics(), new PageFormat(), 0));
        return RenderContext.current().cursor;
    }

    private static void releasePrevious() {
        PclParser.release();
        RenderContext.clearCurrent();
    }

    private static String failure(String pcl) throws Exception {
        try {
            run(pcl);
        } catch (PrinterException e) {
            return e.getMessage();
        }
        fail("no error for " + pcl);
        return null;
    }

    @Test
    public void positionsInDotsDecipointsColumnsRowsAndRelative() throws Exception {
        CursorPosition cursor = run("\033%-12345X\033*p0Y\033&a720H\033&a1R");
        assertEquals(300.0, cursor.horizontalPositionValue(), 0.001);
        assertEquals(50.0, cursor.verticalPositionValue(), 0.001);
        // a combined sequence (lower case parameter letter) and a signed, relative value
        cursor = run("\033*p0Y\033*p100Y\033*p300x-40Y");
        assertEquals(300.0, cursor.horizontalPositionValue(), 0.001);
        assertEquals(60.0, cursor.verticalPositionValue(), 0.001);
        cursor = run("\033*p0Y\033&a2C");
        assertEquals(60.0, cursor.horizontalPositionValue(), 0.001);
    }

    @Test
    public void lastPageWithoutFormFeedIsPrinted() throws Exception {
        releasePrevious();
        PclPrintable printable = new PclPrintable(new ByteArrayInputStream("\033&l0O\033*p0Y\033*c300A\033*c12B\033*c0P".getBytes("ISO-8859-1")));
        BufferedImage page = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY);
        assertEquals(Printable.PAGE_EXISTS, printable.print(page.createGraphics(), new PageFormat(), 0));
    }

    @Test
    public void rejectsMalformedOrUnknownCommands() throws Exception {
        assertTrue(failure("\033\020").contains("Chars < 33 not valid"));
        assertTrue(failure("\033*p0Y\033*p1_").contains("Char 95 not valid"));
        assertTrue(failure("\033(s10Wabc").contains("Run out of data in the middle of a data read of length 10"));
        assertTrue(failure("\033&l5J\033*p0Y").contains("Dummy Parameterised Command: &/l/J(5.0)"));
    }

    @Test
    public void patternReferencePointIsNotTakenForTheRasterResolution() throws Exception {
        assertTrue(failure("\033*p0Y\033*p0R").contains("Dummy Parameterised Command: */p/R(0.0)"));
    }

    @Test
    public void textWithoutAFontIsAnExecutionError() throws Exception {
        assertTrue(failure("\033*p0YH\r").contains("Font header not uploaded yet"));
    }

    @Test
    public void textNeedsTheDownloadedFontAndGlyphs() throws Exception {
        assertTrue(failure("\033*c1D\033*c65E\033(s17W\004\000\016\001\000\000\000\000\000\001\000\001\000\001\000\004\200\033*p0Y")
                .contains("Font header not uploaded yet"));
        releasePrevious();
        try {
            new PclPrintable(new FileInputStream("src/test/resources/pcl/undownloaded.pcl"))
                    .print(new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY).createGraphics(), new PageFormat(), 0);
            fail();
        } catch (PrinterException e) {
            assertTrue(e.getMessage().contains("Character Code 72 hasn't been loaded yet"));
        }
    }
}
