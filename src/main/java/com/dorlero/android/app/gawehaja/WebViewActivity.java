/*
 * Configures the template web screen for this app and exposes a JavaScript bridge to its pages.
 * ready() fills the inherited fields. Each *_url method joins the domain resource with a path
 * resource. onCreate adds the bridge after the base setup. showPushDialog opens the push dialog
 * only for a fresh message.
 */
package com.dorlero.android.app.gawehaja;

import android.content.Intent;
import android.os.Bundle;

import com.dorlero.android.lib.template.activity.GenericWebViewActivity;
import com.dorlero.android.lib.template.gawe.GgimPushDialogFragmentManager;

/**
 * The app's web screen: the URLs, version and Naver client of this app, and the JavaScript bridge
 * that pages call as window.android.
 */
public class WebViewActivity extends GenericWebViewActivity {

    @Override
    protected void ready() {
        // onCreate reads appSettingActivityClass after super.onCreate returns, so if ready() has
        // not run by then, the bridge is built with null.
        webViewActivity = this;
        appSettingActivityClass = AppSettingActivity.class;
        naverClientId = getString(R.string.naver_client_id);
        naverClientSecret = getString(R.string.naver_client_secret);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class leaves no web view, the bridge is skipped and pages get no
        // window.android.
        if (webView != null) {
            webView.addJavascriptInterface(new GenericWebViewJavascriptMethods(this, appSettingActivityClass), "android");
        }
    }

    @Override
    protected void default_url() {
        // This is plain concatenation with no separator added, so the path resource must supply
        // any slash the domain value lacks.
        default_url = getString(R.string.domain) + getString(R.string.url__root_path);
    }

    @Override
    protected void my_letter_url() {
        my_letter_url = getString(R.string.domain) + getString(R.string.url__my_letter);
    }

    @Override
    protected void my_page_url() {
        my_page_url = getString(R.string.domain) + getString(R.string.url__my_page);
    }

    @Override
    protected void file_receiver_url() {
        file_receiver_url = getString(R.string.domain) + getString(R.string.url__file_receiver);
    }

    @Override
    protected String getVersion() {
        return getString(R.string.version);
    }

    @Override
    protected void showPushDialog(Intent intent) {
        // A missing "hasPopped" extra counts as false. Passing getClass() fills the slot where
        // WakeUpActivity passes its next-activity class.
        if (intent.getStringExtra("message") != null && !intent.getBooleanExtra("hasPopped", false)) {
            new GgimPushDialogFragmentManager(this, getClass(), getString(R.string.domain)).openPopPushDialog(intent);
        }
    }
}
