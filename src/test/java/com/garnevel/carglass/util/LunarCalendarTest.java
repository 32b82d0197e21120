/*
 * Checks LunarCalendar.get against known dates: the lunar text it returns, whether hasHighlight
 * marks the day, which day a month begins on when the new moon falls just after midnight, and
 * where its table of dates ends.
 */
package com.garnevel.carglass.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LunarCalendarTest {

    /**
     * Wraps LunarCalendar.get and fails with the date in the message when it returns null, so each
     * test can read fields directly.
     */
    private static LunarCalendar.Info at(int y, int m, int d) {
        LunarCalendar.Info info = LunarCalendar.get(y, m, d);
        assertNotNull(y + "-" + m + "-" + d, info);
        return info;
    }

    @Test
    public void festivalsAreHighlighted() {
        LunarCalendar.Info spring = at(2024, 2, 10);
        assertEquals("农历正月初一", spring.text);
        assertTrue(spring.hasHighlight());
        LunarCalendar.Info eve = at(2024, 2, 9);
        assertEquals("农历腊月三十", eve.text);
        assertTrue(eve.hasHighlight());
        assertTrue(at(2024, 9, 17).hasHighlight());          // 中秋
        // An ordinary day in the eleventh month still gets its text, but hasHighlight stays false.
        assertEquals("农历冬月初九", at(2026, 12, 17).text);
        assertFalse(at(2026, 12, 17).hasHighlight());
    }

    @Test
    public void leapMonthsAreMarkedAndNotHighlighted() {
        LunarCalendar.Info leapDuanwu = at(2009, 6, 27);
        assertEquals("农历闰五月初五", leapDuanwu.text);
        assertFalse(leapDuanwu.hasHighlight());
    }

    @Test
    public void newMoonJustAfterMidnightStartsTheNextDay() {
        // New moon 2018-11-08 00:02 Beijing time.
        assertEquals("农历九月三十", at(2018, 11, 7).text);
        assertEquals("农历十月初一", at(2018, 11, 8).text);
    }

    @Test
    public void tableRangeEndsReturnNull() {
        assertEquals("农历正月初一", at(1900, 1, 31).text);
        assertEquals("农历腊月初一", at(2100, 12, 31).text);
        // A date past the table's end gives null, which at would reject, so get is called directly
        // here.
        assertNull(LunarCalendar.get(2101, 1, 29));
    }
}
