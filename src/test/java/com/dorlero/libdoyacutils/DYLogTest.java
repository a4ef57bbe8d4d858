/*
 * Checks through Robolectric's ShadowLog that DYLog prefixes each message with the calling class
 * and method, both with and without a throwable argument.
 */
package com.dorlero.libdoyacutils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DYLogTest {

    @Test
    public void eachMessageIsPrefixedWithItsCallersFrame() {
        DYLog.Companion.e("DYLogTest", "direct");
        DYLog.Companion.w("DYLogTest", "with throwable", null);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DYLogTest")) {
            assertTrue(item.msg, item.msg.startsWith("[" + DYLogTest.class.getName() + ".eachMessageIsPrefixedWithItsCallersFrame("));
        }
        // The count is checked after the loop because an empty log would pass the loop.
        assertEquals(2, ShadowLog.getLogsForTag("DYLogTest").size());
    }
}
