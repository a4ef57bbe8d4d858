/*
 * Tests for the object the screen exposes to pages as window.android, called the way a page calls
 * it. setUp builds the screen, takes the bridge object and drops the intent started during
 * startup, so that later nextStarted calls see only what a test triggers. js() finds a public
 * method by name and argument count, checks that it carries @JavascriptInterface, invokes it and
 * idles the main looper so that any UI work it posted runs. jsOnBridgeThread() makes the call from
 * a separate thread instead, as WebView does.
 */
package com.dorlero.android.lib.template;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorlero.android.app.gawehaja.AppSettingActivity;
import com.dorlero.android.app.gawehaja.WebViewActivity;
import com.dorlero.android.lib.template.activity.GenericWebViewActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The page's window.android: each method called by name, as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptBridgeTest {
    private AppServerStub server;
    private WebViewActivity activity;
    private WebView webView;
    private Object bridge;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        webView = activity.getWebView();
        bridge = shadowOf(webView).getJavascriptInterface("android");
        // Drops the intent started during startup.
        AppHost.nextStarted(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object js(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            // Overloads are told apart only by argument count; the first match found is invoked.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // A method without the annotation would not be reachable from a page, so calling
                // it here must fail.
                assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
                Object result = m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new AssertionError("window.android has no " + name);
    }

    @Test
    public void pageOpensTheSettingsScreen() throws Exception {
        js("openSetting");
        Intent next = AppHost.nextStarted(activity);
        assertEquals(AppSettingActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(AppSettingActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void everyMethodIsExposedAndAnswers() throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            Class<?> owner = m.getDeclaringClass();
            // Only methods declared by these two classes are checked, which leaves out Object's
            // and other inherited methods.
            if (owner == JavaScriptMethods.class || owner == GenericWebViewActivity.GenericWebViewJavascriptMethods.class) {
                assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
            }
        }
        // The results are compared as boxed objects, so getOSVersion must return an Integer equal
        // to SDK_INT.
        assertEquals(Build.VERSION.SDK_INT, js("getOSVersion"));
        assertEquals("com.dorlero.android.app.gawehaja", js("getPackageName"));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode, js("getAppVersion"));
        assertEquals(true, js("isFileUploadable"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), js("fcmToken"));
    }

    @Test
    public void pageOpensScreensAndNavigates() throws Exception {
        js("openApplicationSettingActivity");
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, AppHost.nextStarted(activity).getAction());
        js("openFileChooser");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for result with request code 1 and carries a pick intent under
        // EXTRA_INTENT.
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(webView).setCanGoBack(true);
        js("goBack");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        js("reloadTest");
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pageDownloadsAFile() throws Exception {
        js("downloadFile", "/upFolder/files/a.pdf", "a.pdf");
        long id = activity.getDownloadIds().get(0);
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        // A relative path is resolved against the domain string resource.
        assertEquals(Uri.parse(activity.getString(R.string.domain) + "/upFolder/files/a.pdf"), shadowOf(request).getUri());
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        // The file is saved in a folder named after the package at the root of external storage,
        // under the name the page gave.
        assertEquals(Uri.fromFile(new File(dir, "a.pdf")), shadowOf(request).getDestination());

        js("downloadFile", "/upFolder/files/a.pdf", "../../a.pdf"); // a name outside the app's folder is refused
        // The refused name adds no download id, so only the first one remains.
        assertEquals(1, activity.getDownloadIds().size());
    }

    /** Runs name as WebView runs the page's calls: on its own bridge thread; returns what it threw. */
    private Throwable jsOnBridgeThread(String name) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                bridge.getClass().getMethod(name).invoke(bridge);
            } catch (Throwable t) {
                // Reflection wraps whatever the method threw in an InvocationTargetException, so
                // its cause is what gets returned.
                thrown[0] = t.getCause() != null ? t.getCause() : t;
            }
        });
        bridgeThread.start();
        // join waits for the call to finish, then idling runs the work it posted to the main
        // looper.
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return thrown[0];
    }

    @Test
    public void menuAndCloseAppWorkFromTheBridgeThread() throws Exception {
        // null means the call threw nothing when made off the main thread.
        assertNull(jsOnBridgeThread("openMenu"));
        assertNull(jsOnBridgeThread("closeApp"));
        assertEquals("앱을 종료하시겠습니까?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void closeAppAsksFirst() throws Exception {
        js("closeApp");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("앱을 종료하시겠습니까?", shadowOf(dialog).getMessage().toString());
        AppHost.tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        js("closeApp");
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }
}
