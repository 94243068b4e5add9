package com.pelvaro.client.Ui.settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.Ui.settings.widgets.AbstractCardPanel;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AWT dialog as the program opens it: edit, OK, and the next start reads the ini files. */
public class SettingsDialogJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void okSavesClientNameProxyAndGatewayForTheNextStart() throws Exception {
        final FileProfile profile = WindowProbe.profile(home.getRoot());
        onEdt(() -> {
            SettingsDialog.showInstance(null, profile);
            return null;
        });
        final Window dialog = waitFor(AbstractCardPanel.class);
        onEdt(() -> {
            GeneralSettingsPanel general = all(dialog, GeneralSettingsPanel.class).get(0);
            check(all(general, Checkbox.class).get(0), false);
            all(general, TextField.class).get(0).setText("AWTCLIENT");
            ProxySettingsPanel proxy = all(dialog, ProxySettingsPanel.class).get(0);
            String gateway = LocaleManager.configStrings.getString("SP_PROXY_USE_GATEWAY");
            for (Checkbox box : all(proxy, Checkbox.class))
                if (box.getLabel().equals("SOCKS") || box.getLabel().equals(gateway))
                    check(box, true);
            List<TextField> fields = all(proxy, TextField.class);
            fields.get(0).setText("proxy.example");
            fields.get(2).setText("gw.example.com");
            fields.get(3).setText("443");
            return null;
        });
        press(dialog, "OK");
        press(waitFor(Button.class, dialog), "OK");
        for (int i = 0; i < 50 && dialog.isShowing(); i++)
            Thread.sleep(100);
        assertFalse(dialog.isShowing());

        FileProfile next = WindowProbe.profile(home.getRoot());
        assertEquals("AWTCLIENT", next.getStringWithDefault("client", "WFClient", "ClientName", null));
        assertEquals("Socks", next.getStringWithDefault("user", "WFClient", "ProxyType", null));
        assertEquals("proxy.example", next.getStringWithDefault("user", "WFClient", "ProxyHost", null));
        assertEquals("yes", next.getStringWithDefault("user", "WFClient", "SSLEnable", null));
        assertEquals("gw.example.com:443", next.getStringWithDefault("user", "WFClient", "SSLProxyHost", null));
    }

    static void check(Checkbox box, boolean state) {
        box.setState(state);
        box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(),
            state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    }

    static void press(Window window, String label) {
        for (final Button b : all(window, Button.class))
            if (b.getLabel().equals(label)) {
                EventQueue.invokeLater(() -> b.dispatchEvent(
                    new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
                return;
            }
        throw new AssertionError("no button " + label);
    }
}
