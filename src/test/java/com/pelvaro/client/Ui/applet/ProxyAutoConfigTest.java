package com.pelvaro.client.Ui.applet;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.junit.Test;

public class ProxyAutoConfigTest {

    /**
     * A PAC script's day range on a day six months away, then a time range over the whole current
     * half-day (hour -1 to 12 on the 12-hour field): the time range is still tested on today.
     */
    @Test
    public void timeRangeAfterDateRangeIsTestedOnToday() {
        ProxyAutoConfig pac = new ProxyAutoConfig("[0];", null);
        String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        String away = months[(Calendar.getInstance().get(Calendar.MONTH) + 6) % 12];
        pac.dateRangeDayMonth(1, away, 1, away);
        assertTrue("time range tested on the date range's day", pac.timeRangeHourMinute(-1, 0, 12, 0));
    }
}
