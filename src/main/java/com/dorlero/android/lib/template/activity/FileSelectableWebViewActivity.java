/*
 * Hosts a WebView that can receive files chosen in another activity. Before the chooser launches
 * with INPUT_FILE_REQUEST_CODE, a pending callback is stored through the setters: the Uri[] form
 * on 5.0 and later, the single-Uri form before. onActivityResult hands the chosen file's URI to
 * that callback and then clears it, so each callback is answered once. Any other result answers
 * pending callbacks with null. When the result intent has no data, getResultUri falls back to
 * mediaFilePath, a path set in advance.
 */
package com.dorlero.android.lib.template.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorlero.libdoyacutils.RealPathUtil;

import java.util.List;

public class FileSelectableWebViewActivity extends AppCompatActivity {

	protected ValueCallback<Uri> uploadMessage;
	protected ValueCallback<Uri[]> filePathCallback;
	public ValueCallback<Uri> getUploadMessage() {
		return uploadMessage;
	}
	public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		this.uploadMessage = uploadMessage;
	}
	public ValueCallback<Uri[]> getFilePathCallback() {
		return filePathCallback;
	}
	public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
		this.filePathCallback = filePathCallback;
	}
	public static final int INPUT_FILE_REQUEST_CODE = 1;

	protected String mediaFilePath;
	protected DownloadManager downloadManager;
	protected List<Long> downloadIds;
	public String getMediaFilePath() {
		return mediaFilePath;
	}
	public void setMediaFilePath(String mediaFilePath) {
		this.mediaFilePath = mediaFilePath;
	}
	protected WebView webView;

	private static final String TAG = FileSelectableWebViewActivity.class.getSimpleName();


	public WebView getWebView() {
		return webView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the file request delivers a URI. Every other combination falls to
		// the else branch.
		if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == RESULT_OK)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // >=v5.0
				if (filePathCallback == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}

				Uri result = getResultUri(data);

				// A null result is sent as a null array, not as an array holding null.
				Uri[] resultArg = result != null ? new Uri[]{ result } : null;
				filePathCallback.onReceiveValue(resultArg);
				filePathCallback = null;
			} else { // <v5.0
				if (uploadMessage == null) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}

				Uri result = getResultUri(data);
				Log.d(getClass().getName(), "openFileChooser : "+result);
				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
			}
		}
		else  {
			// Cancellations and results for other request codes answer any pending callback with
			// null. This lets the WebView finish the waiting file input.
			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
			}
			if (uploadMessage != null) {
				uploadMessage.onReceiveValue(null);
			}
			filePathCallback = null;
			uploadMessage = null;
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Before 6.0 this returns true at once. Otherwise it returns false while the permission
	 * request (code 1) is pending, so the caller must retry after the grant.
	 */
	public boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
				return false;
			}
		}
		else {
			return true;
		}
	}

	/**
	 * With no data string, the result is mediaFilePath when that is set, and null otherwise. On
	 * 5.0 and later the returned data string is used as is. Older versions resolve it to a real
	 * path and prefix file:.
	 */
	private Uri getResultUri(Intent data) {
		Uri result = null;
		if( data == null || TextUtils.isEmpty(data.getDataString()) ) { // no data returned: fall back to mediaFilePath
			if( mediaFilePath != null ) {
				result = Uri.parse(mediaFilePath);
			}
		}
		else {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				result = Uri.parse(data.getDataString());
			}
			else {
				String realPath = RealPathUtil.getRealPath(this, data.getData());
				result = Uri.parse("file:"+realPath);
			}
		}
		return result;
	}

}
