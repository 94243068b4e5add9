package com.pelvaro.client.connections;

import com.pelvaro.client.Ui.WindowProbe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ApplicationList;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;
import com.pelvaro.client.session.StandInServer;

import java.awt.Frame;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The farm logs on through the farm channel (CTXPN), reads its applications and launches one; the server's updates. */
public class FarmChannelJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Rule
    public StandInServer server = new StandInServer();

    @Before
    public void setUp() {
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void farmLogsOnListsItsApplicationsAndLaunchesOne() throws Exception {
        String port = server.start("frame", "encrypt", "pn logon", "pn state 0", "pn farm Lab", "wait 1500",
                "pn launch Office\\Excel", "wait 500", "pn apps Office\\Excel;Office\\Word", "wait 5000");

        ApplicationList apps = farm(port).refreshApplications();

        server.await("farm channel: credentials, saved password 0, user alice, domain LAB, logon type 1", 10);
        server.await("farm channel: update request, method 1, status 3", 10);
        assertEquals(2, apps.size());
        assertTrue(apps.containsKey("Office\\Excel") && apps.containsKey("Office\\Word"));
        // the server's launch entry opens a session window for it (-address:Excel -initialprogram:#Excel)
        for (int i = 0; i < 100 && !hasFrame("Excel"); i++)
            Thread.sleep(100);
        assertTrue(hasFrame("Excel"));
    }

    @Test
    public void anEntryTheServerMarksRemovedIsRemovedFromTheFarm() throws Exception {
        String port = server.start("frame", "encrypt", "pn logon", "pn state 0", "pn farm Lab", "wait 1500",
                "pn apps Office\\Excel;Office\\Word", "wait 1500",
                "pn logon", "pn state 0", "pn farm Lab", "wait 1500",
                "pn apps more Office\\Excel", "pn apps removed Office\\Word", "wait 1500");
        ProgramNeighborhoodFarm farm = farm(port);
        assertEquals(2, farm.refreshApplications().size());
        server.await("connection closed", 10); // the farm has its list and ends its session
        Thread.sleep(500);

        ApplicationList apps = farm.refreshApplications();

        assertTrue(((ServerEntry) apps.get("Office\\Word")).isFlagged());
        assertFalse(((ServerEntry) apps.get("Office\\Excel")).isFlagged());
    }

    @Test
    public void anotherUserWithTheSamePasswordGetsTheFarmsListAnew() throws Exception {
        String port = server.start("frame", "encrypt", "pn logon", "pn state 0", "pn farm Lab", "wait 1500",
                "pn apps Office\\Excel;Office\\Word", "wait 1500",
                "pn logon", "pn state 0", "pn farm Lab", "wait 1500", "pn apps Office\\Excel", "wait 1500");
        ProgramNeighborhoodFarm farm = farm(port);
        assertEquals(2, farm.refreshApplications().size());
        server.await("connection closed", 10);
        Thread.sleep(500);
        // the user changes, and the same password is given again
        farm.setPassword("secret");
        farm.setUsername("bob");
        farm.setPassword("secret");

        farm.getApplications();

        server.await("farm channel: update request, method 1, status 3", 2, 10);
    }

    @Test
    public void aFolderOfTheFarmGetsTheApplicationsItRefreshed() throws Exception {
        String port = server.start("frame", "encrypt", "pn logon", "pn state 0", "pn farm Lab", "wait 1500",
                "pn apps Office\\Excel;Office\\Word", "wait 5000");
        ProgramNeighborhoodFarm farm = farm(port);

        ApplicationList apps = new SubscribedItem("Office", farm, farm.getProfile(), farm).getProgramEntry();

        assertEquals(2, apps.size());
    }

    /** A farm with the user's logon given, as the browser keeps it. */
    private static ProgramNeighborhoodFarm farm(String port) {
        PlatformInfo.detectPlatform();
        ConfigStore store = ConfigStore.fromArgs(new String[] { "-address:127.0.0.1:" + port, "-Username:alice",
                "-Domain:LAB", "-Password:secret" });
        LocaleManager.loadEngineStrings(Locale.ENGLISH);
        LocaleManager.loadPnStrings(Locale.ENGLISH);
        SessionManager sessions = new SessionManager(null);
        ProgramNeighborhoodFarm farm = new ProgramNeighborhoodFarm("Lab", store, sessions);
        farm.setListener(new FarmListener(store, sessions));
        return farm;
    }

    private static boolean hasFrame(String title) {
        for (Frame f : Frame.getFrames())
            if (f.getTitle() != null && f.getTitle().startsWith(title))
                return true;
        return false;
    }
}
