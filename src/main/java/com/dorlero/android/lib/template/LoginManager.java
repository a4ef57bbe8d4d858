/*
 * Runs an auto-login and checks the server's login state through SessionNetworker, reporting the
 * outcome to a CheckLoginStatusCallback. processAutoLogin chains four steps: wait for a session,
 * post the stored gcmId to fetch an RSA public key, encrypt the stored user id (and gcmIdNo when
 * the key reply carries one) and post them to the login URL, then call checkLoginStatusAsync to
 * decide success. Failures end in callback.onFail with a LoginResult whose error is set, and
 * handleLoginException also records the exception in Crashlytics.
 */
package com.dorlero.android.lib.template;

import android.content.Context;
import android.util.Log;

import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.libdoyacutils.security.RSACryptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.security.PublicKey;

import lombok.Data;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginManager {

	private static final String TAG = "LoginManager";

	private Context mContext;
	private SessionNetworker mSessionNetworker;
	
	public LoginManager(Context context) {
		mContext = context;
		mSessionNetworker = new SessionNetworker(mContext);
	}

	public void processAutoLogin (final CheckLoginStatusCallback callback) {
		Log.d(TAG, "processAutoLogin() called!");
		// Last step of the key exchange: reads the key reply, RSA-encrypts the values and hands
		// the form to sendEncryptedData. body is captured before parsing so that an unexpected
		// reply (not a JSON object, no publicKey) is logged to Crashlytics with its text.
		final SessionNetworker.OnResponseListener responseListener = new SessionNetworker.OnResponseListener() {
			@Override
			public void onResponse(Call call, Response response) {
				String body = null;
				try {
					body = response.body().string();
					JsonObject jsonObject = new JsonParser().parse(body).getAsJsonObject();
					String base64PublicKey = jsonObject.get("publicKey").getAsString();
					RSACryptor rsaCryptor = new RSACryptor();
					PublicKey publicKey = RSACryptor.toPublicKey(base64PublicKey);
					String encryptedId = rsaCryptor.encrypt(publicKey, AppSettings.Companion.getSettings(mContext).getUserId());
					FormBody.Builder formBuilder = new FormBody.Builder().add("id", encryptedId);
					JsonElement gcmIdNoElem = jsonObject.get("gcmIdNo");
					// gcmIdNo is optional: when the key reply lacks it, only the encrypted id is
					// posted.
					if ( gcmIdNoElem != null ) {
						String encryptedGcmIdNo = rsaCryptor.encrypt(publicKey, gcmIdNoElem.getAsString());
						formBuilder.add("gcmIdNo", encryptedGcmIdNo);
						Log.d(TAG, "[ENCRYPTED] gcmIdNo="+ encryptedGcmIdNo);
					}
					RequestBody formBody = formBuilder.build();
					sendEncryptedData(formBody, callback);
				} catch (Exception e) {
					handleLoginException(e, body, callback);
				}
			}
		};

		// Shared by the session and key requests, so a network failure at either step is reported
		// as the same generic login failure.
		final SessionNetworker.OnFailureListener failureListener = new SessionNetworker.OnFailureListener() {
			@Override
			public void onFailure(Call call, IOException error) {
				handleLoginException(error, null, callback);
			}
		};

		// Runs once the session step answers; the response it receives is not read, it only
		// triggers the public key request.
		SessionNetworker.OnResponseListener getUrlListener = new SessionNetworker.OnResponseListener() {
			@Override
			public void onResponse(Call call, Response response) {
				String url = mContext.getString(R.string.domain) +
						mContext.getString(R.string.url__get_rsa_publick_key);
				FormBody formBody = new FormBody.Builder()
						.add("gcmId", AppSettings.Companion.getSettings(mContext).getGcmId())
						.build();

				mSessionNetworker.call(url, formBody, responseListener, failureListener);
			}
		};
		
		// Nothing is sent until runAfterSession invokes getUrlListener, so the listeners above run
		// in the order session, key, login.
		mSessionNetworker.runAfterSession(getUrlListener, failureListener);
	}

	/**
	 * Posts the stored gcmId to the login-status URL and maps the JSON reply onto LoginResult: a
	 * null result (Gson returns null for an empty body) or any status other than "OK" goes to
	 * onFail with an error message, otherwise onSuccess. Parse errors are reported with the body,
	 * failures reading the body without it.
	 */
	public void checkLoginStatusAsync (final CheckLoginStatusCallback callback) {
		String url = mContext.getString(R.string.domain)+ mContext.getString(R.string.url__get_login_status);
		FormBody formBody = new FormBody.Builder()
				.add("gcmId", AppSettings.Companion.getSettings(mContext).getGcmId())
				.build();
		mSessionNetworker.call(url, formBody, new SessionNetworker.OnResponseListener() {
			@Override
			public void onResponse(Call call, Response response) {
				try {
					String body;
					body = response.body().string();
					Log.d(TAG, "body=" + body);
					try {
						Gson gson = new Gson();
						LoginResult loginResult = gson.fromJson(body, LoginResult.class);
						if ( loginResult == null ) {
							loginResult = new LoginResult();
							loginResult.setError("로그인 상태를 알 수 없습니다.");
							callback.onFail(loginResult);
							return;
						}

						if ( !loginResult.isLoggedIn() ) {
							loginResult.setError("로그인 상태가 아닙니다.");
							callback.onFail(loginResult);
						} else {
							callback.onSuccess(loginResult);
						}
					} catch (JsonSyntaxException e) {
						handleLoginException(e, body, callback);
					}
				} catch (IOException | IllegalStateException e) {
					handleLoginException(e, null, callback);
				}
			}
		}, new SessionNetworker.OnFailureListener() {
			@Override
			public void onFailure(Call call, IOException error) {
				// A transport failure here bypasses handleLoginException, so it is not recorded in
				// Crashlytics.
				LoginResult loginResult = new LoginResult();
				loginResult.setError("로그인 요청에 실패했습니다.");
				callback.onFail(loginResult);
			}
		});
	}

	/**
	 * Logs and records the exception, attaches the raw response body as a Crashlytics log line
	 * when one was read, and always fails the callback with the same generic message, so callers
	 * cannot tell the cause from the error text.
	 */
	private void handleLoginException (Exception e, String body, CheckLoginStatusCallback callback) {
		Log.e(TAG, e.getMessage(), e);
		FirebaseCrashlytics.getInstance().recordException(e);
		if ( body != null ) {
			FirebaseCrashlytics.getInstance().log(body);
		}

		LoginResult loginResult = new LoginResult();
		loginResult.setError("로그인 요청에 실패했습니다.");
		callback.onFail(loginResult);
	}

	private void sendEncryptedData (RequestBody formBody, final CheckLoginStatusCallback callback) {
		String url = mContext.getString(R.string.domain) +
				mContext.getString(R.string.url__request_login);
		mSessionNetworker.call(url, formBody, new SessionNetworker.OnResponseListener() {
			@Override
			public void onResponse(Call call, Response response) {
				try {
					// The login reply is only logged; success is decided by the status check that
					// follows, which runs even if reading this body fails.
					Log.d(TAG, "sendEncryptedData() called and response body is = " + response.body().string());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				checkLoginStatusAsync(new CheckLoginStatusCallback() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "로그인 성공!!!");
						callback.onSuccess(loginResult);
					}

					@Override
					public void onFail(LoginResult loginResult) {
						Log.d(TAG, "로그인 실패!!!");
						callback.onFail(loginResult);
					}
				});
			}
		}, new SessionNetworker.OnFailureListener() {
			@Override
			public void onFailure(Call call, IOException error) {
				handleLoginException(error, null, callback);
			}
		});
	}

	@Data
	public static class LoginResult {
		public static final String STATUS_OK = "OK";
		public static final String STATUS_NOT_LOGGED_IN = "NOT_LOGGED_IN";

		/**
		 * A reply without a status field parses as not logged in, since Gson builds this class
		 * through its no-argument constructor and the field initializers run.
		 */
		private String status = STATUS_NOT_LOGGED_IN;
		private String userId;
		private String userName;
		private Integer userFlag;
		private String moveTo;
		private String error;

		public boolean isLoggedIn () {
			// Exact, case-sensitive match; a null status also yields false.
			return STATUS_OK.equals(status);
		}
	}

	public interface CheckLoginStatusCallback {
		void onSuccess (LoginResult loginResult);
		void onFail (LoginResult loginResult);
	}
}
