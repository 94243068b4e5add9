package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.Ui.WindowProbe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.session.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LpdServer;

/**
 * The printer channel as the session loads it: the server stand-in sends print jobs on CTXCPM
 * for the printers of the profile's LocalClientPrinters, and prints the client's answers.
 */
public class PrinterChannelTest {

    /** One home for the class: the client resolves its ini folder once a VM. */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static File printed;

    @Rule
    public StandInServer server = new StandInServer();


    @BeforeClass
    public static void writeProfile() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
        printed = new File(home.getRoot(), "office.prn");
        File ini = new File(home.getRoot(), ".citrix");
        ini.mkdirs();
        Files.write(new File(ini, "appsrv.ini").toPath(), ("[LocalClientPrinters]\nOffice=\nConsole=\nLpd=\nPng=\n"
                + "[Console]\nPort=stdout\n"
                + "[Office]\nPort=file#" + printed.getPath() + "\n"
                + "[Lpd]\nPort=lpr#localhost:raw\n"
                + "[Png]\nPort=javaprinter#PNG files\nUpdDriver=PCL4\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    /** The stand-in with the printer channel lines, then the client at it. */
    private void printThroughSession(String... lines) throws Exception {
        final String[] args = new String[lines.length + 3];
        args[0] = "frame";
        args[1] = "encrypt";
        args[2] = "wait 1000";
        for (int i = 0; i < lines.length; i++)
            args[i + 3] = lines[i].startsWith("wait") ? lines[i] : "CTXCPM " + lines[i];
        JICA.main(new String[] {"-address:127.0.0.1:" + server.start(args), "-CDMPromptAlways:false"});
    }

    /** Open by name (0x41): request id, name length, then the name in UTF-16LE. */
    private static String open(int id, String name) {
        return String.format("41 %02x %02x 00 ", id, 2 * name.length()) + hex(name.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Write (0x44) on handle 0: request id, handle, length, data. */
    private static String write(int id, byte[] data) {
        return String.format("44 %02x 00 00 %02x %02x ", id, data.length & 0xff, data.length >> 8) + hex(data);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x ", x & 0xff));
        return s.toString();
    }

    @Test
    public void fileJobLandsInTheFile() throws Exception {
        printThroughSession(open(1, "Office"), "wait 200", write(2, "hello office".getBytes()), "wait 200", "42 03 00 00");
        server.await("c1 01 00 00 00 00", 15);
        server.await("c4 02 00 00 0c 00", 15);
        server.await("c2 03 00 00", 15);
        assertEquals("hello office", new String(Files.readAllBytes(printed.toPath())));
    }

    @Test
    public void stdoutJobIsPrintedOnTheOutput() throws Exception {
        printThroughSession(open(1, "Console"), "wait 200", write(2, "printed on stdout\n".getBytes()), "wait 200", "42 03 00 00");
        server.await("c2 03 00 00", 15);
        server.await("printed on stdout\n", 15);
    }

    @Test
    public void unlistedPrinterIsRefused() throws Exception {
        printThroughSession(open(1, "Nowhere"));
        // the status answer: error 8, 2, no handle
        server.await("c1 01 08 02 ff ff", 15);
    }

    @Test
    public void writeOnAClosedHandleIsRefused() throws Exception {
        printThroughSession(write(2, "no job".getBytes()));
        // the write answer: error 14, 255, nothing written
        server.await("c4 02 0e ff 00 00", 15);
    }

    @Test
    public void serverAddedPrinterIsRefusedWhenTheUserSaysNo() throws Exception {
        String name = "Far", port = "../far.prn";
        // add (0x49): request id, the byte lengths of name, driver, port and comment, flags, then the strings
        String add = String.format("49 05 %02x 00 %02x 00 00 00 00 00 ", 2 * name.length(), 2 * port.length())
                + hex(name.getBytes(StandardCharsets.UTF_16LE)) + hex(port.getBytes(StandardCharsets.UTF_16LE));
        printThroughSession(add, "wait 200", open(6, name));
        assertTrue("no print prompt", WindowProbe.press(LocaleManager.engineStrings.getString("NO"), 20));
        server.await("c9 05 03 05", 15);
        // the printer was not kept: opening it finds no such printer
        server.await("c1 06 08 02 ff ff", 15);
        assertFalse(new String(Files.readAllBytes(new File(home.getRoot(), ".citrix/appsrv.ini").toPath())).contains(name));
    }

    @Test
    public void lprJobReachesTheDaemon() throws Exception {
        // the client's LPR code always goes to port 515
        final ServerSocket lpd;
        try {
            lpd = LpdServer.listen(515);
        } catch (IOException inUseOrNotAllowed) {
            Assume.assumeNoException(inUseOrNotAllowed);
            return;
        }
        final File spool = home.newFolder("spool");
        Thread daemon = new Thread(() -> {
            try {
                LpdServer.serve(lpd, spool);
            } catch (IOException e) {
            }
        });
        daemon.setDaemon(true);
        daemon.start();
        try {
            printThroughSession(open(1, "Lpd"), "wait 200", write(2, "to the queue\n".getBytes()), "wait 200", "42 03 00 00");
            server.await("c2 03 00 00", 15);
            server.await("lpd: queue raw, data file", 15);
        } finally {
            lpd.close();
        }
        File[] data = spool.listFiles((dir, name) -> name.startsWith("df"));
        assertEquals(1, data.length);
        assertEquals("to the queue\n", new String(Files.readAllBytes(data[0].toPath())));
    }

    /**
     * A PCL job without orientation or copies, with a fractional column width and a character
     * code above 127: the renderer draws it on the default printer, the PNG stand-in.
     */
    @Test
    public void pclJobIsRenderedOnThePrinter() throws Exception {
        byte[] job = Files.readAllBytes(new File("src/test/resources/pcl/channel.pcl").toPath());
        String name = "Png [UPD:PCL4]";
        List<String> lines = new ArrayList<String>();
        // the driver list, then the server's update that takes PCL4 for it
        lines.add("4c 05");
        lines.add("wait 200");
        lines.add("4d 06 01 00 0a 00 05 01 00 01 \"PCL4\" 00 00");
        lines.add("wait 200");
        lines.add(open(7, name));
        for (int at = 0, id = 8; at < job.length; at += 200, id++) {
            lines.add("wait 100");
            lines.add(write(id, Arrays.copyOfRange(job, at, Math.min(job.length, at + 200))));
        }
        lines.add("wait 200");
        lines.add("42 20 00 00");
        printThroughSession(lines.toArray(new String[0]));
        server.await("cc 05 00 00 01 00", 15);
        server.await("cd 06 00 00", 15);
        server.await("c1 07 00 00 00 00", 15);
        server.await("c2 20 00 00", 15);
        server.await("Page 1: ", 15);
        Matcher page = Pattern.compile("Page 1: (.*)").matcher(server.printed());
        page.find();
        File file = new File(page.group(1).trim());
        BufferedImage image = ImageIO.read(file);
        file.delete();
        // 150 dpi: "H" at column 4 (10/120 inch each), then "H" and the glyph of code 201 at 1 inch
        assertTrue(dark(image, 45, 230, 65, 251) > 50);
        assertTrue(dark(image, 150, 230, 166, 251) > 50);
        assertTrue(dark(image, 167, 230, 185, 251) > 50);
    }

    private static int dark(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((image.getRGB(x, y) & 0xff) < 128)
                    n++;
        return n;
    }
}
