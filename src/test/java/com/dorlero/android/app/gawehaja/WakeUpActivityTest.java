/*
 * Robolectric tests for the popup a push message brings up while the screen is off. A message goes
 * through the messaging service, and the wake-up intent it starts is built into a running
 * activity. That activity's dialog fragment is then inspected and tapped. The screen is turned off
 * before each test so the service takes the wake-up path, and a stub server answers the network
 * calls.
 */
package com.dorlero.android.app.gawehaja;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.android.lib.template.gawe.GgimPushDialogFragmentManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WakeUpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String domain = app.getString(R.string.domain);
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
        shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pushPopupOverTheLockScreenOpensTheWebScreenWithTheUrl() throws Exception {
        WakeUpActivity activity = wakeUp("msgId", UUID.randomUUID().toString(), "title", "새 쪽지",
                "msg", "쪽지가 왔습니다", "url", domain + "/m/letter/list.php");
        // The window must show over the lock screen, and the latest wake lock must no longer be
        // held once the popup is up.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        View dialog = dialog(activity);
        assertEquals("새 쪽지", ((TextView) dialog.findViewById(R.id.dialogTextViewTitle)).getText().toString());
        assertEquals("쪽지가 왔습니다", ((TextView) dialog.findViewById(R.id.dialogTextViewContent)).getText().toString());

        // OK must open the web screen with the message's url and with hasPopped set.
        AppHost.tap(dialog.findViewById(R.id.dialogButtonOK));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(domain + "/m/letter/list.php", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("hasPopped", false));
    }

    @Test
    public void ggimPopupShowsTheSendersPhotoAndClosesTheScreenItWoke() throws Exception {
        // A GGIM theme with a sender makes the dialog load that sender's profile photo.
        WakeUpActivity activity = wakeUp("msg", "요청서가 왔습니다", "dialogTheme", "GGIM", "sender", "tester", "ggim", "true");
        View dialog = dialog(activity);
        ImageView photo = dialog.findViewById(R.id.dialogProfileImage);

        // The photo arrives asynchronously, so this waits until the image view has a drawable.
        await(() -> photo.getDrawable());

        // Cancel must finish the activity and unregister the receiver for sender-info updates.
        AppHost.tap(dialog.findViewById(R.id.dialogButtonCancel));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(
                r -> r.getIntentFilter().hasAction(GgimPushDialogFragmentManager.ACTION_UPDATE_SENDER_INFO)));
    }

    /** The messaging service gets the message with the screen off; the wake-up screen it starts is launched. */
    private WakeUpActivity wakeUp(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("gawehaja@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        DorleroFirebaseMessagingServiceImpl service = Robolectric.buildService(DorleroFirebaseMessagingServiceImpl.class).create().get();
        CompletableFuture.runAsync(() -> service.onMessageReceived(message.build())).get(20, TimeUnit.SECONDS);
        // The service must have started the wake-up screen; that intent is used to build the
        // activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeUpActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; settling then lets the dialog fragment attach.
        WakeUpActivity activity = Robolectric.buildActivity(WakeUpActivity.class, intent).setup().get();
        AppHost.settle();
        return activity;
    }

    private static View dialog(WakeUpActivity activity) {
        // Framework fragment tagged pushDialog; if it is absent, getView is called on null and
        // throws.
        return activity.getFragmentManager().findFragmentByTag("pushDialog").getView();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Only null means not ready here, unlike the Boolean-aware helper in the push tests.
            if (v != null) {
                return v;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
