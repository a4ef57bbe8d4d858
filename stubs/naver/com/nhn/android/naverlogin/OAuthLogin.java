/*
 * Stand-in for the Naver login SDK (com.nhn.android.naverlogin), which no registry serves. It is a
 * sign-in service's plain stand-in: it signs a user in at the app's server stand-in (stubs/server),
 * keeps the tokens that sign-in issued, and sends profile requests there. Settings (system
 * properties): naver.base, the stand-in's Naver URL (default http://127.0.0.1:18080/naver), and
 * naver.user, the account signed in on this device (default the stand-in's first user).
 */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OAuthLogin {
    public enum OAuthLoginState { NEED_INIT, NEED_LOGIN, OK }

    private static OAuthLogin instance;
    private final OkHttpClient client = new OkHttpClient();
    private String clientId;
    private String clientSecret;
    private String lastErrorDesc = "";

    public static OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    private static String base() {
        return System.getProperty("naver.base", "http://127.0.0.1:18080/naver");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("naver_oauth", Context.MODE_PRIVATE);
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Signs the device's account in at the stand-in, then calls the handler on the main thread. */
    public void startOauthLoginActivity(final Activity activity, final OAuthLoginHandler handler) {
        new Thread(() -> {
            boolean success = false;
            FormBody.Builder form = new FormBody.Builder()
                    .add("client_id", String.valueOf(clientId))
                    .add("client_secret", String.valueOf(clientSecret));
            String user = System.getProperty("naver.user");
            if (user != null) {
                form.add("user", user);
            }
            Request request = new Request.Builder().url(base() + "/oauth2.0/token").post(form.build()).build();
            try (Response response = client.newCall(request).execute()) {
                JSONObject json = new JSONObject(response.body().string());
                if (response.isSuccessful()) {
                    prefs(activity).edit()
                            .putString("access_token", json.getString("access_token"))
                            .putString("refresh_token", json.getString("refresh_token"))
                            .putString("token_type", json.getString("token_type"))
                            .putLong("expires_at", System.currentTimeMillis() / 1000 + json.getLong("expires_in"))
                            .apply();
                    success = true;
                } else {
                    lastErrorDesc = json.optString("error_description", "sign-in refused");
                }
            } catch (Exception e) {
                lastErrorDesc = String.valueOf(e.getMessage());
            }
            final boolean result = success;
            new Handler(Looper.getMainLooper()).post(() -> handler.run(result));
        }).start();
    }

    public String getAccessToken(Context context) {
        return prefs(context).getString("access_token", null);
    }

    public String getRefreshToken(Context context) {
        return prefs(context).getString("refresh_token", null);
    }

    public long getExpiresAt(Context context) {
        return prefs(context).getLong("expires_at", 0);
    }

    public String getTokenType(Context context) {
        return prefs(context).getString("token_type", null);
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return getAccessToken(context) == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public void logoutAndDeleteToken(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** Sends the request with the token to the stand-in: the URL's path under naver.base. */
    public String requestApi(Context context, String accessToken, String url) {
        Request request = new Request.Builder()
                .url(base() + Uri.parse(url).getPath())
                .header("Authorization", "Bearer " + accessToken)
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        } catch (Exception e) {
            lastErrorDesc = String.valueOf(e.getMessage());
            return "";
        }
    }
}
