/*
 * Process-wide singleton that keeps the signed-in user's id, name, flag and profile image URL in
 * the private "appSettings" preferences, with setters that chain. login runs OAuthHandler and, on
 * success, writes the user info both here and to AppSettings under their own keys; logout clears
 * the OAuth tokens and resets the stored user fields. checkLoginStatusAsync posts the stored gcmId
 * to the login-status URL through SessionNetworker and parses the JSON reply into LoginResult.
 * Each failure path reaches the callback's onFail with a LoginResult carrying an error message.
 */
package com.dorlero.android.lib.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.SessionNetworker;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import lombok.Data;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

public class AccountManager {
    private static final String TAG = "AccountManager";

    private static AccountManager mInstance;
    private Context mContext;
    private SessionNetworker mSessionNetworker;

    private AccountManager(Context mContext) {
        this.mContext = mContext;
        // The same "appSettings" file the token service writes "gcmId" into.
        mPreferences = mContext.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        mSessionNetworker = new SessionNetworker(this.mContext);
    }

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static AccountManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AccountManager(context);
        }
        return mInstance;
    }

    private SharedPreferences mPreferences;
    public String userId() {
        return mPreferences.getString("userId", null);
    }

    /**
     * Setters write through apply(), which commits asynchronously, and return this so calls chain
     * as in login and logout.
     */
    public AccountManager userId(String userId) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString("userId", userId);
        e.apply();
        return this;
    }

    public String name() {
        return mPreferences.getString("name", null);
    }

    public AccountManager name(String name) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString("name", name);
        e.apply();
        return this;
    }

    public Integer userFlag() {
        // Returns -1 when no flag has been stored, the same value logout writes to AppSettings.
        return mPreferences.getInt("userFlag", -1);
    }

    /**
     * A null userFlag is unboxed by putInt and throws NullPointerException.
     */
    public AccountManager userFlag(Integer userFlag) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putInt("userFlag", userFlag);
        e.apply();
        return this;
    }

    public String profileImageUrl() {
        return mPreferences.getString("profileImageUrl", null);
    }

    public AccountManager profileImageUrl(String profileImageUrl) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString("profileImageUrl", profileImageUrl);
        e.apply();
        return this;
    }

    public boolean isLogin() {
        // Both null and an empty string count as logged out, so "" gives false just like a missing
        // id.
        return userId() != null && !userId().equals("");
    }

    public boolean canAutoLogin() {
        // TODO : 앱 실행 후 이전에 로그인한 적이 있는지만 판단
        return OAuthHandler.getInstance(mContext).tokenUtils().accessToken() != null;
    }

    public AccountManager logout() {
        Log.e(TAG, "로그아웃 시도!!");
        AppSettings appSettings = AppSettings.Companion.getSettings(mContext);
        appSettings.set("userId", "");
        appSettings.set("userName", "");
        appSettings.set("userFlag", -1);
        appSettings.set("userProfileImageUrl", "");
        appSettings.set("allowOfflinePlay", false);

        OAuthHandler.getInstance(mContext).tokenUtils()
            .accessToken(null)
            .refreshToken(null);
        // Only userId and name are reset in this class's preferences; the stored userFlag and
        // profileImageUrl keep their values.
        return this
                .userId(null)
                .name(null);
    }

    public void login(final LoginCallback callback) {
        OAuthHandler authHandler = OAuthHandler.getInstance(mContext);
        // The chained calls register both handlers before login() starts the flow.
        authHandler.when(new OAuthHandler.OnLoginSuccess() {
            @Override
            public void onSuccess(OAuthHandler.UserInfo userInfo) {
                AccountManager.this
                    .userId(userInfo.userId)
                    .name(userInfo.name)
                    .userFlag(userInfo.userFlag)
                    .profileImageUrl(userInfo.profileImageUrl);

                AppSettings appSettings = AppSettings.Companion.getSettings(mContext);
                Log.e(TAG, "userInfo.userId ==>> " + userInfo.userId);
                appSettings.set("userId", userInfo.userId);
                appSettings.set("userName", userInfo.name);
                appSettings.set("userFlag", userInfo.userFlag.intValue());
                appSettings.set("needRegisterInstallHistory", false);
                appSettings.set("userProfileImageUrl", userInfo.profileImageUrl);
                appSettings.set("streaming:quality", userInfo.streamingQuality);
                appSettings.set("streaming:protocol", userInfo.streamingProtocol);
                // A missing allowOfflinePlay is stored as false.
                appSettings.set("allowOfflinePlay", userInfo.allowOfflinePlay != null && userInfo.allowOfflinePlay);

                // The callback is optional; a null one just skips notification.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }).when(new OAuthHandler.OnLoginFailure() {
            @Override
            public void onFailure(String error, Throwable throwable) {
                if (callback != null) {
                    callback.onFail(throwable);
                }
            }
        }).login();
    }

    public void checkLoginStatusAsync(final CheckLoginStatusCallback callback) {
        String url = mContext.getString(R.string.domain) + mContext.getString(R.string.url__get_login_status);
        Log.e(TAG, "????gcmId ==>>" + AppSettings.Companion.getSettings(mContext).getGcmId());
        FormBody formBody = new FormBody.Builder()
                .add("gcmId", AppSettings.Companion.getSettings(mContext).getGcmId() )
                .build();
        mSessionNetworker.call(url, formBody, new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read once with string(); an IOException or IllegalStateException
                    // here goes to handleLoginException with no body to log.
                    String body = response.body().string();
                    Log.d(TAG, "body=" + body);
                    try {
                        Gson gson = new Gson();
                        AccountManager.LoginResult loginResult = gson.fromJson(body, AccountManager.LoginResult.class);
                        // Gson returns null for an empty body, and that case is reported through
                        // onFail.
                        if (loginResult == null) {
                            loginResult = new LoginResult();
                            loginResult.setError("로그인 상태를 알 수 없습니다.");
                            callback.onFail(loginResult);
                            return;
                        }
                        // status defaults to NOT_LOGGED_IN, so a reply with no status field, or
                        // any value other than "OK", fails here.
                        if (!loginResult.isLoggedIn()) {
                            loginResult.setError("로그인 상태가 아닙니다.");
                            callback.onFail(loginResult);
                            return;
                        }
                        callback.onSuccess(loginResult);
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON passes the raw body along so it is attached to the crash
                        // log.
                        handleLoginException(e, body, callback);
                    }
                } catch (IOException | IllegalStateException e) {
                    handleLoginException(e, null, callback);
                }
            }
        }, new SessionNetworker.OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginResult error = new LoginResult();
                error.setError("로그인 요청에 실패했습니다.");
                callback.onFail(error);
            }
        });
    }

    /**
     * Logs locally, records the exception to Crashlytics (adding the body text as a log line when
     * present), then reports the generic failure message.
     */
    private void handleLoginException(Exception e, String log, CheckLoginStatusCallback callback) {
        Log.e(TAG, e.getMessage(), e);
        FirebaseCrashlytics.getInstance().recordException(e);
        if (log != null) {
            FirebaseCrashlytics.getInstance().log(log);
        }
        LoginResult error = new LoginResult();
        error.setError("로그인 요청에 실패했습니다.");
        callback.onFail(error);
    }

    public interface CheckLoginStatusCallback {

        public void onSuccess(LoginResult loginResult);

        public void onFail(LoginResult error);

    }

    public interface LoginCallback {

        public void onSuccess();

        public void onFail(Throwable throwable);

    }

    @Data
    public static class LoginResult {
        public static final String STATUS_OK = "OK";
        public static final String STATUS_NOT_LOGGED_IN = "NOT_LOGGED_IN";

        private String status = STATUS_NOT_LOGGED_IN;
        private String userId;
        private String userName;
        private Integer userFlag;
        private String moveTo;
        private String error;

        /**
         * Only the exact, case-sensitive status "OK" counts; with the constant on the left, a null
         * status gives false.
         */
        public boolean isLoggedIn() {
            return STATUS_OK.equals(status);
        }
    }
}
