package com.pelvaro.client.Ui.j2settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The 9.5 entry that the Swing connection centre calls by name: the dialog over the user's files. */
public class UserSettingsJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            SettingsDialog.hideDialog();
            return null;
        });
        WindowProbe.disposeAll();
    }

    @Test
    public void showReadsTheUserFilesAndKeepsOneDialog() throws Exception {
        FileProfile saved = WindowProbe.profile(home.getRoot());
        saved.setStringInSection("client", "WFClient", "UseHostname", "no", true);
        saved.setStringInSection("client", "WFClient", "ClientName", "FROMFILE", true);
        saved.save();
        onEdt(() -> {
            SettingsDialog.class.getMethod("show", java.awt.Component.class).invoke(null, new Object[] { null });
            return null;
        });
        final Window dialog = waitFor(JTabbedPane.class);
        String name = onEdt(() -> {
            JPanel general = (JPanel) all(dialog, JTabbedPane.class).get(0).getComponentAt(0);
            return all(general, JTextField.class).get(0).getText();
        });
        assertEquals("FROMFILE", name);
        onEdt(() -> {
            SettingsDialog.show((java.awt.Component) null);
            return null;
        });
        Thread.sleep(500);
        int open = 0;
        for (Window w : Window.getWindows())
            if (w.isShowing() && !all(w, JTabbedPane.class).isEmpty())
                open++;
        assertEquals(1, open);
        onEdt(() -> {
            SettingsDialog.hideDialog();
            return null;
        });
        assertFalse(dialog.isShowing());
    }
}
