package com.pelvaro.client.Ui.settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.WindowProbe;
import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the AWT pages check and store by. */
public class SettingsPagesTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void proxyAndGatewayAddressesAreChecked() throws Exception {
        FileProfile p = WindowProbe.profile(home.getRoot());
        ProxySettingsPanel page = onEdt(() -> new ProxySettingsPanel(p));
        List<TextField> fields = all(page, TextField.class);
        String gateway = LocaleManager.configStrings.getString("SP_PROXY_USE_GATEWAY");
        for (Checkbox box : all(page, Checkbox.class))
            if (box.getLabel().equals("SOCKS") || box.getLabel().equals(gateway))
                SettingsDialogJobTest.check(box, true);
        String[][] cases = {
            // proxy host, proxy port, gateway host, gateway port, error key
            {"", "", "gw.example.com", "", "ERROR_PROXY_UNSET"},
            {"a b", "", "gw.example.com", "", "ERROR_PROXY_INVALID_ADDRESS"},
            {"proxy", "70000", "gw.example.com", "", "ERROR_PROXY_INVALID_PORT"},
            {"proxy", "1080", "", "", "ERROR_CSG_UNSET"},
            {"proxy", "1080", "gw:1", "", "ERROR_CSG_INVALID_ADDRESS"},
            {"proxy", "1080", "10.0.0.1", "", "ERROR_CSG_FQDN_NEEDED"},
            {"proxy", "1080", "gateway", "", "ERROR_CSG_FQDN_NEEDED"},
            {"proxy", "1080", ".example", "", "ERROR_CSG_FQDN_NEEDED"},
            {"proxy", "1080", "gw.example.com", "x", "ERROR_CSG_INVALID_PORT"},
            {"proxy", "", "gw.example.com", "443", null},
        };
        for (String[] c : cases) {
            for (int i = 0; i < 4; i++)
                fields.get(i).setText(c[i]);
            assertEquals(c[0] + "|" + c[2], c[4], page.validateSettings());
        }
    }

    @Test
    public void hotkeysAreStoredUntranslated() throws Exception {
        FileProfile p = WindowProbe.profile(home.getRoot());
        p.setStringInSection("user", "WFClient", "Hotkey2Char", "plus", false);
        p.setStringInSection("user", "WFClient", "Hotkey2Shift", "Alt", false);
        onEdt(() -> {
            new HotkeyPanel(p).save();
            return null;
        });
        assertEquals("plus", p.getStringWithDefault("user", "WFClient", "Hotkey2Char", null));
        assertEquals("Alt", p.getStringWithDefault("user", "WFClient", "Hotkey2Shift", null));
        assertEquals("Shift", p.getStringWithDefault("user", "WFClient", "Hotkey3Shift", null));
    }

    @Test
    public void hotkeysPageIsBuiltUnderATurkishLocale() throws Exception {
        FileProfile p = WindowProbe.profile(home.getRoot());
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            onEdt(() -> new HotkeyPanel(p));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void deletedPrinterLeavesNoKeysBehind() throws Exception {
        FileProfile p = WindowProbe.profile(home.getRoot());
        for (String name : new String[] {"Desk", "Hall"}) {
            p.setStringInSection("user", "LocalClientPrinters", name, "", true);
            p.setStringInSection("user", name, "Port", "lpr#host:" + name, true);
            p.setStringInSection("user", name, "Driver", "HP LaserJet 4", true);
        }
        p.save();
        onEdt(() -> {
            PrinterSettingsPanel page = new PrinterSettingsPanel(p);
            all(page, java.awt.List.class).get(0).select(0);
            String delete = LocaleManager.configStrings.getString("SP_PRINTING_DELETE");
            for (Button b : all(page, Button.class))
                if (b.getLabel().equals(delete))
                    page.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, delete));
            page.savePrinters();
            p.save();
            return null;
        });
        FileProfile next = WindowProbe.profile(home.getRoot());
        assertArrayEquals(new String[] {"Hall"}, next.getValues("user", "LocalClientPrinters"));
        assertNull(next.getStringWithDefault("user", "Desk", "Port", null));
        assertEquals("lpr#host:Hall", next.getStringWithDefault("user", "Hall", "Port", null));
    }

    @Test
    public void theDefaultPrintersNameIsTaken() throws Exception {
        FileProfile p = WindowProbe.profile(home.getRoot());
        p.setStringInSection("user", "LocalClientPrinters", "Desk", "", true);
        p.setStringInSection("user", "Desk", "Port", "file#lpt1", true);
        p.setStringInSection("user", "Desk", "Comment", "WFCDefault", true);
        PrinterSettingsPanel page = onEdt(() -> new PrinterSettingsPanel(p));
        assertFalse(page.isValidName("", "Desk"));
    }

    @Test
    public void printerAddedInItsDialogIsStored() throws Exception {
        FileProfile p = WindowProbe.profile(home.getRoot());
        PrinterSettingsPanel page = onEdt(() -> {
            PrinterSettingsPanel panel = new PrinterSettingsPanel(p);
            new java.awt.Frame().add(panel);
            return panel;
        });
        String add = LocaleManager.configStrings.getString("SP_PRINTING_ADD_NEW");
        for (Button b : all(page, Button.class))
            if (b.getLabel().equals(add))
                EventQueue.invokeLater(() -> page.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, add)));
        Window dialog = WindowProbe.waitFor(Checkbox.class);
        onEdt(() -> {
            List<TextField> fields = all(dialog, TextField.class);
            fields.get(0).setText("Lab");
            fields.get(2).setText("srv");
            fields.get(3).setText("q");
            fields.get(4).setText("HP LaserJet 4");
            for (Checkbox box : all(dialog, Checkbox.class))
                if (box.getLabel().startsWith("Network") || box.getLabel().startsWith("Type"))
                    SettingsDialogJobTest.check(box, true);
            return null;
        });
        SettingsDialogJobTest.press(dialog, "OK");
        for (int i = 0; i < 50 && dialog.isShowing(); i++)
            Thread.sleep(100);
        onEdt(() -> {
            page.savePrinters();
            p.save();
            return null;
        });
        FileProfile next = WindowProbe.profile(home.getRoot());
        assertArrayEquals(new String[] {"Lab"}, next.getValues("user", "LocalClientPrinters"));
        assertEquals("lpr#srv:q", next.getStringWithDefault("user", "Lab", "Port", null));
        assertEquals("HP LaserJet 4", next.getStringWithDefault("user", "Lab", "Driver", null));
    }
}
