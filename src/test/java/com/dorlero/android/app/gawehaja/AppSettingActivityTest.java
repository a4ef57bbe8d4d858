/*
 * Drives AppSettingActivity under Robolectric against a local AppServerStub. The tests tap views
 * and check the intents started, server state, stored settings, files, database tables and toasts.
 * setUp starts the stub server and providers and reads the FCM token that the server's push
 * settings are looked up by. Results that complete asynchronously are checked through await, which
 * polls with AppHost.settle until the condition holds or 15 seconds pass.
 */
package com.dorlero.android.app.gawehaja;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import com.dorlero.android.lib.template.TemplateUtilityFunctions;
import com.dorlero.android.lib.template.push.PushSettings;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServerStub server;
    private String gcmId;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
        gcmId = FirebaseInstanceId.getInstance().getToken();
        AppHost.settle();
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so it is stopped after each test.
        server.stop();
    }

    @Test
    public void guestOpensSettingsByAppLinkTogglesPushAndSendsLog() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gawehaja://setting"));
        // The app link must resolve to the activity through the manifest, so routing is tested as
        // well as the screen.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(AppSettingActivity.class.getName(), target.activityInfo.name);
        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class, link).setup().get();

        TextView userId = activity.findViewById(R.id.user_id);
        assertEquals("비회원", userId.getText().toString());
        AppHost.tap(userId);
        Intent login = AppHost.nextStarted(activity);
        // For a guest, tapping the id starts a login link whose url parameter is the
        // percent-encoded login path. The next assert checks that this link opens WebViewActivity.
        assertEquals("gawehaja://webview?url=%2Fm%2Fmember%2Flogin.php", login.getDataString());
        assertEquals(WebViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(login, 0).activityInfo.name);

        // The first tap turns notifications off: the server must store "0" for this token, and the
        // local setting must read false. Tapping the check box turns them back on ("1").
        AppHost.tap(activity.findViewById(R.id.use_notification));
        await(() -> "0".equals(server.pushSettings(gcmId).get("allowReceive")));
        assertFalse(PushSettings.Companion.getSettings(app).isAllowNotification());
        AppHost.tap(activity.findViewById(R.id.use_notification_check_box));
        await(() -> "1".equals(server.pushSettings(gcmId).get("allowReceive")));

        AppHost.tap(activity.findViewById(R.id.textViewSendLog));
        await(() -> !server.uploadedLogs().isEmpty());
        List<AppServerStub.Part> parts = server.uploadedLogs().get(0);
        assertEquals(TemplateUtilityFunctions.getDeviceUUID(app), part(parts, "userId").text());
        // The field names match those DorleroLogger.report posts, and its "app:" header line
        // carries the package name, which the contains check finds.
        assertTrue(part(parts, "file").text().contains(app.getPackageName()));
        // The toast is awaited because it appears only after the upload's callback runs.
        await(() -> "업로드가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void memberSeesIdAndItsTapOpensNothing() {
        AppSettings.Companion.getSettings(app).set("userId", "tester");
        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();

        TextView userId = activity.findViewById(R.id.user_id);
        assertEquals("tester", userId.getText().toString());
        AppHost.tap(userId);
        // For a member, the id tap starts no activity, so nextStarted returns null.
        assertNull(AppHost.nextStarted(activity));
    }

    @Test
    public void clearCacheAsksFirstThenDeletesCache() throws Exception {
        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        // The file sits in a subdirectory, so the test shows that clearing reaches nested files.
        File cached = new File(app.getCacheDir(), "page/cached.html");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());

        AppHost.tap(activity.findViewById(R.id.textViewRemoveCache));
        // Cancelling the dialog must leave the cache untouched; only the positive button deletes
        // it.
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(cached.exists());

        AppHost.tap(activity.findViewById(R.id.textViewRemoveCache));
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(cached.exists());
        assertEquals("캐시가 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void databaseSyncCreatesTheAssetsTables() {
        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();

        AppHost.tap(activity.findViewById(R.id.textViewSyncDbStructure));

        SQLiteDatabase db = app.openOrCreateDatabase("dorlero.db", 0, null);
        // A count of 2 means both queue tables exist in the app's database file.
        assertEquals(2, android.database.DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ('DOWNLOAD_QUEUE_ENTRY', 'BINARY_DOWNLOAD_QUEUE_ENTRY')", null));
        db.close();
        assertEquals("데이터베이스 갱신이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quietHoursPickedAreShownAndSaved() {
        AppSettingActivity activity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();

        AppHost.tap(activity.findViewById(R.id.disallowed_term_setter));
        // Quiet hours are switched on before the start time is picked.
        assertTrue(PushSettings.Companion.getSettings(app).isUseDisallowedTerm());

        AppHost.tap(activity.findViewById(R.id.disallowed_term_start_setter));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 30);
        AppHost.tap(picker.getButton(TimePickerDialog.BUTTON_POSITIVE));

        // The label uses the Korean 12-hour format, so 22:30 shows as "오후 10:30".
        assertEquals("오후 10:30", ((TextView) activity.findViewById(R.id.disallowed_term_start_text)).getText().toString());
        // Only the hour and minute of the stored Date are checked.
        Calendar start = new GregorianCalendar();
        start.setTime(PushSettings.Companion.getSettings(app).getDisallowedTermStart());
        assertEquals(22, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
    }

    private static AppServerStub.Part part(List<AppServerStub.Part> parts, String name) {
        for (AppServerStub.Part part : parts) {
            if (name.equals(part.name())) return part;
        }
        // A missing field fails the test with its name, instead of a NullPointerException later.
        throw new AssertionError("no part " + name);
    }

    private static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before each settle, so a condition that is already true returns
        // at once. Otherwise the loop fails with "timed out" once 15000 ms have passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.settle();
        }
    }
}
