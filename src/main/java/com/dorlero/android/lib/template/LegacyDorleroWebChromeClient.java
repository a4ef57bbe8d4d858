/*
 * A Chrome client for video-enabled WebViews that turns a page's new-window requests into
 * PopUpActivity launches and answers JavaScript alert, confirm and geolocation prompts natively.
 * onCreateWindow hands WebView a hidden child WebView; when that child starts its first page load,
 * its client forwards the URL to PopUpActivity and detaches the child. The child is tracked in one
 * field shared with onCloseWindow, so only the latest child is removed there.
 */
package com.dorlero.android.lib.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.dorlero.android.lib.template.activity.PopUpActivity;

@Deprecated
@SuppressLint("LongLogTag")
public class LegacyDorleroWebChromeClient extends VideoEnabledWebChromeClient {

	/**
	 * The tag is longer than the 23 characters lint allows for log tags, hence the LongLogTag
	 * suppression on the class.
	 */
	private static final String TAG = "LegacyDorleroWebChromeClient";
	@SuppressWarnings("unused")
	private ValueCallback<Uri> uploadMessage = null;
	private Activity webViewActivity;
	/**
	 * Child from the latest onCreateWindow call; overwritten by each new call and cleared by
	 * onCloseWindow.
	 */
	private WebView mChildWebView;

	@SuppressWarnings("unused")
	public LegacyDorleroWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingVideoView, VideoEnabledWebView webView, Activity webViewActivity) {
		super(activityNonVideoView, activityVideoView, loadingVideoView, webView);
		this.webViewActivity = webViewActivity;
	}

	/**
	 * 새 창 요청을 숨겨진 자식 웹뷰로 받아, 로딩이 시작되면 PopUpActivity로 띄웁니다.
	 */
	@Override
	public boolean onCreateWindow(WebView view, final boolean isDialog, final boolean isUserGesture, Message resultMsg) {
		Log.e(TAG, "onCreateWindow() called!");

		RelativeLayout layout = (RelativeLayout)webViewActivity.findViewById(R.id.nonVideoLayout);
		mChildWebView = new WebView(webViewActivity);
		new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// 새 웹뷰를 null로 설정하면 새 창이 뜨지 않는다. 어쨌든 만들어야한다.
		mChildWebView.setVisibility(View.GONE);
		// Added to the same layout as the main content, which is where onPageStarted and
		// onCloseWindow remove it from.
		layout.addView(mChildWebView);
		WebSettings childWebSettings = mChildWebView.getSettings();
		childWebSettings.setDefaultTextEncodingName("utf-8");
		mChildWebView.setWebViewClient(new WebViewClient(){
			// Kept per child client, so each new window opens PopUpActivity at most once, for the
			// first URL it starts loading.
			private boolean onPageStartedCalled = false;
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if ( onPageStartedCalled ) {
					// 2회 이상 호출되는 것을 막는다.
					return;
				}
				Log.d(TAG, "mChildWebView.getUrl()="+mChildWebView.getUrl());

				Log.d(TAG, "onPageStarted() called with url="+url);
				Intent intent = new Intent(webViewActivity, PopUpActivity.class);
				intent.putExtra("url", url);
				webViewActivity.startActivity(intent);
				// The child leaves the layout here, but the field still refers to it until
				// onCloseWindow or the next onCreateWindow.
				layout.removeView(view);
				onPageStartedCalled = true;
			}
		});
		// Handing the child over through the transport and sending the message lets WebView load
		// the new window's target into it; returning true reports that a window was created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(mChildWebView);
		resultMsg.sendToTarget();

		return true;
	}

	@Override
	public void onCloseWindow(WebView window) {
		RelativeLayout layout = (RelativeLayout)webViewActivity.findViewById(R.id.nonVideoLayout);
		layout.removeView(mChildWebView);
		mChildWebView = null;
		super.onCloseWindow(window);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		// Super runs first, then the origin is granted location access; the false retain flag
		// means the grant is not remembered, so the prompt recurs on later requests.
		callback.invoke(origin, true, false);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{

			// Returning true tells WebView the alert is handled here, and the page's script stays
			// paused until result.confirm runs from the OK button.
			AlertDialog.Builder builder = new AlertDialog.Builder(webViewActivity);
			builder.setTitle("");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
			// Not cancelable, so the only way out is OK, which always releases the JsResult.
			builder.setCancelable(false);
			builder.create().show();

			return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	{
		// Same pattern as onJsAlert: OK maps to confirm (true in the page), Cancel to cancel
		// (false), and the dialog cannot be closed any other way, so exactly one of the two is
		// called.
		AlertDialog.Builder builder = new AlertDialog.Builder(webViewActivity);
		builder.setTitle("");
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.cancel();
			}
		});
	    builder.setCancelable(false);
        builder.create().show();
		
		return true;
	}
}
