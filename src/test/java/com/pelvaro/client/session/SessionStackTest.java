package com.pelvaro.client.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.ConnectionCenter;
import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.SessionWindow;
import com.pelvaro.client.Ui.j2settings.SettingsDialog;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.widgets.ErrorDialog;

import com.pelvaro.sdk.security.socks.authentication.AWTGetCredentials;

import java.awt.Button;
import java.awt.Toolkit;
import java.awt.TextField;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import com.pelvaro.client.util.ScreenBounds;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.List;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.TlsFront;

/**
 * The stack as the program's start builds it, against the session server stand-in: it prints
 * what the client sends, and the test reads the client's answers there.
 */
public class SessionStackTest {
    /** The display channel's session start: 640x480 in 24-bit colour. */
    private static final String DISPLAY_START = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";
    /** The display driver's answer to it, as the stand-in prints it. */
    private static final String DISPLAY_ANSWER = "3a 05 00 15 44 33 22 11";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
        // The end of a session must not end the test's VM.
        ThreadTracker.disable();
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    /** The stand-in with the input lines, then the client at it. */
    private void connect(String... input) throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start(input), "-TransportReconnectDelay:5" });
    }

    /** The CA file that the client trusts (a test resource) **/
    private String caFile = "testca.crt";

    /**
     * The stand-in behind the TLS front that serves the keys of the given test resource (and asks
     * for the user and secret unless null), then the client through the front, trusting the test CA.
     */
    private void connectThroughTls(String keys, String user, String secret, String... input) throws Exception {
        String port = server.start(input);
        final SSLServerSocket front = TlsFront.listen(0,
                new File(getClass().getResource(keys).toURI()).getPath(), "changeit".toCharArray());
        Thread relay = new Thread(() -> {
            try {
                TlsFront.serve(front, user, secret);
            } catch (Exception closed) {
            }
        });
        relay.setDaemon(true);
        relay.start();
        JICA.main(new String[] { "-address:localhost:" + port, "-SSLEnable:on",
                "-SSLProxyHost:localhost:" + front.getLocalPort(), "-SSLNoCACerts:1", "-SSLCACert0:" + caFile });
    }

    @Test
    public void connectsLogsOnAndTheDisplayChannelAnswers() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 2000");
        server.await("client detect answer", 1, 10);
        server.await("client key check answer", 1, 10);
        server.await("client> module logon", 1, 10);
        // the display channel among the channels the client lists
        server.await("session open; client channels {", 1, 10);
        server.await("CTXTW=9", 1, 10);
        server.await(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void detectStringSplitAcrossReadsIsAnswered() throws Exception {
        ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        JICA.main(new String[] { "-address:127.0.0.1:" + listen.getLocalPort() });
        try (Socket s = listen.accept()) {
            s.setTcpNoDelay(true);
            s.getOutputStream().write(new byte[] { 127, 127, 'I' });
            Thread.sleep(300);
            s.getOutputStream().write(new byte[] { 'C', 'A', 0 });
            s.setSoTimeout(10000);
            byte[] answer = new byte[6];
            new DataInputStream(s.getInputStream()).readFully(answer);
            assertArrayEquals(new byte[] { 127, 127, 'I', 'C', 'A', 0 }, answer);
        } finally {
            listen.close();
        }
    }

    @Test
    public void applicationNameIsBrowsedOverHttpToItsServer() throws Exception {
        String browse = server.startBrowseService("Payroll=127.0.0.1:" + server.start("frame", "encrypt", "wait 2000"));
        JICA.main(new String[] { "-address:Payroll", "-HttpBrowserAddress:127.0.0.1:" + browse });
        server.await("session open", 1, 20);
    }

    @Test
    public void applicationNameIsBrowsedOverUdpToItsServer() throws Exception {
        String port = server.start("frame", "encrypt", "wait 2000");
        String browse = server.startBrowseService("Payroll=127.0.0.1:" + port);
        JICA.main(new String[] { "-address:Payroll:" + port, "-BrowserProtocol:UDP", "-TcpBrowserAddress:127.0.0.1:" + browse });
        server.await("session open", 1, 20);
    }

    @Test
    public void udpBrowserAddressWithAnEmptyPortDoesNotEndTheSearch() throws Exception {
        String port = server.start("frame", "encrypt", "wait 2000");
        String browse = server.startBrowseService("Payroll=127.0.0.1:" + port);
        JICA.main(new String[] { "-address:Payroll:" + port, "-BrowserProtocol:UDP", "-TcpBrowserAddress:127.0.0.1:,127.0.0.1:" + browse });
        server.await("session open", 1, 20);
    }

    @Test
    public void nameTheBrowserDoesNotKnowIsReportedAsUnresolved() throws Exception {
        JICA.main(new String[] { "-address:Nosuch", "-HttpBrowserAddress:127.0.0.1:" + server.startBrowseService("Payroll=127.0.0.1:1") });
        Window error = WindowProbe.showing(ErrorDialog.class, 20);
        assertTrue("no error dialog", error != null);
        String unresolved = MessageFormat.format(LocaleManager.engineStrings.getString("EXC_UNKNOWN_HOST"), "");
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(unresolved) && shown.contains("Nosuch"));
    }

    @Test
    public void driverCheckThatSaysWhyItCannotLoadGivesThatReason() throws Exception {
        LocaleManager.loadEngineStrings(java.util.Locale.ENGLISH);
        Method canLoad = Session.class.getDeclaredMethod("canLoadDriver", String.class, IcaProfileReader.class);
        canLoad.setAccessible(true);
        try {
            canLoad.invoke(null, "com.pelvaro.client.session.unloadable.GoneDriver", null);
            fail("the driver was let load");
        } catch (InvocationTargetException e) {
            // the check's own reason, not the generic load error that the stack reports as EXC_FATAL_STACK
            assertTrue(e.getCause().getClass().getName(), e.getCause() instanceof SessionFailure);
            assertEquals(LocaleManager.engineStrings.getString("EXC_SICA_LIBRARY_NOT_AVAILABLE"), e.getCause().getMessage());
        }
    }

    @Test
    public void levelTwoDataArrivesExpanded() throws Exception {
        connect("frame", "encrypt", "level 2", DISPLAY_START, "wait 2000");
        server.await(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void v3DataArrivesExpanded() throws Exception {
        connect("frame", "encrypt", "level 3", DISPLAY_START, "wait 2000");
        server.await(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void droppedConnectionIsConnectedAgain() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 500", "drop", DISPLAY_START, "wait 2000");
        server.await(DISPLAY_ANSWER, 1, 10);
        server.await("session open", 2, 20);
        server.await(DISPLAY_ANSWER, 2, 10);
    }

    @Test
    public void secureIcaSessionAgreesKeysAndTheDisplayChannelAnswersThroughRc5() throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "secure", DISPLAY_START, "wait 2000"),
                "-EncryptionLevelSession:EncRC5-128" });
        server.await("SecureICA keys agreed: level 40", 1, 20);
        // the display start went out encrypted; the answer came back encrypted
        server.await(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void secureIcaOfferWeakerThanAskedStopsTheSessionWithTheDriversError() throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "secure weak", DISPLAY_START),
                "-EncryptionLevelSession:EncRC5-128" });
        Window error = WindowProbe.showing(ErrorDialog.class, 20);
        assertTrue("no error dialog", error != null);
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.contains("Crypto offered by server is too weak"));
        assertTrue(server.printed(), !server.printed().contains("session open"));
    }

    @Test
    public void sessionRunsThroughTheTlsFront() throws Exception {
        connectThroughTls("/server.p12", null, null, "frame", "encrypt", DISPLAY_START, "wait 2000");
        // the display channel among the channels the client lists
        server.await("session open; client channels {", 1, 20);
        server.await("CTXTW=9", 1, 20);
        server.await(DISPLAY_ANSWER, 1, 10);
    }

    @Test
    public void caFileOfTwoCertificatesTrustsTheSecondToo() throws Exception {
        caFile = "bundle.crt"; // expired.crt, then testca.crt
        connectThroughTls("/server.p12", null, null, "frame", "encrypt", DISPLAY_START, "wait 2000");
        server.await(DISPLAY_ANSWER, 1, 20);
    }

    @Test
    public void relayThatAsksForCredentialsGetsThemFromThePrompt() throws Exception {
        connectThroughTls("/server.p12", "alice", "secret", "frame", "encrypt", DISPLAY_START, "wait 2000");
        Window prompt = WindowProbe.showing(AWTGetCredentials.WindowEventHandlingDialog.class, 20);
        assertTrue("no credentials prompt", prompt != null);
        final List<TextField> fields = WindowProbe.all(prompt, TextField.class);
        java.awt.EventQueue.invokeLater(() -> {
            fields.get(0).setText("alice");
            fields.get(1).setText("secret");
            fields.get(1).dispatchEvent(new ActionEvent(fields.get(1), ActionEvent.ACTION_PERFORMED, ""));
        });
        server.await("session open; client channels {", 1, 20);
        server.await("CTXTW=9", 1, 20);
        assertTrue(server.printed(), server.printed().contains("credentials of alice accepted"));
    }

    @Test
    public void certificateForAnotherNameStopsTheConnection() throws Exception {
        // other.p12: a certificate for "other.example" from the same CA
        connectThroughTls("/other.p12", null, null, "frame", "encrypt", DISPLAY_START);
        Window error = WindowProbe.showing(ErrorDialog.class, 20);
        assertTrue("no error dialog", error != null);
        String failed = MessageFormat.format(LocaleManager.engineStrings.getString("PRXY_SSL_ERROR"), "");
        String shown = WindowProbe.paragraphText(error);
        assertTrue(shown, shown.startsWith(failed));
        assertTrue(shown, shown.contains("issued to \"other.example\", not to \"localhost\""));
        assertTrue(server.printed(), !server.printed().contains("client detect answer"));
    }

    /** Connects with the display channel started; the session window's canvas once it is 640x480. */
    private DisplayCanvas sessionCanvas() throws Exception {
        connect("frame", "encrypt", DISPLAY_START, "wait 20000");
        server.await(DISPLAY_ANSWER, 1, 10);
        SessionWindow window = null;
        for (int i = 0; i < 100 && (window == null || window.getContentPane().getHeight() < 480); i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof SessionWindow && w.isShowing())
                    window = (SessionWindow) w;
        }
        assertTrue("no session window", window != null);
        // the 640x480 desktop asked for by the profile's default, not the splash's 16x16
        assertTrue(window.getSize().toString(), window.getContentPane().getWidth() >= 640);
        return WindowProbe.all(window.getContentPane(), DisplayCanvas.class).get(0);
    }

    @Test
    public void keysClicksAndMovesInTheWindowReachTheServer() throws Exception {
        final DisplayCanvas canvas = sessionCanvas();
        final long now = System.currentTimeMillis();
        java.awt.EventQueue.invokeLater(() -> {
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, now, KeyEvent.CTRL_MASK,
                    KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, now, 0,
                    KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, 'a'));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, now, 0, 320, 240, 0, false));
        });
        // a move goes with the driver's mouse timer, a press at once
        server.await("client> mouse: move at 32768,32768", 1, 10);
        java.awt.EventQueue.invokeLater(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
                now, InputEvent.BUTTON1_MASK, 160, 120, 1, false, MouseEvent.BUTTON1)));
        server.await("client> mouse: left down at 16384,16384", 1, 10);
        // left Ctrl by its key map code; a typed character by its code, down and up
        server.await("client> keyboard: key down code 0x04", 1, 10);
        server.await("client> keyboard: key up code 0x04", 1, 10);
        server.await("client> keyboard: char down code 0x61 'a'", 1, 10);
        server.await("client> keyboard: char up code 0x61 'a'", 1, 10);
    }

    @Test
    public void displayStartSizesTheWindowAndItsHotkeyOpensTheSettings() throws Exception {
        final DisplayCanvas canvas = sessionCanvas();
        // the settings hotkey: Alt with the keypad's star
        java.awt.EventQueue.invokeLater(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), KeyEvent.ALT_MASK, KeyEvent.VK_MULTIPLY, KeyEvent.CHAR_UNDEFINED)));
        assertTrue("no settings dialog", WindowProbe.showing(SettingsDialog.class, 10) != null);
    }

    @Test
    public void connectionCentreStartsTheSessionAndItsButtonOpensTheSettings() throws Exception {
        ConnectionCenter.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", "wait 20000") });
        server.await("session open", 1, 20);
        Button settings = null;
        for (Window w : Window.getWindows())
            for (Button b : WindowProbe.all(w, Button.class))
                if (b.isShowing() && b.getLabel().equals(LocaleManager.connectionCenterStrings.getString("SETTINGS")))
                    settings = b;
        assertTrue("no settings button", settings != null);
        final Button button = settings;
        java.awt.EventQueue.invokeLater(() -> button.dispatchEvent(
                new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand())));
        assertTrue("no settings dialog", WindowProbe.showing(SettingsDialog.class, 10) != null);
    }

    @Test
    public void clipboardTextGoesBothWays() throws Exception {
        // init, a format list of CF_TEXT, its data; later a request for the client's CF_TEXT
        connect("frame", "encrypt", "CTXCLIP 01 00 00 00 00 00", "wait 500", "CTXCLIP 03 00 01 00 01 00 00 00 00 00",
                "wait 500", "CTXCLIP 05 00 00 00 01 00 0d 00 00 00 \"Hello\" 0d 0a \"there\" 00", "wait 4000",
                "CTXCLIP 04 00 00 00 01 00 00 00", "wait 2000");
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        String text = null;
        for (int i = 0; i < 100 && !"Hello\nthere".equals(text); i++) {
            Thread.sleep(100);
            try {
                text = (String) clipboard.getData(DataFlavor.stringFlavor);
            } catch (Exception notYet) {
            }
        }
        assertEquals("Hello\nthere", text);
        clipboard.setContents(new StringSelection("ping"), null);
        server.await("..........ping.", 1, 10);
    }

    @Test
    public void audioSamplesReachTheOutputLine() throws Exception {
        // setup, a query of PCM and of a type 2, open 8000 Hz 8-bit mono, write 8 samples, close
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", "CTXCAM 00 00 00",
                "CTXCAM 05 07 06 00 02 00 01 00 00 00 02 00 00 00", "CTXCAM 01 00 01 00 00 00 00 00 00 00", "CTXCAM 03 00 08 00 08 00 00 00 80 a6 c6 dc e4 dc c6 a6",
                "CTXCAM 02 00", "wait 2000"), "-ClientAudio:on" });
        // the query's answer lists only the format that the output line takes
        server.await("82 07 06 00 01 00 01 00 00 00 ", 1, 10);
        server.await("audio line> 8 bytes of PCM_UNSIGNED 8000.0 Hz, 8 bit, mono, 1 bytes/frame: 80 a6 c6 dc e4 dc c6 a6", 1, 10);
        server.await("audio line> closed after 8 frames", 1, 10);
    }

    /** The client with the SDK channels named in its profile, as dotted section keys. */
    private void connectWithSdkChannels(String names, String... input) throws Exception {
        String examples = "com.pelvaro.client.sdkexamples.";
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start(input), "-global.ICA 3.0.SDKVirtualDrivers:" + names,
                "-global.Ping.DriverNameJava:" + examples + "ping.PingChannel",
                "-global.Mix.DriverNameJava:" + examples + "mix.b", "-global.Over.DriverNameJava:" + examples + "over.b" });
    }

    @Test
    public void sdkChannelsLoadAndAnswerTheServer() throws Exception {
        connectWithSdkChannels("Ping,Mix,Over", "frame", "encrypt",
                // ping 5 (16-byte header): answered with the count set to 1
                "CTXPING 01 00 05 00 10 00 00 00 78 56 34 12 00 00 00 00",
                // mix echo of 3 and 4 (total length 22, no payload): answered with 7
                "Mix 01 00 00 00 16 00 00 00 00 00 00 00 00 00 01 00 00 00 03 00 04 00",
                // over, counter 10: answered with 3, the channel and the counter + 7
                "CTXOVER 01 00 01 00 05 00 0a 00 01 00 00 00", "wait 3000");
        server.await("01 00 05 00 10 00 00 00 78 56 34 12 01 00 00 00", 1, 10);
        server.await("01 00 00 00 12 00 00 00 00 00 00 00 00 00 07 00", 1, 10);
        server.await("03 00 05 00 11 00", 1, 10);
    }

    @Test
    public void logonChannelAnswersTheChallengeWithTheFailureOfItsSecurityToken() throws Exception {
        JICA.main(new String[] { "-address:127.0.0.1:" + server.start("frame", "encrypt", "CTXSSPI 08 00 00 00 \"Kerberos\"", "wait 3000"),
                "-global.ICA 3.0.VirtualDriver:Thinwire3.0,SSPI",
                "-global.SSPI.DriverNameJava:com.pelvaro.client.module.vd.sspi.SSPIVirtualDriver" });
        server.await("CTXSSPI=", 1, 10);
        // no Kerberos here: an error (3) with the GSS-API's major and minor codes, 8 bytes
        server.await("client> CTXSSPI (slot", 1, 10);
        server.await("    0000  08 00 03 00", 1, 10);
    }

    @Test
    public void seamlessWindowShowsMovesTakesAClickAndCloses() throws Exception {
        // the seamless start names the work area that the client gives the server as its size
        Rectangle area = ScreenBounds.getWorkArea();
        String port = server.start("frame", "encrypt", DISPLAY_START,
                "CTXTW 9d 00 00 ff 80 00 00 00 81 e0 02 80", // the whole desktop blue
                "twi start " + area.width + " " + area.height, "twi open 7 80 40 300 200 \"Remote app\"",
                "wait 4000", "twi move 7 200 150 300 200", "wait 3000", "twi close 7", "wait 20000");
        JICA.main(new String[] { "-address:127.0.0.1:" + port, "-TWIMode:on" });
        Frame frame = null;
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && "Remote app".equals(f.getTitle()))
                    frame = f;
        }
        assertTrue("no seamless window", frame != null);
        assertEquals(new Rectangle(area.x + 80, area.y + 40, 300, 200), frame.getBounds());
        final Frame seamless = frame;
        final BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        java.awt.EventQueue.invokeAndWait(() -> {
            Graphics g = image.getGraphics();
            seamless.paint(g);
            g.dispose();
            seamless.dispatchEvent(new MouseEvent(seamless, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 50, 50, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(0xff0000ff, image.getRGB(150, 100));
        // the press reaches the server as a mouse report at the desktop point 130,90
        server.await("client> mouse: left down at ", 1, 10);
        for (int i = 0; i < 100 && frame.getX() != area.x + 200; i++)
            Thread.sleep(100);
        assertEquals(new Rectangle(area.x + 200, area.y + 150, 300, 200), frame.getBounds());
        for (int i = 0; i < 100 && frame.isShowing(); i++)
            Thread.sleep(100);
        assertTrue("the seamless window is still showing", !frame.isShowing());
    }

    @Test
    public void controlChannelAnswersTheServersSettingsQueryAndProgramRequest() throws Exception {
        // query of the largest data size, the session state and the enable flag; then a URL to open
        connect("frame", "encrypt", "CTXCTL 1c 00 00 00 04 00 03 00 03 00 08 00 00 01 00 00 05 00 08 00 01 00 00 00 06 00 08 00 01 00 00 00",
                "CTXCTL 1a 00 09 00 02 00 \"http://127.0.0.1/x.html\" 00", "wait 2000");
        server.await("client> control: settings answer, item 3: largest data 256, item 5: value 0, item 6: enabled 1", 1, 10);
        // no browser is started for it on this platform
        server.await("client> control: open program answer 1 (not opened)", 1, 10);
    }

    @Test
    public void imageChunkIsStoredAndDrawnFromTheDisplaysCache() throws Exception {
        java.awt.image.BufferedImage jpeg = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = jpeg.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 64, 64);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(16, 16, 32, 32);
        File file = home.newFile("image.jpg");
        javax.imageio.ImageIO.write(jpeg, "jpeg", file);
        // chunk 5, then a JPEG cache (1) with chunk 5 as its key, copied to 10,20 as 64x64
        connect("frame", "encrypt", DISPLAY_START, "wait 1000", "chunk 5 " + file, "CTXTW b8 01 00 00 01 01 00 00 00",
                "CTXTW ba 05 00 00 01 00 00", "CTXTW b7 01 00 00 00 80 14 00 0a 80 40 00 40", "wait 20000");
        java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 300 && !near(shown.getRGB(42, 52), 0x0000FF); i++) {
            Thread.sleep(100);
            // each showing session window, in case a window of an earlier test is still closing
            for (Window w : Window.getWindows())
                if (w instanceof SessionWindow && w.isShowing() && !near(shown.getRGB(42, 52), 0x0000FF)) {
                    final DisplayCanvas paint = WindowProbe.all((SessionWindow) w, DisplayCanvas.class).get(0);
                    WindowProbe.onEdt(() -> {
                        java.awt.Graphics into = shown.getGraphics();
                        into.setClip(0, 0, 640, 480);
                        paint.paint(into);
                        return null;
                    });
                }
        }
        assertTrue("centre " + Integer.toHexString(shown.getRGB(42, 52)), near(shown.getRGB(42, 52), 0x0000FF));
        assertTrue("edge " + Integer.toHexString(shown.getRGB(12, 22)), near(shown.getRGB(12, 22), 0xFF0000));
    }

    /** Whether each colour component of rgb is within 32 of expected's (JPEG is lossy). */
    private static boolean near(int rgb, int expected) {
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > 32)
                return false;
        return true;
    }
}
