package com.dorlero.libdoyacutils;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * "Press back again to exit": the first press shows a toast, a second press within
 * {@link #INTERVAL_MILLIS} closes the app.
 */
public class BackPressCloseHandler {
    private static final long INTERVAL_MILLIS = 2000;

    private static BackPressCloseHandler sInstance;

    private final WeakReference<Activity> mActivity;
    // Until this time (SystemClock.elapsedRealtime) a press closes the app; -1 before the first press.
    private long mExitDeadline = -1;
    private Toast mToast;

    private BackPressCloseHandler(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Returns the same handler while the activity stays the same, so the first press is still
     * remembered after the activity is resumed again.
     */
    public static synchronized BackPressCloseHandler getInstance(Activity activity) {
        if (sInstance == null || sInstance.mActivity.get() != activity) {
            sInstance = new BackPressCloseHandler(activity);
        }
        return sInstance;
    }

    public void onBackPressed() {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (mExitDeadline < 0 || now > mExitDeadline) {
            mExitDeadline = now + INTERVAL_MILLIS;
            mToast = Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            mToast.show();
            return;
        }

        if (mToast != null) {
            mToast.cancel();
        }
        // Finishes this activity and the ones below it in the task (same affinity): the app closes.
        activity.finishAffinity();
    }
}
