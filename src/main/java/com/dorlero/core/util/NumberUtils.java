/*
 * Static helpers for lenient number parsing, digit filtering, clock-style duration text, random
 * ranges and money shown in units of ten thousand. parseInt and parseLong run filterDigit in fast
 * mode and drop everything from the dot onward.
 */
package com.dorlero.core.util;

import java.text.DecimalFormat;
import java.util.Random;

public class NumberUtils {
    /**
     * Fast filtering stops at the first other character, so "12ab3" parses as 12. Input like "-5"
     * filters to "" and throws NumberFormatException. A decimal part is dropped: "12.5" parses as 12.
     */
    public static int parseInt(String value) {
        return Integer.parseInt(filterDigit(value, true).split("\\.")[0]);
    }

    public static long parseLong(String value) {
        return Long.parseLong(filterDigit(value, true).split("\\.")[0]);
    }

    /**
     * The input is in seconds, and hours appear only when nonzero. 3725.4 gives 62 minutes, which
     * splits into 1 hour and 2 minutes, so "01:02:05", while 125 gives "02:05".
     */
    public static String durationToText(double duration) {
        int m = 60;
        double dSec = duration % m;
        int minutes = (int) (duration / m);
        int hh = 0;

        if (minutes >= m) {
            hh = minutes / m;
            minutes = minutes % m;
        }

        String hs = hh < 10 ? "0" + hh + "" : hh + "";
        String ms = minutes < 10 ? "0" + minutes + "" : minutes + "";
        String ss = dSec < 10 ? "0" + (int) dSec + "" : (int) dSec + "";

        String str = ms + ":" + ss;
        if (hh != 0) {
            str = hs + ":" + str;
        }
        return str;
    }

    public static int random(int startInt, int endInt) {
        // Both bounds are included and may come in either order. random(5, 2) scales by 4,
        // truncates to 0..3 and adds 2, giving 2..5.
        return (int) (new Random().nextDouble() * (Math.abs(endInt - startInt) + 1)) + Math.min(startInt, endInt);
    }

    public static String filterDigit(String value) {
        return filterDigit(value, false);
    }

    /**
     * Keeps digits and the first dot. In fast mode the first other character, a second dot
     * included, ends the scan, so "1.2.3" gives "1.2" in fast mode and "1.23" otherwise.
     */
    public static String filterDigit(String value, boolean fast) {
        StringBuffer result = new StringBuffer();

        boolean dotFound = false;

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if (Character.isDigit(c) || (!dotFound && c == '.')) {
                result.append(c);

                if (c == '.') {
                    dotFound = true;
                }
            } else if (fast) {
                break;
            }
        }

        return result.toString();
    }

    public static String formatMoneyByTenThousand(Number number) {
        Long amount = number.longValue();

        // Only exact multiples of 10,000 are formatted: 1,230,000 gives "123만원", while 25,000
        // gives an empty string.
        if (amount % 10000 == 0) {
            amount /= 10000;

            return new DecimalFormat("#,###").format(amount) + "만원";
        }

        return "";
    }
}
