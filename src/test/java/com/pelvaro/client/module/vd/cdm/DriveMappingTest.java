package com.pelvaro.client.module.vd.cdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvaro.JICA;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.session.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drive M mapped to a folder through the user's settings file, and the session server stand-in
 * asking for it over the drive mapping channel.
 */
public class DriveMappingTest {

    /** One home for the class: the settings folder is found once a VM. */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private File drive;

    @Rule
    public StandInServer server = new StandInServer();

    @Before
    public void setUp() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        ThreadTracker.disable();
        drive = Files.createTempDirectory(home.getRoot().toPath(), "drive").toFile();
        Files.write(new File(drive, "a.txt").toPath(), "text of a".getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void tearDown() throws Exception {
        WindowProbe.disposeAll();
    }

    /** Maps M to the folder, write access as given (0 allowed, 1 refused). */
    private void mapDrive(int writeAccess) throws Exception {
        File settings = new File(home.getRoot(), ".citrix");
        settings.mkdirs();
        String ini = "[WFClient]\nDriveEnabledM=yes\nDrivePathM=" + drive.getPath() + File.separator
                + "\nDriveReadAccessM=0\nDriveWriteAccessM=" + writeAccess + "\n";
        Files.write(new File(settings, "appsrv.ini").toPath(), ini.getBytes(StandardCharsets.US_ASCII));
    }

    /** The stand-in with the input lines, then the client at it with the options. */
    private void connect(String[] options, String... input) throws Exception {
        String[] jica = new String[options.length + 1];
        jica[0] = "-address:127.0.0.1:" + server.start(input);
        System.arraycopy(options, 0, jica, 1, options.length);
        JICA.main(jica);
    }

    @Test
    public void serverListsReadsAndWritesTheMappedFolder() throws Exception {
        mapDrive(0);
        connect(new String[] { "-CDMPromptAlways:false" }, "frame", "encrypt",
                "cdm list M:\\*", "cdm read M:\\a.txt", "cdm write M:\\new.txt \"from the server\"", "wait 2000");
        // the session comes up with the drive channel among its channels
        server.await("session open; client channels {", 20);
        server.await("CTXCDM=10", 1);
        server.await("cdm list M:\\*: status 4609, 3 entries", 10);
        server.await("    a.txt, 9 bytes", 1);
        server.await("cdm read M:\\a.txt: status 0, 9 bytes: \"text of a\"", 10);
        server.await("cdm write M:\\new.txt: status 0, 15 bytes written", 10);
        assertEquals("from the server", new String(Files.readAllBytes(new File(drive, "new.txt").toPath()),
                StandardCharsets.US_ASCII));
    }

    /** A listing of more entries than the server takes a reply goes on in the next requests. */
    @Test
    public void listingLongerThanTheEntryLimitGoesOn() throws Exception {
        Files.write(new File(drive, "b.txt").toPath(), new byte[1]);
        Files.write(new File(drive, "c.txt").toPath(), new byte[1]);
        CdmChannel channel = new CdmChannel();
        channel.mapDrive('M', drive.getPath(), false, false, true, false);
        ReflectiveDriveHandler handler = new ReflectiveDriveHandler(channel, null);
        // ".", "..", a.txt, b.txt and c.txt, two entries a reply: count at 8, handle at 2, status at 6
        byte[] reply = handler.listDirectory(1, 0, 1000, 2, "M:\\*");
        assertEquals(2, reply[8]);
        reply = handler.continueListing(2, reply[2] & 0xFF | (reply[3] & 0xFF) << 8, 1000, 2);
        assertEquals(2, reply[8]);
        reply = handler.continueListing(3, reply[2] & 0xFF | (reply[3] & 0xFF) << 8, 1000, 2);
        assertEquals(1, reply[8]);
        assertEquals(4609, reply[6] & 0xFF | (reply[7] & 0xFF) << 8);
    }

    /** Create-or-truncate (disposition 5) of a file that is not there yet creates it. */
    @Test
    public void createOrTruncateCreatesAMissingFile() throws Exception {
        CdmChannel channel = new CdmChannel();
        channel.mapDrive('M', drive.getPath(), false, false, true, false);
        ReflectiveDriveHandler handler = new ReflectiveDriveHandler(channel, null);
        // access 2 (write); the status is at 4
        byte[] reply = handler.createOrOpenFile(1, 2, 5, 0, 0, 0, "M:\\new.txt");
        assertEquals(0, reply[4] & 0xFF | (reply[5] & 0xFF) << 8);
        assertTrue(new File(drive, "new.txt").exists());
    }

    /** A name with a leading dot keeps one short name, and the short name leads back to it. */
    @Test
    public void dotNameKeepsItsShortName() throws Exception {
        CdmChannel channel = new CdmChannel();
        channel.mapDrive('M', drive.getPath(), false, false, true, false);
        ShortNameMapper mapper = new ShortNameMapper(channel);
        String shortName = mapper.mapName(".profile", "Cp1252");
        assertEquals(shortName, mapper.mapName(".profile", "Cp1252"));
        String path = mapper.resolvePath("M:\\" + shortName.substring(0, shortName.indexOf(0)), false);
        assertEquals(".profile", new File(path).getName());
    }

    /** A file changed in summer time is stamped with its local hour, also just after midnight. */
    @Test
    public void summerTimeStampKeepsItsHour() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            File file = new File(drive, "a.txt");
            file.setLastModified(new GregorianCalendar(2020, Calendar.JULY, 1, 0, 30, 0).getTimeInMillis());
            // DOS date 2020-07-01 in the high 16 bits, DOS time 00:30:00 in the low ones
            assertEquals((long) (40 << 9 | 7 << 5 | 1) << 16 | 30 << 5,
                    new ShortNameMapper(new CdmChannel()).getDosTimestamp(file));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A pattern matches as the server means it: up to its first wildcard, in either case. */
    @Test
    public void patternMatchesUpToItsFirstWildcardInAnyCase() throws Exception {
        CdmChannel channel = new CdmChannel();
        channel.mapDrive('M', drive.getPath(), false, false, true, false);
        ReflectiveDriveHandler handler = new ReflectiveDriveHandler(channel, null);
        // ".", ".." and a.txt; the count is at 8
        assertEquals(3, handler.listDirectory(1, 0, 1000, 10, "M:\\a*.t?t")[8]);
        assertEquals(3, handler.listDirectory(2, 0, 1000, 10, "M:\\A*")[8]);
    }

    @Test
    public void pathsOutsideTheMappedFolderAreRefused() throws Exception {
        mapDrive(0);
        Files.write(new File(home.getRoot(), "outside.txt").toPath(), "outside".getBytes(StandardCharsets.US_ASCII));
        connect(new String[] { "-CDMPromptAlways:false" }, "frame", "encrypt",
                "cdm read M:\\..\\outside.txt", "cdm list M:\\sub\\..\\..\\*", "wait 2000");
        server.await("cdm read M:\\..\\outside.txt: open refused, status 776", 20);
        server.await("cdm list M:\\sub\\..\\..\\*: status 776, 0 entries", 10);
    }

    @Test
    public void readOnlyDriveRefusesTheWrite() throws Exception {
        mapDrive(1);
        connect(new String[] { "-CDMPromptAlways:false" }, "frame", "encrypt",
                "cdm write M:\\new.txt \"from the server\"", "cdm read M:\\a.txt", "wait 2000");
        server.await("cdm write M:\\new.txt: create refused, status 1283", 20);
        server.await("cdm read M:\\a.txt: status 0", 10);
        assertFalse(new File(drive, "new.txt").exists());
    }

    @Test
    public void promptAnsweredNoRefusesTheDrive() throws Exception {
        mapDrive(0);
        connect(new String[0], "frame", "encrypt", "cdm list M:\\*", "wait 2000");
        assertTrue("no access prompt", WindowProbe.press(LocaleManager.engineStrings.getString("NO"), 20));
        server.await("cdm list M:\\*: status 1283, 0 entries", 10);
    }
}
