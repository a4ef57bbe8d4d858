package com.dorlero.libdoyacutils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

public class UtilityFunctions {
    private static final String TAG = "UtilityFunctions";

    /**
     * Safe to call from any thread: the toast is posted to the main looper.
     */
    public static void showToast(final Context context, final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    /**
     * False once the activity is finishing or destroyed, so no dialog or fragment should be shown
     * on it.
     */
    public static boolean isActivityAvailable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Usable bytes on the file system of the data directory, where downloads are written
     * (Downloadable.ROOT_DIR and the app's own directories). When the directory does not exist,
     * the nearest existing parent tells which file system would hold it.
     */
    public static long computeFreeSpace() {
        File dir = Environment.getDataDirectory().getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /**
     * A null date counts as expired. With includeEndDate the whole day of the date (device time
     * zone) is still valid, so expiry starts at the next midnight; without it, expiry starts right
     * after the exact instant.
     */
    public static boolean isExpired(Date date, boolean includeEndDate) {
        if (date == null) {
            return true;
        }
        if (!includeEndDate) {
            return new Date().after(date);
        }

        // Expired from the first millisecond of the day after the date.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTime(date);
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        nextDay.set(Calendar.SECOND, 0);
        nextDay.set(Calendar.MILLISECOND, 0);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        return !new Date().before(nextDay.getTime());
    }

    public static class MD5 {
        /**
         * Lowercase hex MD5 of the file's bytes after the first skipBytes bytes (an encrypted
         * download carries a header of that size). Returns null when the file cannot be read.
         */
        public static String calculateMD5(File file, long skipBytes) {
            try (InputStream input = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("MD5");

                long skipped = 0;
                while (skipped < skipBytes) {
                    long n = input.skip(skipBytes - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }

                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }

                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                Log.e(TAG, "MD5 계산 실패: " + file, e);
                return null;
            }
        }
    }
}
