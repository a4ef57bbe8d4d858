/*
 * Activity that wakes the device and shows over the lock screen to open a push dialog. onCreate
 * takes a wake lock that turns the screen on and sets full-screen, keyguard-dismissing window
 * flags. It then loads the layout, hands the launch intent to PushDialogFragmentManager with the
 * subclass's class, and releases the lock. onDestroy dismisses the dialog field if it is still
 * showing.
 */
package com.dorlero.android.lib.template.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dorlero.android.lib.template.PushDialogFragmentManager;
import com.dorlero.android.lib.template.R;

public abstract class GenericWakeUpActivity extends Activity {
    public static final String TAG = "GenericWakeUpActivity";

    /**
     * Subclasses supply the activity class passed to PushDialogFragmentManager together with the
     * launch intent.
     */
    protected abstract Class<?> _nextActivityClass();

    protected Dialog dialog;
    protected PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate() called!");
        dialog = new Dialog(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ON_AFTER_RELEASE keeps the screen on a little longer after release, so releasing at
            // the end of onCreate does not blank it at once.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
            this.wakeLock.acquire();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wake_up);

        openPopPushDialog();

        Log.e(TAG, "wakeLock.release() will be executed!");
        releaseWakeLock();
    }

    public void releaseWakeLock() {
        Log.d(TAG, "Releasing wake lock");
        if (wakeLock != null) {
            wakeLock.release();
            // Cleared so a second call does not release an already released lock.
            wakeLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            Log.e(TAG, "onDestroy() called! and dialog will be dismissed!");
            dialog.dismiss();
        }
    }

    protected void openPopPushDialog() {
        PushDialogFragmentManager fragmentManager = new PushDialogFragmentManager(this, _nextActivityClass());
        fragmentManager.openPopPushDialog(getIntent());
    }
}
