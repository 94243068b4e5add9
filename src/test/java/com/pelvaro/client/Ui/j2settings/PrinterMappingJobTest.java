package com.pelvaro.client.Ui.j2settings;

import static com.pelvaro.client.Ui.WindowProbe.all;
import static com.pelvaro.client.Ui.WindowProbe.onEdt;
import static com.pelvaro.client.Ui.WindowProbe.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pelvaro.client.icaprofile.FileProfile;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The printer mapping page and its printer dialog, with drivers from /ICAPrinterDrivers.txt. */
public class PrinterMappingJobTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void addedNetworkPrinterIsSavedAndListedOnTheNextStart() throws Exception {
        FileProfile profile = DriveMappingJobTest.pageProfile(home.getRoot());
        PrinterMappingPanel page = onEdt(() -> new PrinterMappingPanel(profile));
        for (int i = 0; i < 50 && PrinterMappingPanel.getMappings(page).isEmpty(); i++)
            Thread.sleep(100);
        EventQueue.invokeLater(() -> {
            for (JButton b : all(page, JButton.class))
                if (b.getActionCommand().equals("Add"))
                    b.doClick();
        });
        Window dialog = waitFor(JRadioButton.class);
        onEdt(() -> {
            List<JTextField> fields = all(dialog, JTextField.class);
            fields.get(0).setText("Office");
            for (JRadioButton r : all(dialog, JRadioButton.class))
                if (r.getText().startsWith("Network"))
                    r.doClick();
            fields.get(2).setText("printhost");
            fields.get(3).setText("lp");
            all(dialog, JComboBox.class).get(0).setSelectedItem("HP LaserJet 4");
            all(dialog, JCheckBox.class).get(0).doClick();
            return null;
        });
        for (JButton b : all(dialog, JButton.class))
            if (b.getText().equals("OK"))
                EventQueue.invokeLater(b::doClick);
        for (int i = 0; i < 50 && dialog.isShowing(); i++)
            Thread.sleep(100);
        onEdt(() -> {
            page.save();
            profile.save();
            return null;
        });

        FileProfile next = DriveMappingJobTest.pageProfile(home.getRoot());
        assertArrayEquals(new String[] {"Office"}, next.getValues("user", "LocalClientPrinters"));
        assertEquals("lpr#printhost:lp", next.getStringWithDefault("user", "Office", "Port", null));
        assertEquals("HP LaserJet 4", next.getStringWithDefault("user", "Office", "Driver", null));
        assertEquals("WFCDefault", next.getStringWithDefault("user", "Office", "Comment", null));
        PrinterMappingPanel reopened = onEdt(() -> new PrinterMappingPanel(next));
        assertEquals("printhost:lp", PrinterMappingPanel.getTable(reopened).getValueAt(0, 1));
    }
}
