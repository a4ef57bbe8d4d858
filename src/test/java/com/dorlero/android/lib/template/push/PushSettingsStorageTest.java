/*
 * Checks that push settings read before any save return their defaults, and that values passed to
 * saveSettings come back from a later getSettings call, the message id included.
 */
package com.dorlero.android.lib.template.push;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsUntilSavedThenSavedValuesAreRead() {
        PushSettings fresh = PushSettings.Companion.getSettings(context);
        assertTrue(fresh.isAllowNotification());
        assertTrue(fresh.isAllowWhenScreenOff());
        assertFalse(fresh.isUseDisallowedTerm());
        // Default quiet hours are 16:00 and 23:00 on 1 January 1970, built in the local time zone
        // and compared as full dates.
        assertEquals(new GregorianCalendar(1970, 0, 1, 16, 0).getTime(), fresh.getDisallowedTermStart());
        assertEquals(new GregorianCalendar(1970, 0, 1, 23, 0).getTime(), fresh.getDisallowedTermEnd());

        fresh.setAllowNotification(false);
        fresh.setAllowWhenScreenOff(false);
        fresh.setUseDisallowedTerm(true);
        // Instants 1,000,000 and 2,000,000 ms after the epoch must be read back to the
        // millisecond.
        fresh.setDisallowedTermStart(new Date(1_000_000L));
        fresh.setDisallowedTermEnd(new Date(2_000_000L));
        fresh.setMsgId("m-1");
        fresh.saveSettings(context, fresh);

        PushSettings read = PushSettings.Companion.getSettings(context);
        assertFalse(read.isAllowNotification());
        assertFalse(read.isAllowWhenScreenOff());
        assertTrue(read.isUseDisallowedTerm());
        assertEquals(1_000_000L, read.getDisallowedTermStart().getTime());
        assertEquals(2_000_000L, read.getDisallowedTermEnd().getTime());
        assertEquals("m-1", read.getMsgId());
    }
}
