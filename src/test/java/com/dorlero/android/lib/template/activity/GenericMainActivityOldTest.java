/*
 * Runs GenericMainActivityOld's startup through the smallest subclass that needs no user input.
 * There are three cases: a first run with stored tokens that hands the launch link to
 * WebViewActivity, an offline start that just closes, and an update dialog that survives a
 * configuration change. Startup works in the background, so the tests poll with AppHost.await or
 * settle before asserting.
 */
package com.dorlero.android.lib.template.activity;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;

import com.dorlero.android.app.gawehaja.WebViewActivity;
import com.dorlero.android.lib.template.utils.OAuthHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older startup, GenericMainActivityOld, on a first run. */
@RunWith(RobolectricTestRunner.class)
public class GenericMainActivityOldTest {
    /**
     * The launch link is passed on unchanged as the data of the next screen's intent.
     */
    private static final String LINK = "gawehaja://webview?url=/m/letter/list.php";

    /** The app has no subclass of its own: the least one, with nothing to ask the user. */
    public static class OldMainActivity extends GenericMainActivityOld {
        @Override protected Class<?> _nextActivity() { return WebViewActivity.class; }
        @Override protected void prepareDatabase() {}
        @Override public void readyRequiredPermissions() { setRequiredPermissions(new String[0]); }
        @Override public void readyOptionalPermissions() {}
    }

    @Test
    public void firstRunLogsInBuildsTheDatabaseAndHandsOnTheAppLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerStub server = AppHost.startServer();
        try {
            AppHost.startProviders();
            String[] tokens = server.issueTokens("tester");
            // The issued token pair is stored before launch, so startup begins logged in, and the
            // server then holds a session for "tester".
            OAuthHandler.getInstance(app).tokenUtils().accessToken(tokens[0]).refreshToken(tokens[1]);
            OldMainActivity activity = Robolectric.buildActivity(OldMainActivity.class, AppHost.launcherIntent(LINK)).setup().get();
            // Polls until startup has started the next screen.
            Intent next = AppHost.await(() -> AppHost.nextStarted(activity));
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(LINK, next.getDataString());
            assertTrue(activity.isFinishing());
            assertTrue(server.sessions().containsValue("tester"));
        } finally {
            server.stop();
        }
        SharedPreferences prefs = app.getSharedPreferences("appSettings", 0);
        assertTrue(prefs.getBoolean("everExecuted", false));
        assertEquals("tester", prefs.getString("userId", null));
        // After startup the preferences record that the app has run, the user id, and the version
        // code 276.
        assertEquals(276, prefs.getInt("lastVersionCode", 0));
        // Both download queue tables exist even though prepareDatabase here does nothing, so the
        // startup itself creates them.
        try (SQLiteDatabase db = app.openOrCreateDatabase("dorlero.db", 0, null);
             Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)",
                     new String[]{"DOWNLOAD_QUEUE_ENTRY", "BINARY_DOWNLOAD_QUEUE_ENTRY"})) {
            assertEquals(2, tables.getCount());
        }
    }

    @Test
    public void offlineTheStartupClosesTheScreen() throws Exception {
        AppHost.startProviders();
        // No server runs in this test; with no active network, startup finishes without starting
        // another screen.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        OldMainActivity activity = Robolectric.buildActivity(OldMainActivity.class, AppHost.launcherIntent(LINK)).setup().get();
        AppHost.settle();
        assertTrue(activity.isFinishing());
        assertNull(AppHost.nextStarted(activity));
    }

    @Test
    public void anUpdatePutOffAfterTurningTheDeviceIsNotAskedAgain() throws Exception {
        AppServerStub server = AppHost.startServer();
        try {
            AppHost.startProviders();
            // The server offers version 277, which makes startup show the update dialog.
            server.addAppVersion(277, "1.0.1", false, null);
            ActivityController<OldMainActivity> controller =
                    Robolectric.buildActivity(OldMainActivity.class, AppHost.launcherIntent(LINK)).setup();
            updateDialog(controller.get());
            // recreate simulates turning the device. The dialog is back in the new activity, and
            // cancelling it there lets startup go on to WebViewActivity.
            controller.recreate();
            AppHost.tap(updateDialog(controller.get()).findViewById(com.dorlero.android.lib.template.R.id.dialogButtonCancel));
            Intent next = AppHost.await(() -> AppHost.nextStarted(controller.get()));
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /**
     * Polls until the fragment tagged "updateRequiredDialog" exists and has a view, then returns
     * that view.
     */
    private static View updateDialog(OldMainActivity activity) {
        return AppHost.await(() -> {
            android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("updateRequiredDialog");
            return dialog == null ? null : dialog.getView();
        });
    }
}
