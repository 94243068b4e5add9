package com.pelvaro.client.Ui.applet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import org.junit.Test;

public class ProxyAutoConfigTest {

    /** A helper whose clock reads the given local time on 15 JUN 2024. */
    private static ProxyAutoConfig at(int hour, int minute) throws Exception {
        ProxyAutoConfig pac = new ProxyAutoConfig("[0];", null);
        Calendar now = Calendar.getInstance();
        now.clear();
        now.set(2024, Calendar.JUNE, 15, hour, minute, 0);
        Field field = ProxyAutoConfig.class.getDeclaredField("now");
        field.setAccessible(true);
        field.set(null, now);
        return pac;
    }

    /**
     * A PAC script's day range on a day six months away, then a time range over the whole current
     * day (hour -1 to 24): the time range is still tested on today.
     */
    @Test
    public void timeRangeAfterDateRangeIsTestedOnToday() {
        ProxyAutoConfig pac = new ProxyAutoConfig("[0];", null);
        String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        String away = months[(Calendar.getInstance().get(Calendar.MONTH) + 6) % 12];
        pac.dateRangeDayMonth(1, away, 1, away);
        assertTrue("time range tested on the date range's day", pac.timeRangeHourMinute(-1, 0, 24, 0));
    }

    /** timeRange(hour) and timeRange(hour1, hour2) at 14:30 read the 24-hour clock. */
    @Test
    public void hourRangesUseTheTwentyFourHourClock() throws Exception {
        ProxyAutoConfig pac = at(14, 30);
        assertTrue(pac.matchesHour(14));
        assertFalse(pac.matchesHour(2));
        assertTrue(pac.hourInRange(13, 17));
        assertFalse(pac.hourInRange(1, 3));
    }

    /** Hour-and-minute ranges at 14:30 are set on the 24-hour clock. */
    @Test
    public void timeRangesUseTheTwentyFourHourClock() throws Exception {
        ProxyAutoConfig pac = at(14, 30);
        assertTrue(pac.timeRangeHourMinute(13, 0, 17, 0));
        assertFalse(pac.timeRangeHourMinute(1, 0, 3, 0));
        assertTrue(pac.timeRangeFull(13, 0, 0, 17, 0, 0));
    }

    /** A pattern's last literal is matched at the end even when it also occurs earlier. */
    @Test
    public void lastLiteralMatchesAtTheEnd() {
        ProxyAutoConfig pac = new ProxyAutoConfig("[0];", null);
        assertTrue(pac.shExpMatch("www.com.com", "*.com"));
        assertTrue(pac.shExpMatch("http://host/", "*/"));
        assertFalse(pac.shExpMatch("www.com.au", "*.com"));
    }

    /** '?' stands for exactly one character. */
    @Test
    public void questionMarkIsOneCharacter() {
        ProxyAutoConfig pac = new ProxyAutoConfig("[0];", null);
        assertTrue(pac.shExpMatch("axb", "a?b"));
        assertFalse(pac.shExpMatch("ab", "a?b"));
        assertFalse(pac.shExpMatch("b", "?b"));
    }

    /** A date range that starts or ends today holds today. */
    @Test
    public void dateRangeIncludesToday() throws Exception {
        ProxyAutoConfig pac = at(12, 0);
        assertTrue(pac.dateRangeDayMonth(15, "JUN", 15, "JUN"));
        assertTrue(pac.dateRangeDayMonth(1, "JUN", 15, "JUN"));
        assertTrue(pac.dateRangeMonthYear("MAY", 2024, "JUN", 2024));
        assertTrue(pac.dateRangeFull(15, "JUN", 2024, 20, "JUN", 2024));
        assertFalse(pac.dateRangeDayMonth(16, "JUN", 20, "JUN"));
    }

    /** A time range holds from its first minute. */
    @Test
    public void timeRangeIncludesItsStart() throws Exception {
        ProxyAutoConfig pac = at(9, 0);
        assertTrue(pac.timeRangeHourMinute(9, 0, 17, 0));
        assertTrue(pac.timeRangeFull(9, 0, 0, 17, 0, 0));
    }
}
