/*
 * Pins the formatting and parsing rules of FileSizeFormat, NumberUtils, UrlManager and StringUtils
 * with worked inputs and their expected text.
 */
package com.dorlero.core.util;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

public class CoreUtilTest {

    @Test
    public void fileSizeTakesLargestUnitOfAtLeastOne() {
        FileSizeFormat format = new FileSizeFormat("#.#");
        // 1023 is just below 1024, so it stays in bytes. 1536 is 1.5 × 1024 and 1,572,864 is 1.5 ×
        // 1024², each shown with the single decimal of the #.# pattern.
        assertEquals("1023B", format.format(1023));
        assertEquals("1KB", format.format(1024));
        assertEquals("1.5KB", format.format(1536));
        assertEquals("1.5MB", format.format(1_572_864));
        assertEquals("2GB", format.format(2L << 30));
        assertEquals("1TB", format.format(1L << 40));
    }

    @Test
    public void digitsAreFilteredKeepingFirstDotAndFastStopsAtOtherCharacter() {
        assertEquals("1.23", NumberUtils.filterDigit("1.2.3"));
        // With the second argument set, filtering stops at the second dot, giving 1.2 instead of
        // 1.23.
        assertEquals("1.2", NumberUtils.filterDigit("1.2.3", true));
        assertEquals("12345", NumberUtils.filterDigit("12,345원"));
        assertEquals(12, NumberUtils.parseInt("12ab3"));
        // Three billion exceeds Integer.MAX_VALUE, so this checks that parseLong keeps the full
        // value.
        assertEquals(3_000_000_000L, NumberUtils.parseLong("3000000000 bytes"));
    }

    @Test
    public void durationShowsHoursOnlyWhenThereAreAny() {
        // 3725.5 seconds is 1 h 2 min 5 s. The fraction is dropped, as 59.9 shows by staying at
        // 00:59.
        assertEquals("01:02:05", NumberUtils.durationToText(3725.5));
        assertEquals("02:05", NumberUtils.durationToText(125));
        assertEquals("00:59", NumberUtils.durationToText(59.9));
        assertEquals("10:00:00", NumberUtils.durationToText(36000));
    }

    @Test
    public void randomStaysWithinBothBoundsInEitherOrder() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 500; i++) {
            // The bounds are passed high first. 500 draws make missing any of the five values very
            // unlikely, so the set shows that both ends are included.
            seen.add(NumberUtils.random(5, 1));
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5)), seen);
    }

    @Test
    public void moneyIsShownInTenThousandsOnlyForWholeMultiples() {
        assertEquals("1,234만원", NumberUtils.formatMoneyByTenThousand(12_340_000));
        assertEquals("1만원", NumberUtils.formatMoneyByTenThousand(10_000L));
        // 12,345 is not a whole multiple of 10,000, so the result is empty rather than rounded.
        assertEquals("", NumberUtils.formatMoneyByTenThousand(12_345));
    }

    @Test
    public void urlQueryIsParsedEditedAndRootKept() {
        UrlManager url = new UrlManager("http://127.0.0.1:18080/m/index.php?a=1&a=2&b=&c=x=y&flag#top");
        assertArrayEquals(new String[]{"1", "2"}, url.getParameter("a"));
        assertArrayEquals(new String[]{""}, url.getParameter("b"));
        assertArrayEquals(new String[]{""}, url.getParameter("c"));
        assertNull(url.getParameter("flag"));
        assertEquals("http://127.0.0.1:18080", url.getRootPath());
        assertEquals("https://example.com", new UrlManager("https://example.com/a?b=1").getRootPath());

        // setParameter replaces both earlier values of a and addParameter appends another.
        // Removing b and c leaves only the a pairs, in order.
        url.setParameter("a", "9");
        url.addParameter("a", "10");
        url.removeParameter("b");
        url.removeParameter("c");
        assertEquals("a=9&a=10", url.getQueryString());
    }

    @Test
    public void implodeJoinsWithGlueBetweenPieces() {
        assertEquals("a, b, c", StringUtils.implode(new String[]{"a", "b", "c"}, ", "));
        assertEquals("a", StringUtils.implode(new String[]{"a"}, ", "));
        assertEquals("", StringUtils.implode(new String[0], ", "));
    }
}
