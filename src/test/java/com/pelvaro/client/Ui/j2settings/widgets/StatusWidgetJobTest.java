package com.pelvaro.client.Ui.j2settings.widgets;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Ui.DisplayPanel;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;
import com.pelvaro.client.session.StateChange;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The session's status bar on this JVM: the Swing widget that the display panel loads by name. */
public class StatusWidgetJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        WindowProbe.disposeAll();
    }

    @Test
    public void statusBarSettingsButtonOpensTheSwingDialog() throws Exception {
        final Frame frame = showDisplayPanel();
        List<JButton> buttons = onEdt(() -> all(all(frame, SettingsPanel.class).get(0), JButton.class));
        assertEquals("Connect", buttons.get(0).getText());
        JButton settings = buttons.get(buttons.size() - 1);
        assertEquals("Settings", settings.getText());
        EventQueue.invokeLater(settings::doClick);
        waitFor(JTabbedPane.class);
    }

    @Test
    public void aConnectedSessionTurnsConnectIntoDisconnect() throws Exception {
        final Frame frame = showDisplayPanel();
        final SettingsPanel widget = onEdt(() -> all(frame, SettingsPanel.class).get(0));
        widget.onStateChanged(new StateChange(this, 3));
        JButton connect = onEdt(() -> all(widget, JButton.class).get(0));
        for (int i = 0; i < 50 && !connect.getText().equals("Disconnect"); i++)
            Thread.sleep(100);
        assertEquals("Disconnect", connect.getText());
        assertEquals("a2", connect.getActionCommand());
    }

    @Test
    public void aNewLocaleKeepsDisconnect() throws Exception {
        final Frame frame = showDisplayPanel();
        final SettingsPanel widget = onEdt(() -> all(frame, SettingsPanel.class).get(0));
        widget.onStateChanged(new StateChange(this, 3));
        JButton connect = onEdt(() -> all(widget, JButton.class).get(0));
        for (int i = 0; i < 50 && !connect.getText().equals("Disconnect"); i++)
            Thread.sleep(100);
        onEdt(() -> {
            widget.setLocale(widget.getLocale());
            return null;
        });
        assertEquals("Disconnect", connect.getText());
    }

    private Frame showDisplayPanel() throws Exception {
        final FileProfile profile = WindowProbe.profile(home.getRoot());
        return onEdt(() -> {
            Frame f = new Frame();
            DisplayPanel panel = new DisplayPanel(profile);
            f.add(panel);
            panel.setLocale(f.getLocale());
            f.pack();
            f.setVisible(true);
            return f;
        });
    }
}
