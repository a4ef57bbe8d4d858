/*
 * Tests LegacyDorleroWebChromeClient on the web screen's own layout. setUp builds the screen, then
 * puts in a client wired to the non-video and video containers, a loading view inflated from its
 * layout and the screen's WebView cast to VideoEnabledWebView. The tests cover moving a
 * full-screen video view in and out, JavaScript alert and confirm dialogs, the geolocation prompt,
 * and windows a page opens.
 */
package com.dorlero.android.lib.template;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.dorlero.android.app.gawehaja.WebViewActivity;
import com.dorlero.android.lib.template.activity.PopUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The older chrome client, set up on the web screen's layout: its video and non-video parts. */
@RunWith(RobolectricTestRunner.class)
public class LegacyWebChromeClientTest {
    private AppServerStub server;
    private WebViewActivity activity;
    private ViewGroup nonVideo;
    private ViewGroup videoLayout;
    private View loading;
    private LegacyDorleroWebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.startProviders();
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get();
        nonVideo = activity.findViewById(R.id.nonVideoLayout);
        videoLayout = activity.findViewById(R.id.videoLayout);
        // The inflated loading view has no parent; the client must return this same view from
        // getVideoLoadingProgressView.
        loading = activity.getLayoutInflater().inflate(R.layout.view_loading_video, null);
        chrome = new LegacyDorleroWebChromeClient(nonVideo, videoLayout, loading,
                (VideoEnabledWebView) activity.getWebView(), activity);
        activity.getWebView().setWebChromeClient(chrome);
        // Drops the intent started during startup, so the popup test sees only its own.
        AppHost.nextStarted(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullScreenVideoMovesIntoTheVideoLayoutAndBack() {
        View video = new View(activity);
        // Counts calls to the custom-view callback.
        int[] hidden = new int[1];
        // The web view answers the callback with another onHideCustomView, as WebView does.
        chrome.onShowCustomView(video, () -> { hidden[0]++; chrome.onHideCustomView(); });
        assertSame(videoLayout, video.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, nonVideo.getVisibility());
        assertSame(loading, chrome.getVideoLoadingProgressView());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.INVISIBLE, videoLayout.getVisibility());
        assertEquals(View.VISIBLE, nonVideo.getVisibility());
        // A hide after the view is already gone must not call the callback again; the count of 1
        // covers the first hide and the re-entrant one from the callback.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
    }

    @Test
    public void dialogsAndLocation() {
        // The JsResult receiver does nothing here; getResult reports whether confirm or cancel was
        // called.
        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(activity.getWebView(), "", "완료", alert);
        AppHost.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(activity.getWebView(), "", "삭제할까요?", confirm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("삭제할까요?", shadowOf(dialog).getMessage().toString());
        AppHost.tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(confirm.getResult());

        boolean[] allowed = new boolean[1];
        // The callback records the allow flag the client grants for the origin.
        chrome.onGeolocationPermissionsShowPrompt("http://a", (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }

    @Test
    public void newWindowOpensOnceInPopUp() {
        WebView webView = activity.getWebView();
        // The Message carries an empty WebViewTransport as obj, and the client puts the new child
        // WebView into it.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
        assertTrue(chrome.onCreateWindow(webView, false, true, msg));
        WebView child = ((WebView.WebViewTransport) msg.obj).getWebView();
        assertSame(nonVideo, child.getParent());
        // Two page starts in the child launch PopUpActivity only once, with the first URL.
        shadowOf(child).getWebViewClient().onPageStarted(child, "http://127.0.0.1:18080/m/pop.php", null);
        shadowOf(child).getWebViewClient().onPageStarted(child, "http://127.0.0.1:18080/m/pop2.php", null);
        Intent pop = AppHost.nextStarted(activity);
        assertEquals(PopUpActivity.class.getName(), pop.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/m/pop.php", pop.getStringExtra("url"));
        assertNull(AppHost.nextStarted(activity));
        // Closing the window removes the child from nonVideo.
        chrome.onCloseWindow(child);
        assertNull(child.getParent());
    }
}
