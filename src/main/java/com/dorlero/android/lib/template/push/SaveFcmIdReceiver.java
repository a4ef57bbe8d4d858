/*
 * Receives the token broadcast and shows a blocking progress dialog. It then posts the token, the
 * app version string and the device UUID as a form to the device-registration URL through
 * SessionNetworker. When a response arrives, the dialog is dismissed and the optional onRegistered
 * callback runs.
 */
package com.dorlero.android.lib.template.push;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.SessionNetworker;
import com.dorlero.android.lib.template.TemplateUtilityFunctions;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

public class SaveFcmIdReceiver extends BroadcastReceiver {
    private final String TAG = "SaveFcmIdReceiver";
    private Runnable onRegistered;
    private ProgressDialog loadingDialog;

    public SaveFcmIdReceiver(ProgressDialog loadingDialog, Runnable onRegistered) {
        this.loadingDialog = loadingDialog;
        this.onRegistered = onRegistered;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "서버에 GCM ID 등록 시도...");
        // A broadcast without extras is ignored, so no dialog is shown and no request is made.
        if (intent.getExtras() == null) {
            return;
        }
        String regId = intent.getExtras().getString("gcmId");
        // Replaces the dialog given to the constructor; the last two arguments make it
        // indeterminate and not cancelable, so it stays until the response handler dismisses it.
        loadingDialog = ProgressDialog.show(
                context, "키 등록 중입니다..", "Please wait..", true, false);

        String url = context.getResources().getString(R.string.domain) +
                context.getResources().getString(R.string.url__register_device);
        FormBody formBody = new FormBody.Builder()
                .add("regId", regId)
                .add("version", context.getString(R.string.version))
                .add("uuid", TemplateUtilityFunctions.getDeviceUUID(context))
                .build();
        new SessionNetworker(context).call(url, formBody, new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // Any response, whatever its status code, dismisses the dialog and runs
                // onRegistered.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (onRegistered != null) {
                    onRegistered.run();
                }
            }
        });
    }
}
