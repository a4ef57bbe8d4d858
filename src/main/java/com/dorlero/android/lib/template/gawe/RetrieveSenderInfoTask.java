/*
 * Posts a sender id as a form field to a fixed path under the given domain on a background thread
 * and parses the JSON reply into an Intent with the sender-info action. On the main thread it
 * broadcasts that Intent restricted to the app's own package. Network and parse failures are
 * logged and recorded, and nothing is broadcast.
 */
package com.dorlero.android.lib.template.gawe;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveSenderInfoTask extends AsyncTask<String, Void, Intent> {

    private static final String TAG = "RetrieveSenderInfoTask";

    private String serverUrl;
    private Activity activity;

    public RetrieveSenderInfoTask(Activity activity, String domain) {
        this.activity = activity;
        // The path starts with a slash, so the domain is expected to have no trailing slash.
        serverUrl = domain + "/m/include/ajax/sender_info_retriever.php";
    }

    @Override
    protected Intent doInBackground(String... strings) {
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("sender", strings[0])
                    .build();
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(requestBody)
                    .build();
            OkHttpClient client = new OkHttpClient();
            // execute blocks until the reply arrives, which is acceptable here because
            // doInBackground runs off the main thread.
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            Intent intent = new Intent(GgimPushDialogFragmentManager.ACTION_UPDATE_SENDER_INFO);

            Log.e(TAG, "result=" + result);
            JSONObject jsonObject = new JSONObject(result);
            // getString throws JSONException when a key is missing. A reply lacking any of these
            // five fields therefore produces no broadcast at all.
            intent.putExtra("name", jsonObject.getString("name"));
            intent.putExtra("gender", jsonObject.getString("gender"));
            intent.putExtra("address", jsonObject.getString("address"));
            intent.putExtra("subject", jsonObject.getString("subject"));
            intent.putExtra("photo", jsonObject.getString("photo"));

            return intent;

        } catch (IOException|JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "네트워크 오류!", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        if (intent != null) {
            // Restricting the broadcast to this package lets it reach the non-exported receiver
            // and no other app.
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
    }
}
