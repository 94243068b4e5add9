package com.pelvaro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.application.LoginBox;
import com.pelvaro.client.help.AboutFrame;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.pn.UI.AWT.ItemContainerPanel;
import com.pelvaro.client.pn.UI.AWT.customwidgets.ImageButton;
import com.pelvaro.client.pn.UI.AWT.customwidgets.MultiLineLabel;
import com.pelvaro.client.pn.UI.NeighborhoodNodeHandler;
import com.pelvaro.client.session.StandInServer;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/** The farm browser from its start, pn.main, against the session server stand-in's farm channel. */
public class FarmBrowserJobTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    /** One farm session: the logon box, the farm's name, then its applications after the client asks. */
    private static final String[] FARM_SESSION = {"pn logon", "wait 2500", "pn state 0", "pn farm TestFarm",
            "wait 1000", "pn apps Office\\Excel;Office\\Word", "wait 1500"};

    @BeforeClass
    public static void setUpClass() {
        // the ini folder is resolved once a VM, so every test of the class shares this home
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
    }

    @Before
    public void setUp() {
        // each test starts with no saved farms
        File[] saved = FileProfile.resolveIniDir(null).listFiles();
        for (int i = 0; saved != null && i < saved.length; i++)
            saved[i].delete();
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void listsTheFarmsApplicationsAndLaunchesOne() throws Exception {
        String[] input = new String[4 + 2 * FARM_SESSION.length];
        input[0] = "frame";
        input[1] = "encrypt";
        System.arraycopy(FARM_SESSION, 0, input, 2, FARM_SESSION.length);
        System.arraycopy(FARM_SESSION, 0, input, 2 + FARM_SESSION.length, FARM_SESSION.length);
        // the launched application's session: the display starts, and the session window shows
        input[input.length - 2] = "CTXTW 90 02 44 33 22 11 05 81 e0 02 80 10 08 80 40 00 00";
        input[input.length - 1] = "wait 3000";
        String port = server.start(input);
        String browser = server.startBrowseService("Excel=127.0.0.1:" + port);
        File ini = FileProfile.resolveIniDir(null);
        try (FileWriter w = new FileWriter(new File(ini, "appsrv.ini"))) {
            w.write("[WFClient]\nHttpBrowserAddress=127.0.0.1:" + browser + "\n");
        }
        start("-address:127.0.0.1:" + port);

        // the farm asks for the user's logon
        Window box = WindowProbe.showing(LoginBox.class, 20);
        assertNotNull("no logon box", box);
        List<TextField> fields = WindowProbe.all(box, TextField.class);
        WindowProbe.onEdt(() -> {
            fields.get(0).setText("alice");
            fields.get(1).setText("secret");
            fields.get(2).setText("LAB");
            Button ok = WindowProbe.all(box, Button.class).get(0);
            ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
            return null;
        });
        server.await("farm channel: credentials, saved password 0, user alice, domain LAB, logon type 1", 10);
        server.await("farm channel: update request, method 1, status 3", 10);
        boolean named = false;
        for (Frame f : Frame.getFrames())
            named |= ("Connecting to 127.0.0.1:" + port).equals(f.getTitle());
        assertTrue("the farm's connecting window names no address", named);

        // the browser's frame lists the farm; Refresh fetches its list again, Open shows its folder
        Frame frame = (Frame) WindowProbe.waitFor(ItemContainerPanel.class);
        up(frame);
        command(frame, "VIEW", "REFRESH", "TestFarm");
        server.await("farm channel: update request, method 1, status 3", 2, 20);
        server.await("connection closed", 2, 20); // the farm has its list and ends its session
        command(frame, "FILE", "OPEN", "TestFarm");
        command(frame, "FILE", "OPEN", "Office");
        assertNotNull(item(frame, "Word"));
        // Help -> About: the version and build lines over the blank image, at the image's size
        command(frame, "HELP", "ABOUT_PROGRAM_NEIGHBORHOOD", null);
        Window about = WindowProbe.showing(AboutFrame.class, 10);
        assertTrue("About at " + about.getSize(), about.getWidth() > 200 && about.getHeight() > 100);

        // launching an application opens its session window, at the address the browser gives for it
        command(frame, "FILE", "OPEN", "Excel");
        server.await("<UnspecifiedName>Excel</UnspecifiedName>", 10);
        server.await("CTXTW=", 20);
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++, Thread.sleep(100))
            for (Frame f : Frame.getFrames())
                shown |= f.isShowing() && f.getTitle().startsWith("Excel");
        StringBuilder seen = new StringBuilder();
        for (Frame f : Frame.getFrames())
            seen.append(f.isShowing()).append(':').append(f.getTitle()).append('|');
        assertTrue("no session window for Excel: " + seen, shown);
    }

    @Test
    public void aFarmThatDoesNotAnswerShowsTheCodesMessage() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        start("-address:127.0.0.1:" + port, "-Username:alice", "-Domain:LAB");
        // the start loads the strings on its own thread
        for (int i = 0; i < 100 && LocaleManager.pnStrings == null; i++)
            Thread.sleep(100);
        String expected = LocaleManager.pnStrings.getString("PN_NO_APPS_AVAILABLE").substring(0, 25);
        boolean shown = false;
        for (int i = 0; i < 200 && !shown; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                shown |= w.isShowing() && text(w).contains(expected);
        StringBuilder seen = new StringBuilder();
        for (Window w : Window.getWindows())
            seen.append(w.isShowing()).append(':').append(text(w)).append('|');
        assertTrue("no message that the farm has no applications: " + seen, shown);
    }

    private static void start(String... args) {
        // pn.main waits for the first farm's list, so it runs on its own thread
        Thread main = new Thread(() -> pn.main(args));
        main.setDaemon(true);
        main.start();
    }

    private static ItemContainerPanel panel(Frame frame) {
        return WindowProbe.all(frame, ItemContainerPanel.class).get(0);
    }

    /** The item shown for the named node, waited for. */
    private static NeighborhoodNodeHandler item(Frame frame, String name) throws Exception {
        for (int i = 0; i < 200; i++, Thread.sleep(100))
            for (Component c : WindowProbe.onEdt(() -> WindowProbe.all(frame, Component.class)))
                if (c instanceof NeighborhoodNodeHandler && c.isShowing()
                        && name.equals(((NeighborhoodNodeHandler) c).getNode().getName()))
                    return (NeighborhoodNodeHandler) c;
        throw new AssertionError("no item " + name);
    }

    /** Selects the named item (if any), then chooses the menu's command, as the user does. */
    private static void command(Frame frame, String menu, String command, String name) throws Exception {
        NeighborhoodNodeHandler target = name == null ? null : item(frame, name);
        WindowProbe.onEdt(() -> {
            if (target != null)
                panel(frame).selectItem(target);
            MenuBar bar = frame.getMenuBar();
            for (int m = 0; m < bar.getMenuCount(); m++) {
                Menu items = bar.getMenu(m);
                if (!items.getLabel().equals(LocaleManager.pnStrings.getString(menu)))
                    continue;
                for (int i = 0; i < items.getItemCount(); i++) {
                    MenuItem item = items.getItem(i);
                    if (item.getLabel().equals(LocaleManager.pnStrings.getString(command)))
                        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
                }
            }
            return null;
        });
    }

    /** Clicks the tool bar's first button, Up, from the custom connections to the farms. */
    private static void up(Frame frame) throws Exception {
        WindowProbe.onEdt(() -> {
            ImageButton up = WindowProbe.all(frame, ImageButton.class).get(0);
            for (int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_CLICKED})
                up.dispatchEvent(new MouseEvent(up, id, System.currentTimeMillis(), 0, 2, 2, 1, false));
            return null;
        });
        item(frame, "TestFarm");
    }

    private static String text(Window w) throws Exception {
        StringBuilder all = new StringBuilder(w instanceof Frame ? ((Frame) w).getTitle() : "");
        for (java.awt.Label l : WindowProbe.all(w, java.awt.Label.class))
            all.append(' ').append(l.getText());
        Field text = MultiLineLabel.class.getDeclaredField("text");
        text.setAccessible(true);
        for (MultiLineLabel l : WindowProbe.all(w, MultiLineLabel.class))
            all.append(' ').append(text.get(l));
        return all.append(' ').append(WindowProbe.paragraphText(w)).toString();
    }
}
