package com.pelvaro.client.Ui.j2settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Swing dialog as the program opens it: edit, OK, and the next start reads the ini files. */
public class SettingsDialogJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void okSavesClientNameAndProxyForTheNextStart() throws Exception {
        final FileProfile profile = WindowProbe.profile(home.getRoot());
        onEdt(() -> {
            SettingsDialog.showInstance(null, profile);
            return null;
        });
        final Window dialog = waitFor(JTabbedPane.class);
        onEdt(() -> {
            JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
            JPanel general = (JPanel) tabs.getComponentAt(0);
            JCheckBox useHostname = all(general, JCheckBox.class).get(0);
            if (useHostname.isSelected())
                useHostname.doClick();
            all(general, JTextField.class).get(0).setText("TESTCLIENT");
            JPanel proxy = (JPanel) tabs.getComponentAt(tabs.getTabCount() - 1);
            for (JRadioButton r : all(proxy, JRadioButton.class))
                if (r.getText().equals("SOCKS"))
                    r.doClick();
            List<JTextField> fields = all(proxy, JTextField.class);
            fields.get(0).setText("proxy.example");
            fields.get(1).setText("1080");
            return null;
        });
        clickButton(dialog, "OK");
        Window warning = waitFor(JTextArea.class, dialog);
        clickButton(warning, "OK");
        for (int i = 0; i < 50 && dialog.isShowing(); i++)
            Thread.sleep(100);
        assertFalse(dialog.isShowing());

        FileProfile next = WindowProbe.profile(home.getRoot());
        assertEquals("TESTCLIENT", next.getStringWithDefault("client", "WFClient", "ClientName", null));
        assertEquals("no", next.getStringWithDefault("client", "WFClient", "UseHostname", null));
        assertEquals("Socks", next.getStringWithDefault("user", "WFClient", "ProxyType", null));
        assertEquals("proxy.example:1080", next.getStringWithDefault("user", "WFClient", "ProxyHost", null));
    }

    @Test
    public void aStoredBrowserProxyCanBeChangedWhereNoBrowserProxyIsAvailable() throws Exception {
        java.nio.file.Files.write(new java.io.File(home.getRoot(), "appsrv.ini").toPath(),
                "[WFClient]\r\nProxyType=Auto\r\n".getBytes("ISO-8859-1"));
        final FileProfile profile = WindowProbe.profile(home.getRoot());
        onEdt(() -> {
            SettingsDialog.showInstance(null, profile);
            return null;
        });
        final Window dialog = waitFor(JTabbedPane.class);
        onEdt(() -> {
            JTabbedPane tabs = all(dialog, JTabbedPane.class).get(0);
            JPanel proxy = (JPanel) tabs.getComponentAt(tabs.getTabCount() - 1);
            for (JCheckBox b : all(proxy, JCheckBox.class))
                if (b.isSelected())
                    b.doClick();
            for (JRadioButton r : all(proxy, JRadioButton.class))
                if (r.getText().equals("SOCKS"))
                    r.doClick();
            all(proxy, JTextField.class).get(0).setText("proxy.example");
            return null;
        });
        clickButton(dialog, "OK");
        for (int i = 0; i < 50 && dialog.isShowing(); i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w != dialog && w.isShowing() && !all(w, JTextArea.class).isEmpty())
                    clickButton(w, "OK");
        }
        assertFalse(dialog.isShowing());
        assertEquals("Socks", WindowProbe.profile(home.getRoot()).getStringWithDefault("user", "WFClient", "ProxyType", null));
    }

    static void clickButton(Window window, String text) throws Exception {
        for (final JButton b : all(window, JButton.class))
            if (b.getText().equals(text)) {
                EventQueue.invokeLater(b::doClick);
                return;
            }
        throw new AssertionError("no button " + text);
    }
}
