/*
 * Runs a token-based login against the server: it first asks SessionNetworker for a session, then
 * calls the auto-login endpoint with the stored access token as a Bearer header. A non-200 answer
 * triggers one refresh with the stored refresh token. A successful refresh saves both new tokens
 * in the "appSettings" preferences and repeats auto-login once, with retry turned off. A failed
 * refresh logs the account out. Results reach the caller only through the OnLoginSuccess and
 * OnLoginFailure callbacks, which are fields of the one shared instance, so they should be set
 * with when() before login(), and a later when() replaces them for any login in progress.
 */
package com.dorlero.android.lib.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.SessionNetworker;
import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class OAuthHandler {

    /**
     * Created on the first getInstance call and then kept; the Context passed on that first call
     * is the one every later caller gets.
     */
    private static OAuthHandler mInstance;
    private static final String TAG = "OAuthHandler";

    private TokenUtils mTokenUtils;
    private SharedPreferences mPreferences;
    private OnLoginSuccess mOnLoginSuccess;
    private OnLoginFailure mOnLoginFailure;
    private Context mContext;

    /**
     * Returns the same instance on every call once it exists; the argument is used only by the
     * call that constructs it.
     */
    public static OAuthHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new OAuthHandler(context);
        }
        return mInstance;
    }

    private OAuthHandler(Context context) {
        mContext = context;
        // Tokens are read from and written to this private preferences file, so they survive
        // process restarts.
        mPreferences = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        mTokenUtils = new TokenUtils();
    }

    /**
     * Returns this handler so calls can be chained. The session step's response is not inspected:
     * any response leads to autoLogin with retry enabled, while an IOException goes straight to
     * the failure callback.
     */
    public OAuthHandler login() {
        prepare(new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                Log.e(TAG, "로그인 시도...");
                // This is the retrying variant, so a first auto-login failure can still fall back
                // to refresh().
                autoLogin();
            }
        }, new SessionNetworker.OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "에러");
                if (mOnLoginFailure != null) {
                    mOnLoginFailure.onFailure(e.getMessage(), e);
                }
            }
        });
        return this;
    }

    /**
     * Overloaded by callback type; only the most recent callback of each kind is kept, and null
     * removes it, since every call site checks for null.
     */
    public OAuthHandler when(OnLoginSuccess callback) {
        this.mOnLoginSuccess = callback;
        return this;
    }

    public OAuthHandler when(OnLoginFailure callback) {
        this.mOnLoginFailure = callback;
        return this;
    }

    private void prepare(SessionNetworker.OnResponseListener onResponseListener, SessionNetworker.OnFailureListener onFailureListener) {
        Log.e(TAG, "로그인을 위해 서버에서 세션 키 할당 중...");
        // Delegates to SessionNetworker, whose listeners carry the flow on; the auto-login request
        // is built only once the session step answers.
        SessionNetworker.getInstance(mContext).runAfterSession(onResponseListener, onFailureListener);
    }

    private void autoLogin() {
        autoLogin(true);
    }

    /**
     * retryIfError is true only for the first attempt from login(); handleRefreshToken passes
     * false, which caps one login at two auto-login requests and one refresh.
     */
    private void autoLogin(final boolean retryIfError) {
        Log.e(TAG, "액세스 토큰을 통한 자동 로그인 시도 중...");
        String url = mContext.getString(R.string.domain) + "/mer/oauth/autoLogin";

        // The header is rebuilt from preferences on each call, so after a refresh the second
        // attempt sends the newly stored access token.
        Request request = new Request.Builder()
                .url(url)
                .headers(tokenUtils().authorizationHeader())
                .build();

        SessionNetworker.getInstance(mContext).call(request,
                new SessionNetworker.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        handleAutoLoginResponse(response, retryIfError);
                    }
                },
                new SessionNetworker.OnFailureListener() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport error ends the login with no refresh attempt, unlike a
                        // non-200 status.
                        if (mOnLoginFailure != null) {
                            mOnLoginFailure.onFailure(e.getMessage(), e);
                        }
                    }
                });
    }

    private void handleAutoLoginResponse(Response response, boolean retryIfError) {
        // Any status other than 200 counts as a failed login. Only a first attempt goes on to
        // refresh; a repeated failure ends the login through the failure callback.
        if (response.code() != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "액세스 토큰을 통한 자동 로그인 실패!");
            if (retryIfError) {
                refresh();
            } else if (mOnLoginFailure != null) {
                mOnLoginFailure.onFailure("액세스 토큰을 통한 자동 로그인 실패!", new RuntimeException("액세스 토큰 오류!"));
            }
        } else {
            Log.e(TAG, "액세스 토큰을 통한 자동 로그인 성공");
            try {
                // Parsing or decryption problems, including a reply with no user object, are
                // caught below and reported as a failure even though the status was 200.
                UserInfo userInfo = parseAutoLoginResponse(response);
                if (mOnLoginSuccess != null) {
                    mOnLoginSuccess.onSuccess(userInfo);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                if (mOnLoginFailure != null) {
                    mOnLoginFailure.onFailure(e.getMessage(), e);
                }
            }
        }
    }

    private UserInfo parseAutoLoginResponse(Response response) throws IOException, AESCryptor.AESCryptorException {
        // An OkHttp response body can be consumed only once, so it is read into a string here and
        // parsed from that.
        String json = response.body().string();
        UserInfoResponse userInfoResponse = new Gson().fromJson(json, UserInfoResponse.class);

        // Decryption
        AESCryptor aesCryptor = new AESCryptor();
        // Only userId and name are passed through AESCryptor and overwritten in place; the other
        // UserInfo fields are returned as Gson parsed them.
        userInfoResponse.user.userId = aesCryptor.decrypt(userInfoResponse.user.userId);
        userInfoResponse.user.name = aesCryptor.decrypt(userInfoResponse.user.name);

        return userInfoResponse.user;
    }

    private void refresh() {
        Log.e(TAG, "리프레시 토큰으로 갱신 시도 중...");

        // The refresh token travels as the refresh_token query parameter, not in a header;
        // HttpUrl.get throws IllegalArgumentException if the domain resource does not form a valid
        // URL.
        HttpUrl url = HttpUrl.get(mContext.getString(R.string.domain) + "/mer/oauth/refresh")
                .newBuilder()
                .addQueryParameter("refresh_token", tokenUtils().refreshToken())
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();
        SessionNetworker.getInstance(mContext).call(request, new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                handleRefreshToken(response);
            }
        }, new SessionNetworker.OnFailureListener() {
            @Override
            public void onFailure(Call call, IOException e) {
                // As in autoLogin, a network error here reports failure without logging out.
                if (mOnLoginFailure != null) {
                    mOnLoginFailure.onFailure(e.getMessage(), e);
                }
            }
        });
    }

    private void handleRefreshToken(Response response) {
        Log.e(TAG, "서버에서 리프레시 토큰 요청 응답 받음. 상태 코드: " + response.code());
        if (response.code() == HttpURLConnection.HTTP_OK) {
            try {
                // Only IOException and JsonSyntaxException are handled here; the saved tokens
                // change only after parsing succeeds.
                RefreshTokenResponse refreshTokenResponse = new Gson().fromJson(response.body().string(), RefreshTokenResponse.class);
                Log.e(TAG, "서버에서 access_token 수신");
                Log.e(TAG, "서버에서 refresh_token 수신");

                // apply() updates the in-memory preferences at once, so the Authorization header
                // built by the next autoLogin already carries the new access token.
                tokenUtils().accessToken(refreshTokenResponse.access_token).refreshToken(refreshTokenResponse.refresh_token);
                // Passing false makes a second failed auto-login report failure instead of looping
                // back to refresh.
                autoLogin(false);
            } catch (IOException | JsonSyntaxException e) {
                if (mOnLoginFailure != null) {
                    mOnLoginFailure.onFailure("리프레시 토큰 갱신 실패!", e);
                    AccountManager.getInstance(mContext).logout();
                }
            }
        } else {
            // When a failure callback is set, a non-200 refresh answer logs out through
            // AccountManager before the failure is reported.
            if (mOnLoginFailure != null) {
                AccountManager.getInstance(mContext).logout();
                mOnLoginFailure.onFailure("리프레시 토큰 갱신 실패!", new RuntimeException("리프레시 토큰 오류!"));
            }
        }
    }

    public TokenUtils tokenUtils() {
        return mTokenUtils;
    }

    public interface OnLoginSuccess {
        void onSuccess(UserInfo userInfo);
    }

    public interface OnLoginFailure {
        void onFailure(String errormessage, Throwable throwable);
    }

    /**
     * Inner, non-static class, so it reads and writes the outer handler's preferences; the setters
     * return this so both tokens can be saved in one chained expression.
     */
    public class TokenUtils {
        /**
         * The logs show only whether each token is present. When no access token is stored, string
         * concatenation makes the header value the text "Bearer null".
         */
        public Headers authorizationHeader() {
            Log.e(TAG, "accessToken ==>> " + (accessToken() != null));
            Log.e(TAG, "refreshToken ==>> " + (refreshToken() != null));

            return new Headers.Builder()
                    .add("Authorization", "Bearer " + accessToken())
                    .add("Accept", "application/json")
                    .build();
        }

        public String accessToken() {
            // Returns null until a token has been saved.
            return mPreferences.getString("accessToken", null);
        }

        public TokenUtils accessToken(String token) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("accessToken", token);
            editor.apply();
            return this;
        }

        public String refreshToken() {
            return mPreferences.getString("refreshToken", null);
        }

        public TokenUtils refreshToken(String token) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("refreshToken", token);
            editor.apply();
            return this;
        }
    }

    /**
     * Gson fills these by field name, so the names must match the JSON keys; only the two token
     * fields are read.
     */
    private static class RefreshTokenResponse {
        private String token_type;
        private Long expires_in;
        private String refresh_token;
        private String access_token;
    }

    /**
     * Public fields filled by Gson from the user object of the auto-login reply; wrapper-typed
     * fields stay null when their key is absent.
     */
    public static class UserInfo {
        public Integer no;
        public String userId;
        public String name;
        public Integer userFlag;
        public String profileImageUrl;
        public String streamingProtocol;
        public Boolean allowOfflinePlay;
        public String streamingQuality;
    }

    /**
     * Matches the auto-login JSON; only user is read.
     */
    private static class UserInfoResponse {
        private String message;
        private UserInfo user;
    }
}
