/*
 * Checks the FCM token flow. A token refresh must store the token in the appSettings preferences
 * under gcmId and broadcast the save action. The receiver for that action must register the device
 * on the stub server and then dismiss its progress dialog. The work finishes on other threads, so
 * the test polls in 20 ms steps, at most 500 times, idling the main looper as it goes.
 */
package com.dorlero.android.lib.template.push;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveFcmIdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshedTokenIsStoredBroadcastAndRegisteredByTheReceiver() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Getting the token can register the device in the background; wait up to 500 × 20 ms for
        // that before replacing the server.
        for (int i = 0; i < 500 && server.devices().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // A server that has not seen the device yet, so what it records comes from the receiver.
        server.stop();
        server = AppHost.startServer();
        AtomicBoolean registered = new AtomicBoolean();
        // The second argument is the callback run after registration; the flag it sets ends the
        // polling loop below.
        app.registerReceiver(new SaveFcmIdReceiver(null, () -> registered.set(true)),
                new IntentFilter("com.dorlero.SAVE_GCM_ID"), Context.RECEIVER_NOT_EXPORTED);

        Robolectric.buildService(DorleroFirebaseInstanceIdService.class).create().get().onTokenRefresh();

        assertEquals(token, app.getSharedPreferences("appSettings", 0).getString("gcmId", null));
        for (int i = 0; i < 500 && !registered.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(registered.get());
        shadowOf(Looper.getMainLooper()).idle(); // the dismiss that the callback thread posted
        assertEquals(token, server.devices().get(0).regId);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The receiver's progress dialog must be the latest one shown, and already dismissed.
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
    }
}
