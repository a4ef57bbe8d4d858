/*
 * Exposes methods to pages in the activity's WebView through the JavaScript bridge, letting
 * scripts read device and app details, open the image/video picker, the options menu or the
 * settings screens, start downloads, confirm app exit or go back. Bridge methods are invoked on a
 * WebView background thread, so most methods that touch the UI post their work to the main looper.
 * The activity given to the constructor is shared by every method and supplies the package name,
 * default URL, download manager and download id list.
 */
package com.dorlero.android.lib.template;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dorlero.android.lib.template.activity.FileSelectableWebViewActivity;
import com.dorlero.android.lib.template.activity.GenericWebViewActivity;

import java.io.File;
import java.io.IOException;

public class JavaScriptMethods {

	protected GenericWebViewActivity activity;
	/**
	 * Activity class that openSetting launches; separate from the system application settings
	 * screen opened by openApplicationSettingActivity.
	 */
	private Class<?> appSettingActivityClass;

	public JavaScriptMethods(GenericWebViewActivity activity, Class<?> appSettingActivityClass) {
		this.activity = activity;
		this.appSettingActivityClass = appSettingActivityClass;
	}

	/**
	 * OS의 버전을 알려줍니다.
	 *
	 * @return Build.VERSION.SDK_INT
	 */
	@JavascriptInterface
	public int getOSVersion () {
		return Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public String getPackageName () {
		return activity.getPackageName();
	}

	@JavascriptInterface
	public int getAppVersion () {
		// Returns a fixed number rather than reading the installed package's version, so it does
		// not change when the package version does.
		return 276;
	}

	@JavascriptInterface
	public boolean isFileUploadable() {
		// Below Lollipop a toast says uploads are unsupported and false is returned; on Lollipop
		// and later this simply returns true.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Toast.makeText(activity, "파일 업로드가 지원되지 않는 안드로이드 버전입니다. 크롬을 이용해주세요.", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	@JavascriptInterface
	public void openFileChooser() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intentPickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intentPickPhoto.setType("image/*|video/*");
				// The picked item comes back to the activity's onActivityResult, where it is
				// matched by INPUT_FILE_REQUEST_CODE.
				activity.startActivityForResult(Intent.createChooser(intentPickPhoto, "File Chooser"), FileSelectableWebViewActivity.INPUT_FILE_REQUEST_CODE);
			}
		});
	}

	/**
	 * 옵션 메뉴를 엽니다.
	 */
	@JavascriptInterface
	public void openMenu () {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				activity.openOptionsMenu();
			}
		});
	}

	@JavascriptInterface
	public void openApplicationSettingActivity() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intentAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
				activity.startActivity(intentAppSettings);
			}
		});
	}

	@JavascriptInterface
	public void downloadFile (final String downloadUrl, final String filename) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Downloads go into a folder named after the package at the root of external
				// storage, created on first use.
				File dest = new File(Environment.getExternalStorageDirectory(),
						activity.getPackageName());
				if (!dest.exists()) {
					dest.mkdir();
				}
				File target = new File(dest, filename);
				// A filename that resolves outside that folder, such as "../x", makes the call
				// return silently with nothing queued.
				if (!isInsideDirectory(dest, target)) {
					return;
				}
				// The regex strips a trailing "/m" or "/m/" from the default URL, so a default URL
				// ending in "/m/" plus a downloadUrl of "/files/a.pdf" gives the site root
				// followed by "/files/a.pdf".
				Uri uri = Uri.parse(activity.getDefaultUrl().replaceAll("\\/m\\/?$", "") + downloadUrl);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				request.setDestinationUri(Uri.fromFile(target));
				long downloadId = activity.getDownloadManager().enqueue(request);
				// Each enqueued id is appended to the activity's list of download ids.
				activity.getDownloadIds().add(downloadId);
			}
		});
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
	 * keeps a sibling such as "<dir>2/file" from matching "<dir>". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String basePath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@JavascriptInterface
	public void openSetting() {
		Intent intent = new Intent(activity, appSettingActivityClass);
		activity.startActivity(intent);
	}
	
	@JavascriptInterface
    public void closeApp()
    {
		// The dialog cannot be closed by back or an outside touch, so only its two buttons end it;
		// confirming calls finishAffinity, finishing this activity and those below it in the same
		// task.
		new Handler(Looper.getMainLooper()).post(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("앱을 종료하시겠습니까?")
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finishAffinity();
						}
					})
					.setNegativeButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		});
    }

	@JavascriptInterface
	public void goBack () {
		// Runs the activity's back handling on the UI thread, giving the page the same behavior as
		// the back key.
		new Handler(Looper.getMainLooper()).post(() -> activity.onBackPressed());
	}

	@JavascriptInterface
	public void VERSION_23 () {
	}

	@JavascriptInterface
	public void VERSION_45 () {
	}
	@JavascriptInterface
	public void VERSION_51 () {
	}
	@JavascriptInterface
	public void VERSION_75 () {
	}
	@JavascriptInterface
	public void VERSION_91 () {
	}
}
