/*
 * Robolectric tests that drive the web screen's WebViewClient and WebChromeClient directly and
 * check where each link, new window, page dialog, file chooser and full-screen view ends up. Each
 * test starts the app server stub and providers, builds a fully set-up WebViewActivity, and takes
 * both clients from the web view's shadow. It then drains the intent recorded during startup, so
 * later nextStarted calls see only what the test itself triggered. open() sends a main-frame,
 * non-redirect request to shouldOverrideUrlLoading and pairs its answer with the next started
 * intent. The server is stopped after every test.
 */
package com.dorlero.android.lib.template;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dorlero.android.app.gawehaja.WebViewActivity;
import com.dorlero.android.lib.template.activity.NoNetworkConnectionActivity;
import com.dorlero.android.lib.template.activity.PopUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    /**
     * The tests treat this origin as the site's own domain: links under it count as same-domain,
     * and anything else counts as another site.
     */
    private static final String DOMAIN = "http://127.0.0.1:18080";
    private AppServerStub server;
    private ActivityController<WebViewActivity> screen;
    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        // The server and providers come up before the activity is built, so everything that
        // setup() triggers finds them running.
        server = AppHost.startServer();
        AppHost.startProviders();
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the web view and its clients exist when the next lines read them.
        screen = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup();
        activity = screen.get();
        webView = activity.getWebView();
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        // Discards any intent the activity started during setup, so each test's first nextStarted
        // sees only its own work.
        AppHost.nextStarted(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a request for the WebResourceRequest overload of shouldOverrideUrlLoading. It is
     * always main-frame, with a user gesture, a GET and empty headers; only the redirect flag
     * varies.
     */
    private static WebResourceRequest request(String url, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The page opens url; returns the activity it started, or null when the web view keeps the link. */
    private Intent open(String url) {
        boolean handled = client.shouldOverrideUrlLoading(webView, request(url, false));
        Intent started = AppHost.nextStarted(activity);
        // The client must report a link as handled exactly when it started an activity. The one
        // exception is tel:, which counts as handled even when nothing starts, as happens when the
        // phone permission is missing. The URL serves as the assertion message.
        assertEquals(url, handled, started != null || url.startsWith("tel:"));
        return started;
    }

    private static void assertView(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /** A link to another page of the site opens in a new web screen, which loads it. */
    @Test
    public void sameDomainLinkOpensANewScreen() throws Exception {
        client.onPageFinished(webView, activity.getDefaultUrl());
        // route delivers the started intent into the app and returns the activity it produced.
        // That screen loads the link with registerInstallHistory=false and version=1.0.0 appended
        // after "&", because the link already has a query.
        WebViewActivity next = (WebViewActivity) AppHost.route(screen, open(DOMAIN + "/m/letter/view.php?no=3"));
        assertNotSame(activity, next);
        assertEquals(DOMAIN + "/m/letter/view.php?no=3&registerInstallHistory=false&version=1.0.0",
                shadowOf(next.getWebView()).getLastLoadedUrl());

        // A redirect stays in this web view; excluded paths, other sites, the current page and OAuth are the web view's.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(DOMAIN + "/m/a.php", true)));
        // A redirect is reported as handled, yet it loads in this same web view. With no query in
        // the URL, the parameters start with "?", giving
        // a.php?registerInstallHistory=false&version=1.0.0.
        assertEquals(DOMAIN + "/m/a.php?registerInstallHistory=false&version=1.0.0", shadowOf(webView).getLastLoadedUrl());
        // Makes b.php the current page, so the loop below can check that reopening the current
        // page stays in the web view.
        webView.loadUrl(DOMAIN + "/m/b.php");
        for (String url : new String[]{DOMAIN + "/dorlero/downloadFile.php?f=1", "https://example.com/",
                DOMAIN + "/m/b.php", DOMAIN + "/mer/oauth/authorize"}) {
            // Four links are each left to the web view, with nothing started: an excluded download
            // path, another site, the current page and the OAuth authorize path.
            assertNull(url, open(url));
        }
    }

    @Test
    public void linksLeavingTheWebView() {
        // A kakaolink: link becomes a plain ACTION_VIEW carrying the same URI.
        assertView(open("kakaolink://send?appkey=1"), "kakaolink://send?appkey=1");
        Intent desktop = open(DOMAIN + "/m/index.php?mobile_pc=y");
        assertView(desktop, DOMAIN + "/m/index.php?mobile_pc=y");
        // mobile_pc=y sends a same-domain page out to a browser, marked with CATEGORY_BROWSABLE.
        assertTrue(desktop.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertView(open(DOMAIN + "/upFolder/a.mp4"), DOMAIN + "/upFolder/a.mp4");
        assertView(open("mailto:help@example.com"), "mailto:help@example.com");
        assertView(open("intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end").setPackage(null), "ispmobile://pay");

        // Videos and the player open in PopUpActivity (the player in landscape), which loads them.
        Intent video = open(DOMAIN + "/vod/a.mp4");
        assertEquals(DOMAIN + "/vod/a.mp4", video.getStringExtra("url"));
        // A /vod/ file goes to PopUpActivity with the URL as its "url" extra and no orientation
        // extra. The player path is the one that ends up landscape, as the next lines show.
        assertFalse(video.hasExtra("screenOrientation"));
        Intent player = open(DOMAIN + "/player/mobileVideojsPlayer.php?no=1");
        // Builds PopUpActivity from the player intent to check that it applies the orientation and
        // loads the URL itself.
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class, player).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, popUp.getRequestedOrientation());
        // The pop-up's web view is read as the first child of the content frame.
        WebView popUpWeb = (WebView) ((ViewGroup) popUp.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(DOMAIN + "/player/mobileVideojsPlayer.php?no=1", shadowOf(popUpWeb).getLastLoadedUrl());

        // tel: needs the phone permission; the query is cut off.
        assertNull(open("tel:0212345678?returnurl=x"));
        // Without CALL_PHONE, nothing starts and a toast is the only effect. The tel: exception in
        // open keeps its assertion passing.
        assertEquals("권한이 없습니다.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = open("tel:0212345678?returnurl=x");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Only the part before "?" is kept: "tel:0212345678?returnurl=x" dials "tel:0212345678".
        assertEquals("tel:0212345678", call.getDataString());

        // Apps that are not installed: their store page; an unknown scheme stays unhandled.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With neither the app nor a store present, the intent: link is reported as unhandled.
        assertFalse(client.shouldOverrideUrlLoading(webView, request( // no store either
                "intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end", false)));
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Registers a store activity that answers ACTION_VIEW for market: URIs with the default
        // category, so store fallbacks can resolve.
        ComponentName store = new ComponentName("com.android.vending", "Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        pm.addIntentFilterForActivity(store, market);
        shadowOf(activity.getApplication()).checkActivities(true);
        // A missing app opens its store page. For kakaotalk: the package is fixed, while for
        // intent: it comes from the URI's package= part.
        assertView(open("kakaotalk://inappbrowser?url=x"), "market://details?id=com.kakao.talk");
        assertView(open("intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end"),
                "market://details?id=kvp.jjy.MispAndroid320");
        // An unknown scheme with no package to look up is still left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("unknownapp://x", false)));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a same-domain link starts NoNetworkConnectionActivity instead of
        // a new web screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NoNetworkConnectionActivity.class.getName(), open(DOMAIN + "/m/x.php").getComponent().getClassName());
    }

    @Test
    public void newWindows() throws Exception {
        ViewGroup layout = activity.findViewById(R.id.nonVideoLayout);
        // The message carries a WebViewTransport. The chrome client puts the new child web view on
        // it, which is read back from msg.obj.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
        assertTrue(chrome.onCreateWindow(webView, false, true, msg));
        WebView child = ((WebView.WebViewTransport) msg.obj).getWebView();
        // A non-dialog window is added, hidden, to the nonVideoLayout container, and only its
        // links are acted on.
        assertSame(layout, child.getParent());
        assertEquals(View.GONE, child.getVisibility());
        WebViewClient childClient = shadowOf(child).getWebViewClient();

        assertTrue(childClient.shouldOverrideUrlLoading(child, "https://example.com/x"));
        assertView(AppHost.nextStarted(activity), "https://example.com/x");
        String share = "https://example.com/share?u=" + DOMAIN + "/m/notice.php"; // another site naming ours
        // A link on another site whose query names our domain is still sent outside. This shows
        // the domain check does not look for the domain anywhere in the URL.
        assertTrue(childClient.shouldOverrideUrlLoading(child, share));
        assertView(AppHost.nextStarted(activity), share);
        assertTrue(childClient.shouldOverrideUrlLoading(child, DOMAIN + "/m/notice.php?no=1"));
        Intent link = AppHost.nextStarted(activity);
        assertView(link, "gawehaja://webview?url=" + Uri.encode(DOMAIN + "/m/notice.php?no=1"));
        WebViewActivity next = (WebViewActivity) AppHost.route(screen, link);
        assertNotSame(activity, next);
        // Routing that link gives a new screen that loads the plain URL, with no added parameters.
        assertEquals(DOMAIN + "/m/notice.php?no=1", shadowOf(next.getWebView()).getLastLoadedUrl());
        chrome.onCloseWindow(child);
        // Closing the window detaches the child from the layout.
        assertNull(child.getParent());

        // A dialog window opens in PopUpActivity.
        msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
        // With isDialog set to true, the child's first link goes to PopUpActivity as its "url"
        // extra, and the child is never attached.
        chrome.onCreateWindow(webView, true, true, msg);
        child = ((WebView.WebViewTransport) msg.obj).getWebView();
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, DOMAIN + "/m/pop.php");
        Intent pop = AppHost.nextStarted(activity);
        assertEquals(PopUpActivity.class.getName(), pop.getComponent().getClassName());
        assertEquals(DOMAIN + "/m/pop.php", pop.getStringExtra("url"));
        assertNull(child.getParent());
    }

    /**
     * Taps a button on the latest framework AlertDialog. The certificate test below uses an
     * androidx AlertDialog instead, so it cannot use this helper.
     */
    private static void press(int which) {
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    @Test
    public void certificateErrorIsNotPassedOver() {
        // Index 0 records proceed() and index 1 records cancel().
        boolean[] proceeded = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
            public void cancel() { proceeded[1] = true; }
        };
        client.onReceivedSslError(webView, handler, null);
        // The dialog's positive button leads to cancel(), and proceed() is never called.
        AppHost.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(proceeded[0]);
        assertTrue(proceeded[1]);
    }

    @Test
    public void pageDialogsAndPrompts() {
        // The receiver is a no-op; getResult reports whether the page dialog was confirmed or
        // cancelled.
        JsResult alert = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(webView, DOMAIN, "저장되었습니다.", alert));
        assertEquals("저장되었습니다.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(webView, DOMAIN, "삭제할까요?", confirm);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());

        boolean[] allowed = new boolean[1];
        // The callback grants only when it is both allowed and asked for this origin, so a grant
        // for the wrong origin leaves it false.
        chrome.onGeolocationPermissionsShowPrompt(DOMAIN, (origin, allow, retain) -> allowed[0] = allow && DOMAIN.equals(origin));
        assertEquals(DOMAIN + " 에서 위치 정보를 사용하려고 합니다. 허용하시겠습니까?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(allowed[0]);
    }

    @Test
    public void fileChooser() {
        java.util.List<Uri[]> answers = new java.util.ArrayList<>();
        // These parameters accept only ".pdf". createIntent returns null, so the chooser intent
        // must be built by the activity itself.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".pdf"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        chrome.onShowFileChooser(webView, answers::add, params);
        chrome.onShowFileChooser(webView, answers::add, params); // a second chooser ends the first
        // The second call answers the first callback with null before taking over, leaving one
        // null answer.
        assertArrayEquals(new Object[]{null}, answers.toArray());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The ".pdf" extension is turned into the MIME type application/pdf for the picker inside
        // the chooser.
        assertArrayEquals(new String[]{"application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // A picked content URI reaches the callback that is currently waiting, as a one-element
        // array.
        assertArrayEquals(new Uri[]{Uri.parse("content://media/7")}, answers.get(1));
        assertEquals(2, answers.size());

        chrome.onShowFileChooser(webView, answers::add, params);
        // Results are delivered against the first chooser's intent. A cancel answers null, and so
        // does RESULT_OK with no data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
        chrome.onShowFileChooser(webView, answers::add, params);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null); // the picker gave nothing
        assertNull(answers.get(3));
    }

    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void cameraForImageAndVideoFields() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Registers camera activities for both capture actions, so the chooser has cameras it can
        // offer.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ComponentName camera = new ComponentName("com.example.camera", action);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addActivityIfNotPresent(camera);
            pm.addIntentFilterForActivity(camera, filter);
        }
        // The public Pictures and Movies folders are created so the camera output files have
        // somewhere to go.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        java.util.List<Uri[]> answers = new java.util.ArrayList<>();

        // A MIME type accepted: the camera is offered and the picker filtered.
        chrome.onShowFileChooser(webView, answers::add, accepting("image/*"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"image/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) cameras[0]).getAction());
        // This cancelled chooser produces the answer at index 0, which is why the photo answer is
        // read at index 1.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        // Photo or video: the camera takes a photo, which it returns without data; the photo is answered.
        chrome.onShowFileChooser(webView, answers::add, accepting(".jpg", ".mp4"));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // An accept list with one image and one video extension offers two cameras, with the photo
        // camera first.
        assertEquals(2, cameras.length);
        Uri photo = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The camera returns RESULT_OK without data, so the answer is the file URI that was handed
        // to the camera as EXTRA_OUTPUT.
        assertEquals(photo.getPath(), answers.get(1)[0].getPath());
    }

    /** A result for a launcher the screen registered reaches it once, also after the screen comes back. */
    @Test
    public void otherResultsReachTheirLauncherOnce() {
        // Only create() is run here, because a result launcher has to be registered before the
        // activity reaches STARTED.
        ActivityController<WebViewActivity> other = Robolectric.buildActivity(WebViewActivity.class, new Intent()).create();
        int[] results = new int[1];
        ActivityResultLauncher<Intent> launcher = other.get().registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), r -> results[0]++);
        other.start().resume();
        launcher.launch(new Intent(Intent.ACTION_PICK));
        ShadowActivity.IntentForResult started = shadowOf(other.get()).getNextStartedActivityForResult();
        shadowOf(other.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        other.pause().stop().restart().start().resume();
        // The result is delivered once. Going through pause, stop, restart and resume does not
        // deliver it again.
        assertEquals(1, results[0]);
    }

    @Test
    public void fullScreenVideo() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The custom view is wrapped in a container that is added to the window's decor view, and
        // the window is made full screen.
        assertSame(decor, ((View) video.getParent()).getParent());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true); // one video at a time
        // A second custom view is refused while one is showing: its hide callback fires right
        // away.
        assertTrue(hidden[1]);
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        // Hiding calls the first view's callback, removes its container from the decor and clears
        // the full-screen flag.
        assertNull(video.getParent().getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
