package com.pelvaro.client.Ui.j2settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The drive mapping page and its drive dialog, saved through the profile as the dialog saves. */
public class DriveMappingJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** The pages as the dialog builds them: it hands the bundles to DialogUtil first. */
    static FileProfile pageProfile(File dir) throws Exception {
        FileProfile profile = WindowProbe.profile(dir);
        DialogUtil.initBundles(LocaleManager.engineStrings, LocaleManager.configStrings);
        return profile;
    }

    @Test
    public void addedDriveIsSavedAndListedOnTheNextStart() throws Exception {
        FileProfile profile = pageProfile(home.getRoot());
        File folder = home.newFolder("share");
        DriveMappingPanel page = onEdt(() -> new DriveMappingPanel(profile));
        Window dialog = add(page);
        onEdt(() -> {
            all(dialog, JComboBox.class).get(0).setSelectedItem("H:");
            all(dialog, JTextField.class).get(0).setText(folder.getPath());
            return null;
        });
        click(dialog, "OK");
        for (int i = 0; i < 50 && dialog.isShowing(); i++)
            Thread.sleep(100);
        onEdt(() -> {
            page.save();
            profile.save();
            return null;
        });

        FileProfile next = WindowProbe.profile(home.getRoot());
        String path = folder.getCanonicalPath() + File.separator;
        assertEquals(path, next.getStringWithDefault("user", "WFClient", "DrivePathH", null));
        assertEquals("yes", next.getStringWithDefault("user", "WFClient", "DriveEnabledH", null));
        assertEquals("0", next.getStringWithDefault("user", "WFClient", "DriveWriteAccessH", null));
        DriveMappingPanel reopened = onEdt(() -> new DriveMappingPanel(next));
        assertEquals(path, DriveMappingPanel.getTable(reopened).getValueAt(0, 1));
    }

    @Test
    public void emptyOrMissingFolderShowsTheDialogsMessage() throws Exception {
        FileProfile profile = pageProfile(home.getRoot());
        DriveMappingPanel page = onEdt(() -> new DriveMappingPanel(profile));
        Window dialog = add(page);
        assertEquals("SP_CDM_PATH_MISSING", messageAfterOk(dialog, ""));
        assertEquals("SP_CDM_PATH_WRONG", messageAfterOk(dialog, new File(home.getRoot(), "gone").getPath()));
        click(dialog, "Cancel");
    }

    @Test
    public void changingTheLetterDropsTheOldLettersKeys() throws Exception {
        FileProfile profile = pageProfile(home.getRoot());
        profile.setStringInSection("user", "WFClient", "DrivePathC", "/tmp/", true);
        profile.setStringInSection("user", "WFClient", "DriveEnabledC", "yes", true);
        DriveMappingPanel page = onEdt(() -> new DriveMappingPanel(profile));
        onEdt(() -> {
            DriveTableModel model = (DriveTableModel) DriveMappingPanel.getTable(page).getModel();
            model.updateEntry(0, 'D', "/tmp/", false, true);
            page.save();
            profile.save();
            return null;
        });
        FileProfile next = WindowProbe.profile(home.getRoot());
        assertNull(next.getStringWithDefault("user", "WFClient", "DrivePathC", null));
        assertEquals("/tmp/", next.getStringWithDefault("user", "WFClient", "DrivePathD", null));
    }

    /** Presses the page's Add button and returns the drive dialog it opens. */
    private static Window add(DriveMappingPanel page) throws Exception {
        EventQueue.invokeLater(() -> {
            for (JButton b : all(page, JButton.class))
                if (b.getActionCommand().equals("Add"))
                    b.doClick();
        });
        return waitFor(JRadioButton.class);
    }

    /** Types the folder, presses OK and returns the key of the message shown, then closes it. */
    private static String messageAfterOk(Window dialog, String folder) throws Exception {
        onEdt(() -> {
            all(dialog, JTextField.class).get(0).setText(folder);
            return null;
        });
        click(dialog, "OK");
        Window box = waitFor(JOptionPane.class, dialog);
        Object message = onEdt(() -> all(box, JOptionPane.class).get(0).getMessage());
        click(box, "OK");
        for (String key : new String[] {"SP_CDM_PATH_MISSING", "SP_CDM_PATH_WRONG"})
            if (LocaleManager.configStrings.getString(key).equals(message))
                return key;
        return String.valueOf(message);
    }

    private static void click(Window window, String text) {
        for (JButton b : all(window, JButton.class))
            if (b.getText().equals(text)) {
                EventQueue.invokeLater(b::doClick);
                return;
            }
        throw new AssertionError("no button " + text);
    }
}
