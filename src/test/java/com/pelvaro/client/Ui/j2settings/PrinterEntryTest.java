package com.pelvaro.client.Ui.j2settings;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.LocaleManager;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** How a stored printer Port value is split into the printer's type and destination. */
public class PrinterEntryTest {
    @BeforeClass
    public static void strings() {
        LocaleManager.loadConfigStrings(Locale.ENGLISH);
    }

    private static String read(String port) {
        PrinterEntry e = new PrinterEntry("p", port, "d", false, true);
        return e.getType() + " " + e.getDestination();
    }

    @Test
    public void portPrefixPicksTheTypeAndBarePortsAreGuessed() {
        assertEquals("1 host:queue", read("lpr#host:queue"));
        assertEquals("1 host:queue", read("LPR#host:queue"));
        assertEquals("0 /tmp/out.prn", read("file#/tmp/out.prn"));
        assertEquals("2 Laser", read("javaprinter#Laser"));
        assertEquals("1 host:queue", read("host:queue"));
        assertEquals("1 host:queue", read("serial#host:queue"));
        assertEquals("0 out.prn", read("out.prn"));
        assertEquals("0 host:", read("host:"));
        assertEquals("1 ", read("lpr#hostonly"));
    }
}
