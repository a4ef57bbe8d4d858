/*
 * Checks with Robolectric that the no-network screen stays open when a connectivity broadcast
 * arrives while no network is active, and finishes on the next broadcast once a connected Wi-Fi
 * network is reported. The shadowed ConnectivityManager state is set before each broadcast, and
 * the main looper is idled so the activity's receiver has run before each assertion.
 */
package com.dorlero.android.lib.template.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The no-network screen closes itself once a network is back, and only then. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkConnectionActivityTest {

    @Test
    public void closesWhenANetworkComesBack() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network means the first broadcast sees no connection; it is set before
        // setup so the activity is built while offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<NoNetworkConnectionActivity> screen =
                Robolectric.buildActivity(NoNetworkConnectionActivity.class).setup();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so without idling the receiver would not
        // have run and isFinishing would read false for the wrong reason.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
