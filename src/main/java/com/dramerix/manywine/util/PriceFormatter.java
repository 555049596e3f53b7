/*
 * Splits prices into an integer part and a ".xx" part, converts dp to pixels with the app's
 * display density, and reformats server dates with patterns the caller picks. It also builds the
 * start and end strings of a date range and breaks a duration into days, hours, minutes and
 * seconds. Each date call creates its own SimpleDateFormat.
 */
package com.dramerix.manywine.util;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.model.TimeDescription;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 价格分两段显示（整数部分、带"."的小数部分），dp换算，日期格式化
 */
public class PriceFormatter {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static String[] splitPrice(BigDecimal price) {
        if (price == null) {
            price = BigDecimal.ZERO;
        }
        // Scale 2 with half-up always yields a dot, and toPlainString avoids exponent notation.
        // Example: 12.5 gives "12.50", which splits into "12" and ".50". -3.456 gives "-3.46",
        // which splits into "-3" and ".46".
        String text = price.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        int dot = text.indexOf('.');
        return new String[]{text.substring(0, dot), text.substring(dot)};
    }

    // 整数部分
    public static String formatIntegerPart(BigDecimal price) {
        return splitPrice(price)[0];
    }

    // 小数部分，含"."
    public static String formatDecimalPart(BigDecimal price) {
        return splitPrice(price)[1];
    }

    public static int dp2px(float dp) {
        float density = ManyWineApp.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. At density 2,
        // 10.3 dp gives 21.1, which becomes 21.
        return (int) (dp * density + 0.5f);
    }

    // 服务端日期：毫秒数，或 "yyyy-MM-dd HH:mm:ss"/"yyyy-MM-dd" 字符串
    private static Date parseDate(String date) {
        if (StringUtil.isBlank(date)) {
            return null;
        }
        date = date.trim();
        // A string of only digits is taken as epoch milliseconds, and one too long for a long
        // throws NumberFormatException. Any other string is tried with the full pattern first,
        // then with the date-only one. A blank string, or one neither pattern parses, gives null.
        if (date.matches("\\d+")) {
            return new Date(Long.parseLong(date));
        }
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT).parse(date);
        } catch (ParseException e) {
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String formatDate(String date, String pattern) {
        Date d = parseDate(date);
        // An unparseable or blank input gives an empty string rather than null.
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }

    public static String formatShortDate(String date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String getToday() {
        return formatNow("yyyy-MM-dd");
    }

    public static String getDateAfterDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    // 近三个月：起始日0点
    public static String getStartDate() {
        Calendar calendar = Calendar.getInstance();
        // The date moves three months back. "00:00:00" in the pattern is printed literally because
        // digits and colons are not pattern letters.
        calendar.add(Calendar.MONTH, -3);
        return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(calendar.getTime());
    }

    // 今天结束
    public static String getEndDate() {
        // As in getStartDate, the "23:59:59" suffix is literal text after today's date.
        return formatNow("yyyy-MM-dd 23:59:59");
    }

    public static TimeDescription toTimeDescription(long ms) {
        // A negative duration counts as zero. Example: 90061000 ms is 90061 s, which gives 1 day,
        // 1 hour, 1 minute and 1 second.
        long seconds = Math.max(0, ms) / 1000;
        TimeDescription description = new TimeDescription();
        description.day = (int) (seconds / 86400);
        description.hour = (int) (seconds % 86400 / 3600);
        description.minute = (int) (seconds % 3600 / 60);
        description.second = (int) (seconds % 60);
        return description;
    }
}
