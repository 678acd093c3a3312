package com.dalmeria.inevent.helper;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * The rules that decide what a screen shows (issue 8): relative times, the UTC form of local
 * times, and the initials of the picture-less avatar. In this package for InitialsDrawer.initials.
 */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {

    @Test
    public void fromNowSaysJustNowThenMinutesAgoThenTheDate() {
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("just now", TimeHelper.fromNow(new Date(now - 30 * 1000), ctx));
        assertEquals("just now", TimeHelper.fromNow(new Date(now + 30 * 1000), ctx));
        assertEquals("5 minutes ago", TimeHelper.fromNow(new Date(now - 5 * 60 * 1000 - 10 * 1000), ctx));
        assertEquals("Mar 5, 2020", TimeHelper.fromNow(new GregorianCalendar(2020, Calendar.MARCH, 5, 12, 0).getTime(), ctx));
    }

    @Test
    public void utcDateKeepsTheWallClockTimeAcrossZones() {
        Calendar saoPaulo = calendar("America/Sao_Paulo", 2026, Calendar.DECEMBER, 17, 14, 30);
        saoPaulo.set(Calendar.MILLISECOND, 250);
        Calendar utc = UTCDate.convert(saoPaulo);
        assertEquals(Instant.parse("2026-12-17T14:30:00.250Z").toEpochMilli(), utc.getTimeInMillis());
        assertEquals("UTC", utc.getTimeZone().getID());
        assertEquals(Instant.parse("2026-12-17T17:30:00.250Z").toEpochMilli(), saoPaulo.getTimeInMillis());

        // ahead of UTC, late at night: the day is kept too
        Calendar tokyo = calendar("Asia/Tokyo", 2026, Calendar.DECEMBER, 31, 23, 45);
        assertEquals(Instant.parse("2026-12-31T23:45:00Z").toEpochMilli(), UTCDate.convert(tokyo).getTimeInMillis());
    }

    @Test
    public void initialsAreTheFirstAndLastWordsFirstLetters() {
        assertEquals("AS", InitialsDrawer.initials("Ana Maria Souza"));
        assertEquals("BL", InitialsDrawer.initials("  bruno   lima "));
        assertEquals("É", InitialsDrawer.initials("élodie"));
        assertEquals("+3", InitialsDrawer.initials("+ 3"));
        assertEquals("", InitialsDrawer.initials("   "));
        assertEquals("", InitialsDrawer.initials(null));
    }

    private static Calendar calendar(String zone, int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        c.clear();
        c.set(year, month, day, hour, minute);
        return c;
    }
}
