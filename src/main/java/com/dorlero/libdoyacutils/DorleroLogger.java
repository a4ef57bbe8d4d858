package com.dorlero.libdoyacutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorlero.android.lib.template.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends the app's log to the server so a user's problem can be looked at.
 */
public class DorleroLogger {
    private static final String TAG = "DorleroLogger";
    private static final String LOG_FILE_NAME = "dorlero.txt";

    /**
     * Writes the log file (app and device details, then the logcat dump this process may read) to
     * the cache directory and posts it as a multipart form with the fields "userId" and "file" to
     * domain + url__log_file_receiver. The work runs on a new thread; the callback gets the
     * response, or onFailure when the file could not be written or the request failed.
     */
    public static void report(final Context context, final String userId, final Callback callback) {
        final String url = context.getString(R.string.domain) + context.getString(R.string.url__log_file_receiver);
        final OkHttpClient client = new OkHttpClient();

        new Thread(new Runnable() {
            @Override
            public void run() {
                File logFile = new File(context.getCacheDir(), LOG_FILE_NAME);
                try {
                    writeLog(context, logFile);
                } catch (IOException e) {
                    DYLegacyLog.e(TAG, e.getMessage(), e);
                    callback.onFailure(client.newCall(new Request.Builder().url(url).build()), e);
                    return;
                }

                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("userId", userId)
                        .addFormDataPart("file", LOG_FILE_NAME,
                                RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), logFile))
                        .build();

                client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
            }
        }, TAG).start();
    }

    private static void writeLog(Context context, File logFile) throws IOException {
        try (OutputStream output = new FileOutputStream(logFile)) {
            String versionName;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "unknown";
            }

            String header = "time: " + new Date() + "\n"
                    + "app: " + context.getPackageName() + " " + versionName + "\n"
                    + "device: " + Build.MANUFACTURER + " " + Build.MODEL
                    + " (Android " + Build.VERSION.RELEASE + ", SDK " + Build.VERSION.SDK_INT + ")\n\n";
            output.write(header.getBytes(StandardCharsets.UTF_8));

            // An app may read only its own entries. Where there is no logcat (e.g. off-device),
            // the file says so and still carries the details above.
            try {
                Process process = new ProcessBuilder("logcat", "-d", "-v", "time")
                        .redirectErrorStream(true)
                        .start();
                try (InputStream input = process.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                output.write(("logcat unavailable: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
