/*
 * Calls syncTime three times: online against the stub server, then offline with a stored system
 * time ahead of the clock, then offline with one behind it. Each result is read back from the
 * appSettings preferences.
 */
package com.dorlero.android.lib.template.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppSettings.syncTime takes the server's clock online; offline it only moves the system time forward. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void syncTimeTakesTheServersClock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("appSettings", 0);
        AppServerStub server = AppHost.startServer();
        // Rounded down to a whole second because the stored server time must have no milliseconds:
        // 12,345,678 becomes 12,345,000, so an online value from the same second still passes the
        // lower bound.
        long before = System.currentTimeMillis() / 1000 * 1000;
        try {
            AppSettings.Companion.getSettings(app).syncTime();
            AppHost.settle();
        } finally {
            server.stop();
        }
        long online = prefs.getLong("lastOnline", 0);
        assertTrue(online >= before && online <= System.currentTimeMillis());
        assertEquals(0, online % 1000);
        assertEquals(online, prefs.getLong("lastSystemTime", 0));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        long ahead = System.currentTimeMillis() + 3_600_000;
        // An hour ahead of the clock: offline, the stored value must stay as it is.
        prefs.edit().putLong("lastSystemTime", ahead).commit();
        AppSettings.Companion.getSettings(app).syncTime();
        assertEquals(ahead, prefs.getLong("lastSystemTime", 0));

        // A minute behind: offline, it must be raised to at least the current clock, and
        // lastOnline must not change.
        prefs.edit().putLong("lastSystemTime", before - 60_000).commit();
        AppSettings.Companion.getSettings(app).syncTime();
        assertTrue(prefs.getLong("lastSystemTime", 0) >= before);
        assertEquals(online, prefs.getLong("lastOnline", 0));
    }
}
