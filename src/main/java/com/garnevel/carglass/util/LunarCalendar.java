/*
 * Converts a Gregorian date to a lunar month and day by counting days from the table's lunar
 * epoch. get() turns the date into a day number with epochDay and subtracts BASE_DAY. It then
 * walks the table year by year with yearDays and month by month with the month bits, placing each
 * leap month right after the regular month of the same number. build() formats the month and day
 * it lands on and flags the traditional festivals. The only shared state is private constant
 * tables that are never written after class initialization, so the methods can be called from any
 * thread.
 */
package com.garnevel.carglass.util;

/**
 * 公历 → 农历（查表法，农历 1900 年正月初一 = 1900-01-31 起，至农历 2100 年除夕止）。
 * 月首按北京时间（UTC+8）的朔日，闰月按无中气月定；1929 年以前与当时历书一致。
 *
 * <p>每年一个表项（低 20 位）：
 * <ul>
 *   <li>bit 0-3：闰月月份，0 = 无闰月；</li>
 *   <li>bit 15..4：正月..腊月是否大月（30 天），bit (16 - m) 对应第 m 月，否则小月 29 天；</li>
 *   <li>bit 16：闰月是否大月。</li>
 * </ul>
 * 表外日期（含 RTC 复位后的异常年份）返回 null，不抛异常。
 */
public final class LunarCalendar {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    /**
     * One entry per lunar year, 201 in all, indexed by year − MIN_YEAR; both yearDays and get
     * index it, so it must cover every year from MIN_YEAR to MAX_YEAR.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,   // 1900-1909
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,   // 1910-1919
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,   // 1920-1929
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,   // 1930-1939
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,   // 1940-1949
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,   // 1950-1959
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,   // 1960-1969
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,   // 1970-1979
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,   // 1980-1989
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,   // 1990-1999
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,   // 2000-2009
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,   // 2010-2019
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,   // 2020-2029
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,   // 2030-2039
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,   // 2040-2049
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06aa0, 0x1a6c4, 0x0aae0,   // 2050-2059
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,   // 2060-2069
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,   // 2070-2079
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,   // 2080-2089
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,   // 2090-2099
            0x0d520,                                                                                     // 2100
    };

    private static final String[] MONTH_NAMES = {
            "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"
    };
    private static final String[] DAY_TENS = { "初", "十", "廿" };
    private static final String[] DAY_UNITS = {
            "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"
    };

    /** 农历 1900 年正月初一（1900-01-31）的公历日序。 */
    private static final long BASE_DAY = epochDay(1900, 1, 31);

    private LunarCalendar() { }

    /** 一天的农历结果。 */
    public static final class Info {
        /** 如 "农历八月初八"、"农历闰六月初一"。 */
        public final String text;
        private final boolean mHighlight;

        Info(String text, boolean highlight) {
            this.text = text;
            this.mHighlight = highlight;
        }

        /** 传统农历节日（春节、元宵、端午、七夕、中秋、重阳、腊八、除夕），闰月不算。 */
        public boolean hasHighlight() { return mHighlight; }
    }

    /**
     * @param year  公历年
     * @param month 公历月，1..12
     * @param day   公历日，1..31
     * @return 农历信息；超出 1900–2100 农历年的表范围或参数无效时返回 null
     */
    public static Info get(int year, int month, int day) {
        // Gregorian MAX_YEAR + 1 is let through because the last lunar year in the table ends
        // early in the following Gregorian year; days past that end fail in the year walk below.
        if (year < MIN_YEAR || year > MAX_YEAR + 1 || month < 1 || month > 12 || day < 1 || day > 31) {
            return null;
        }
        long offset = epochDay(year, month, day) - BASE_DAY;
        if (offset < 0) return null;

        int ly = MIN_YEAR;
        // After the loop, offset is the 0-based day within lunar year ly, so the day of the month
        // is offset + 1; if ly passes MAX_YEAR the date lies beyond the table.
        for (; ly <= MAX_YEAR; ly++) {
            int days = yearDays(ly);
            if (offset < days) break;
            offset -= days;
        }
        if (ly > MAX_YEAR) return null;

        int info = LUNAR_INFO[ly - MIN_YEAR];
        int leapMonth = info & 0xf;
        for (int m = 1; m <= 12; m++) {
            // 0x10000 >> m selects bit 16 − m: m = 1 gives 0x8000 (bit 15) and m = 12 gives 0x10
            // (bit 4).
            int len = (info & (0x10000 >> m)) != 0 ? 30 : 29;
            if (offset < len) return build(m, (int) offset + 1, false, len);
            offset -= len;
            // The leap month is checked only after the regular month with the same number has been
            // passed, which keeps it in calendar order.
            if (m == leapMonth) {
                len = (info & 0x10000) != 0 ? 30 : 29;
                if (offset < len) return build(m, (int) offset + 1, true, len);
                offset -= len;
            }
        }
        return null;
    }

    private static Info build(int month, int day, boolean leap, int monthLen) {
        // 10, 20 and 30 are special-cased because day % 10 − 1 would be −1 for them; other days
        // combine tens and units, e.g. 21 → DAY_TENS[2] + DAY_UNITS[0] = 廿一 and 5 → 初五.
        String dayName = day == 10 ? "初十"
                : day == 20 ? "二十"
                : day == 30 ? "三十"
                : DAY_TENS[day / 10] + DAY_UNITS[day % 10 - 1];
        String text = "农历" + (leap ? "闰" : "") + MONTH_NAMES[month - 1] + "月" + dayName;
        // day == monthLen in the twelfth month is that month's last day, the 29th or the 30th;
        // leap months never highlight.
        boolean highlight = !leap && ((month == 1 && (day == 1 || day == 15))
                || (month == 5 && day == 5)
                || (month == 7 && day == 7)
                || (month == 8 && day == 15)
                || (month == 9 && day == 9)
                || (month == 12 && (day == 8 || day == monthLen)));
        return new Info(text, highlight);
    }

    private static int yearDays(int year) {
        int info = LUNAR_INFO[year - MIN_YEAR];
        int days = 12 * 29;
        // Walks 0x8000 down to 0x10, the twelve regular-month bits, adding one day for each 30-day
        // month to the base of 12 × 29 = 348.
        for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
            if ((info & bit) != 0) days++;
        }
        // A leap month adds 29 or 30 more days, chosen by bit 16; with no leap month that bit is
        // not consulted.
        if ((info & 0xf) != 0) days += (info & 0x10000) != 0 ? 30 : 29;
        return days;
    }

    /** 公历日期 → 自 1970-01-01 起的天数（前推格里历）。 */
    private static long epochDay(int year, int month, int day) {
        // January and February count as the end of the previous year, so the leap day falls last
        // and the day-of-year formula needs no leap-year test.
        int y = month <= 2 ? year - 1 : year;
        int era = (y >= 0 ? y : y - 399) / 400;
        int yoe = y - era * 400;
        // Day of year counted from March 1: month 3 gives 0 and month 1 gives (153 × 10 + 2) / 5 =
        // 306.
        int doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 146097 is the number of days in a 400-year Gregorian cycle. Example, 1970-01-01: y 1969,
        // era 4, yoe 369, doy 306, doe 135080, and 4 × 146097 + 135080 − 719468 = 0.
        return era * 146097L + doe - 719468;
    }
}
