package com.dorlero.android.lib.template;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's full-screen video in the activity's video layout, in place of the
 * non-video layout, and puts things back when the video leaves full screen.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	private View activityNonVideoView;
	private ViewGroup activityVideoView;
	private View loadingVideoView;
	protected VideoEnabledWebView webView;

	private View videoView;
	private CustomViewCallback videoViewCallback;

	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingVideoView, VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingVideoView = loadingVideoView;
		this.webView = webView;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		videoView = view;
		videoViewCallback = callback;

		activityNonVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.addView(videoView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onHideCustomView() {
		if (videoView == null) {
			return;
		}

		activityVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.removeView(videoView);
		activityNonVideoView.setVisibility(View.VISIBLE);

		CustomViewCallback callback = videoViewCallback;
		// Cleared first: the web view may answer the callback with another onHideCustomView().
		videoView = null;
		videoViewCallback = null;

		// Tells the web view that its custom view is gone.
		if (callback != null) {
			callback.onCustomViewHidden();
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		return loadingVideoView;
	}
}
