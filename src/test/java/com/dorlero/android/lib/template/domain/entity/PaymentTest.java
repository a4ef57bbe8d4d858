/*
 * Checks that a payment stays unexpired through its end day and counts as expired from the
 * millisecond before today's midnight, or when it has no end date.
 */
package com.dorlero.android.lib.template.domain.entity;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.*;

public class PaymentTest {

    @Test
    public void paymentIsValidThroughItsEndDayAndExpiredAfter() {
        // Today truncated to local midnight: an end of exactly midnight, or 30 × 86,400,000 ms
        // later, is valid, while midnight minus 1 ms falls on yesterday and is expired.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        assertFalse(endingAt(today.getTime()).isExpired());
        assertFalse(endingAt(new Date(today.getTimeInMillis() + 86_400_000L * 30)).isExpired());
        assertTrue(endingAt(new Date(today.getTimeInMillis() - 1)).isExpired());
        assertTrue(endingAt(null).isExpired());
    }

    private static Payment endingAt(final Date end) {
        return new Payment() {
            @Override public long getNo() { return 1; }

            @Override public Date getEndDate() { return end; }
        };
    }
}
