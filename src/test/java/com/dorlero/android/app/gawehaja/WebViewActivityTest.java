/*
 * Robolectric tests that drive WebViewActivity against a local app server, which is started before
 * each test and stopped after it. Each test builds the screen with a chosen intent through open().
 * It then reads the WebView's shadow for the last URL loaded, the extra headers sent and the
 * goBack count. The tests cover the handover from the launcher, app links and push extras, the
 * options menu, the back key, file downloads with their completion notifications, intents that
 * arrive while the screen is open, and the screen shown when there is no network.
 */
package com.dorlero.android.app.gawehaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlero.android.lib.template.activity.GenericWebViewActivity;
import com.dorlero.android.lib.template.activity.NoNetworkConnectionActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieSyncManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Base of every expected URL: a relative app-link path such as /m/letter/list.php must come
     * out prefixed with it.
     */
    private static final String DOMAIN = "http://127.0.0.1:18080";
    /**
     * Assigned in setUp and stopped in tearDown, so each test has its own server run.
     */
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

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so
     * onCreate has already loaded its first page when this returns.
     */
    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * The shadow records what the real WebView cannot report in tests: the last URL and its
     * headers, and how often goBack and reload were called.
     */
    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The launcher starts the app; MainActivity hands over to the web screen, which loads the site. */
    @Test
    public void startupOpensTheSiteWithHeadersAndCookies() {
        Activity main = AppHost.launch(null).get();
        AppHost.settle();
        AppHost.agreeToPermissions((MainActivity) main);
        Intent next = null;
        // MainActivity can start the next screen only after asynchronous work, so this polls for
        // up to 20 settle rounds; if nothing started by then, next stays null and the
        // getComponent() call below fails the test with a NullPointerException.
        for (int i = 0; i < 20 && next == null; i++) {
            AppHost.settle();
            next = AppHost.nextStarted(main);
        }
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity web = open(next);

        String token = FirebaseInstanceId.getInstance().getToken();
        // A launch from the launcher sends registerInstallHistory=true; the push and new-intent
        // cases below expect false.
        assertEquals(DOMAIN + "/m/?registerInstallHistory=true&version=1.0.0", web(web).getLastLoadedUrl());
        assertEquals("1.0.0", web(web).getLastAdditionalHttpHeaders().get("DY-Android-App-Version"));
        assertEquals(token, web(web).getLastAdditionalHttpHeaders().get("DY-Google-Instance-Id"));
        String cookies = CookieManager.getInstance().getCookie(web.getDefaultUrl());
        assertTrue(cookies, cookies.contains("androidAppVersion=276; gcmId=" + token));
    }

    @Test
    public void appLinksAndPushExtras() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gawehaja://webview?url=/m/letter/list.php"));
        assertEquals(DOMAIN + "/m/letter/list.php", web(open(link)).getLastLoadedUrl());
        // Uri.encode keeps the inner "?b=1" inside the url parameter; an absolute URL is loaded
        // unchanged, not prefixed with DOMAIN.
        link.setData(Uri.parse("gawehaja://webview?url=" + Uri.encode("https://example.com/a?b=1")));
        assertEquals("https://example.com/a?b=1", web(open(link)).getLastLoadedUrl());

        // No action and no data, only extras: this takes the push path, which loads the url extra
        // with registerInstallHistory=false and shows a dialog.
        Intent push = new Intent().putExtra("title", "새 쪽지").putExtra("message", "안녕하세요")
                .putExtra("url", DOMAIN + "/m/letter/list.php");
        WebViewActivity web = open(push);
        assertEquals(DOMAIN + "/m/letter/list.php?registerInstallHistory=false&version=1.0.0", web(web).getLastLoadedUrl());
        // The push dialog is a fragment found by its "pushDialog" tag; its view holds the message
        // text.
        android.view.View dialog = web.getFragmentManager().findFragmentByTag("pushDialog").getView();
        assertNotNull(dialog.findViewById(R.id.dialogProfileImage)); // the GGIM layout
        assertEquals("안녕하세요", ((TextView) dialog.findViewById(R.id.dialogTextViewContent)).getText().toString());
        // The same push with hasPopped set still loads the page, but it adds no dialog fragment.
        assertNull(open(push.putExtra("hasPopped", true)).getFragmentManager().findFragmentByTag("pushDialog"));
    }

    @Test
    public void optionsMenu() {
        WebViewActivity web = open(new Intent());
        // Both menu pages get this token appended as gcmId.
        String gcmId = FirebaseInstanceId.getInstance().getToken();
        shadowOf(web).clickMenuItem(R.id.my_letter);
        assertEquals(DOMAIN + "/m/letter/list.php?gcmId=" + gcmId, web(web).getLastLoadedUrl());
        shadowOf(web).clickMenuItem(R.id.my_page);
        assertEquals(DOMAIN + "/m/member/mypage.php?gcmId=" + gcmId, web(web).getLastLoadedUrl());
        shadowOf(web).clickMenuItem(R.id.menu_settings);
        assertEquals(AppSettingActivity.class.getName(), AppHost.nextStarted(web).getComponent().getClassName());
        assertFalse(web.isFinishing());
        shadowOf(web).clickMenuItem(R.id.menu_exit);
        assertTrue(web.isFinishing());
    }

    /**
     * Sends a full press, key down and then key up, as a device does; idling the main looper
     * afterwards runs whatever the handler posted, such as a toast or a dialog.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAndExit() {
        // On the root page without history: the first back asks for a second one, which closes the app.
        WebViewActivity web = open(new Intent());
        back(web);
        assertEquals("'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());
        back(web);
        assertTrue(web.isFinishing());

        // With history: back goes back; a second back within 0.5 s asks whether to close the app.
        web = open(new Intent());
        // The shadow now reports page history, so back should call goBack and not start the exit
        // steps.
        web(web).setCanGoBack(true);
        back(web);
        assertEquals(1, web(web).getGoBackInvocations());
        // One back with history only goes back and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        back(web);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("앱을 종료하시겠습니까?", shadowOf(exit).getMessage().toString());
        AppHost.tap(exit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(web.isFinishing());

        // Not the task's root: back leaves this screen.
        web = open(new Intent(Intent.ACTION_VIEW, Uri.parse("gawehaja://webview?url=/m/letter/list.php")));
        // A screen opened from an app link that is not the task root finishes on the first back,
        // with no toast and no dialog.
        shadowOf(web).setIsTaskRoot(false);
        back(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void downloadAndItsCompletionNotification() {
        WebViewActivity web = open(new Intent());
        String url = DOMAIN + "/files/guide.pdf";
        // The arguments are the URL, user agent, Content-Disposition, MIME type and a content
        // length of 10; the request title must come from the filename in the Content-Disposition.
        web(web).getDownloadListener().onDownloadStart(url, "TestAgent", "attachment; filename=\"guide.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
        // getDownloadIds lists the ids this screen enqueued, and a completion broadcast is matched
        // against them.
        long id = web.getDownloadIds().get(0);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertEquals("guide.pdf", shadowOf(request).getTitle().toString());
        // The page's cookie for that URL goes on the request as a "cookie" header, so the download
        // is made in the same session as the page.
        assertTrue(shadowOf(request).getRequestHeaders().contains(
                android.util.Pair.create("cookie", CookieManager.getInstance().getCookie(url))));

        NotificationManager nm = (NotificationManager) web.getSystemService(Context.NOTIFICATION_SERVICE);
        // id + 100 was never enqueued here, so its completion must post no notification.
        web.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size()); // not one of this screen's downloads
        web.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification is posted under the download id narrowed to int.
        Notification done = shadowOf(nm).getNotification((int) id);
        assertEquals("다운로드 완료", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("guide.pdf", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        dm.remove(id); // removed before its completion is handled: nothing to notify
        // Clearing the earlier notification lets the size check below count only what the next
        // broadcast adds.
        nm.cancelAll();
        web.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void newIntentActions() {
        WebViewActivity web = open(new Intent());
        // Each payment scheme with the BROWSABLE category must resolve to this screen through its
        // intent filter.
        for (String scheme : new String[]{"doyacisp", "doyacpaypin", "doyacaccount", "doyacpaynow"}) {
            Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://pay")).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(scheme, WebViewActivity.class.getName(), result.resolveActivityInfo(web.getPackageManager(), 0).name);
        }
        // Each row pairs an incoming URI with the JavaScript call it must load: the result
        // parameter picks the doyacisp callback, while doyacpaypin with no result still gets
        // doPostProcess.
        String[][] cases = {
                {"doyacisp://pay?result=success", "javascript:doPostProcess();"},
                {"doyacisp://pay?result=cancel", "javascript:doCancelProcess();"},
                {"doyacisp://pay?result=fail", "javascript:doNoteProcess();"},
                {"doyacpaypin://pay", "javascript:doPostProcess();"},
        };
        for (String[] c : cases) {
            web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            assertEquals(c[0], c[1], web(web).getLastLoadedUrl());
        }
        // The double quotes in the file name must come out backslash-escaped inside the JavaScript
        // string literal.
        web.onNewIntent(new Intent(GenericWebViewActivity.ACTION_UPLOAD_FINISH).putExtra("file_url", "tmp_a \"b\".jpg"));
        assertEquals("javascript:readyTempFile(\"tmp_a \\\"b\\\".jpg\")", web(web).getLastLoadedUrl());
        // A url extra that arrives while the screen is open is loaded like a push, with the same
        // registerInstallHistory=false suffix.
        web.onNewIntent(new Intent().putExtra("url", DOMAIN + "/m/member/mypage.php"));
        assertEquals(DOMAIN + "/m/member/mypage.php?registerInstallHistory=false&version=1.0.0", web(web).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkOpensTheNoNetworkScreen() {
        // A fresh process (e.g. opened from an app link): no CookieSyncManager was made before.
        ReflectionHelpers.setStaticField(ShadowCookieSyncManager.class, "sRef", null);
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebViewActivity web = open(new Intent());
        assertEquals(NoNetworkConnectionActivity.class.getName(), AppHost.nextStarted(web).getComponent().getClassName());
        // The screen hands over to NoNetworkConnectionActivity and loads no page at all.
        assertNull(web(web).getLastLoadedUrl());
    }
}
