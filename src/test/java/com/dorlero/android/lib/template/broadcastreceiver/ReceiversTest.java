/*
 * Drives two broadcast receivers. An HDMI broadcast must be relayed as a second app broadcast only
 * when its state extra is true. The player-URL receiver must load only web URLs into its WebView.
 * Relayed broadcasts are counted in the shadow application's list of sent intents.
 */
package com.dorlero.android.lib.template.broadcastreceiver;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hdmiPlugInIsRelayedAndUnplugIsNot() {
        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
        ShadowLooper.idleMainLooper();
        assertEquals(0, relayed());

        app.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        ShadowLooper.idleMainLooper();
        assertEquals(1, relayed());
    }

    @Test
    public void playerUrlOpensOnlyWebUrls() {
        WebView webView = new WebView(app);
        OpenPlayerUrlReceiver receiver = new OpenPlayerUrlReceiver(webView);

        // A javascript: URL and an intent with no url extra must both leave the WebView with no
        // loaded URL.
        receiver.onReceive(app, new Intent().putExtra("url", "javascript:alert(1)"));
        receiver.onReceive(app, new Intent());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        receiver.onReceive(app, new Intent().putExtra("url", "https://example.com/vod/1.m3u8"));
        assertEquals("https://example.com/vod/1.m3u8", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The sent-intent list also holds the HDMI_PLUGGED intents the test sends itself, so only the
     * relay action is counted.
     */
    private long relayed() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.dorlero.HDMI_CONNECTED_ACTION".equals(i.getAction())).count();
    }
}
