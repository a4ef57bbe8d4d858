/*
 * Base for downloaders that each serve one DownloadRequest for a DownloadService. download() hands
 * off to the subclass's handleDownloadRequest. The constructor reads the service's ApplicationInfo
 * and AppSettings, so the service must already be usable as a context. makeSubDirectory makes sure
 * a named directory exists under a parent.
 */
package com.dorlero.android.lib.template.downloader;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.dorlero.android.lib.template.settings.AppSettings;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings("WeakerAccess")
public abstract class Downloader {

    private static final String TAG = "Downloader";

    protected DownloadService mDownloadService;
    protected DownloadRequest mRequest;
    /**
     * Kept by reference, not copied, so it is the caller's set.
     */
    protected Set<Disposable> disposables;
    protected OkHttpClient mClient;
    protected AppSettings mSettings;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null until setActivity is called.
     */
    protected Activity activity;

    public Downloader(DownloadService downloadService, DownloadRequest request, Set<Disposable> disposables) {
        this.mDownloadService = downloadService;
        this.mRequest = request;
        this.disposables = disposables;

        // BODY level logs full headers and bodies (credentials included) of every request this
        // client makes, so it is used only in a debuggable build.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel((downloadService.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
            ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        mClient = new OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build();

        // Settings are loaded once, at construction.
        mSettings = AppSettings.Companion.getSettings(mDownloadService);
    }

    public void download() {
        handleDownloadRequest();
    }

    protected abstract void handleDownloadRequest();

    /**
     * Returns dir/directoryName as a directory, or null on failure. A plain file with that name is
     * deleted first; for example, a file "x" is removed and "x" is then created as a directory.
     * mkdirs also creates any missing parents.
     */
    public static File makeSubDirectory(File dir, String directoryName) {

        File subDir = new File(dir, directoryName);

        if (subDir.exists() && !subDir.isDirectory()) {
            if (!subDir.delete()) {
                Log.e(TAG, "폴더 삭제 실패!!!");
                return null;
            }
        }

        if (!subDir.exists()) {
            if (!subDir.mkdirs()) {
                Log.e(TAG, "폴더 생성 실패!!!");
                return null;
            }
        }

        return subDir;
    }
}
