/*
 * When the platform refreshes the instance-ID token, onTokenRefresh fetches it, stores it under
 * "gcmId" in the private "appSettings" preferences and broadcasts it with the action in
 * saveGcmIdAction, carrying the token in a "gcmId" extra.
 */
package com.dorlero.android.lib.template.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

@Deprecated
public class DorleroFirebaseInstanceIdService extends FirebaseInstanceIdService {

    protected static final String TAG = "DFInstanceIdService";

    /**
     * Protected and non-final so a subclass can change the broadcast action; a receiver must
     * register for the same string to get the token.
     */
    protected String saveGcmIdAction = "com.dorlero.SAVE_GCM_ID";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Saving reg id to shared preferences
        Log.e(TAG, "onTokenRefresh called : " + refreshedToken);
        SharedPreferences.Editor editor = getSharedPreferences("appSettings", MODE_PRIVATE).edit();
        editor.putString("gcmId", refreshedToken);
        editor.apply();

        // Broadcast the new token to registered receivers.
        Intent registrationComplete = new Intent(saveGcmIdAction);
        registrationComplete.putExtra("gcmId", refreshedToken);
        sendBroadcast(registrationComplete);
    }
}
