/*
 * Loads a URL taken from an incoming broadcast into the WebView given at construction, accepting
 * only network URLs from the "url" extra.
 */
package com.dorlero.android.lib.template.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;
import android.webkit.WebView;

public class OpenPlayerUrlReceiver extends BroadcastReceiver {
    private WebView webview;

    public OpenPlayerUrlReceiver(WebView webview) {
        this.webview = webview;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("url");
        // URLUtil.isNetworkUrl accepts only http and https. A file: or javascript: URL is dropped,
        // as is a broadcast with no "url" extra.
        if (url == null || !URLUtil.isNetworkUrl(url)) {
            return;
        }
        webview.loadUrl(url);
    }
}
