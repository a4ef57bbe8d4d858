package com.dorlero.libdoyacutils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Checks the device's active network.
 */
public class ConnectionChecker {
    private final Context mContext;

    /**
     * Only keeps the context: an activity may create this in a field initializer, before it has a
     * base context, so the system service is looked up on each check.
     */
    public ConnectionChecker(Context context) {
        mContext = context;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Callers may be on a worker thread (Rx tasks), so the toast is posted to the main looper.
     */
    public void showConnectionError(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (UtilityFunctions.isActivityAvailable(activity)) {
                    Toast.makeText(activity, "네트워크에 연결되어 있지 않습니다. 네트워크 연결을 확인해주세요.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
