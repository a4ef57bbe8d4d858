/*
 * Hosts a web app in a WebView and connects it to native features. onCreate builds the WebView,
 * then loads a URL chosen from the launching intent. Native results go back into the page as
 * javascript: URLs passed through loadUrl. Subclasses supply the URLs, the version and the Naver
 * client settings through abstract hooks, which onCreate calls before anything else. Facebook,
 * Naver and Google sign-in are started from the page through GenericWebViewJavascriptMethods and
 * report back via onActivityResult, a Naver handler or an AsyncTask. Downloads, file-chooser
 * results, push-message intents and back-key presses are also routed through here.
 */
package com.dorlero.android.lib.template.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.dorlero.android.lib.template.DorleroStackWebViewClient;
import com.dorlero.android.lib.template.DorleroWebChromeClient;
import com.dorlero.android.lib.template.JavaScriptMethods;
import com.dorlero.android.lib.template.PushDialogFragmentManager;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.VideoEnabledWebView;
import com.dorlero.android.lib.template.broadcastreceiver.DownloadCompleteReceiver;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.android.lib.template.utils.GoogleSignInResultHandler;
import com.dorlero.android.lib.template.utils.OAuthHandler;
import com.dorlero.libdoyacutils.BackPressCloseHandler;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.DYLog;
import com.dorlero.libdoyacutils.RealPathUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericWebViewActivity extends FileSelectableWebViewActivity {
    protected final String TAG = GenericWebViewActivity.class.getSimpleName();
    /**
     * Action string matched both by actionUploadFinishReceiver and by onNewIntent; either way the
     * intent's file_url extra is handed to the page's readyTempFile function.
     */
    public static final String ACTION_UPLOAD_FINISH = "com.dorlero.ACTION_UPLOAD_FINISH";
    // callbackManager 수신용 변수
    private CallbackManager callbackManager;
    /**
     * Created together with callbackManager in onCreate; if Facebook setup throws, both stay null,
     * and onActivityResult checks callbackManager before using it.
     */
    private LoginManager loginManager;

    // naver
    protected OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            // Called by the Naver login module when the screen opened by naverLogin in the bridge
            // finishes. On success the tokens are read back from mOAuthLoginModule and
            // RequestNaverApiTask fetches the profile; on failure only the module's last error
            // description is logged and the page gets no callback.
            if (success) {
                DYLog.Companion.e(TAG, "mOAuthLoginHandler successfully work!");
                String accessToken = mOAuthLoginModule.getAccessToken(webViewActivity);
                String refreshToken = mOAuthLoginModule.getRefreshToken(webViewActivity);
                long expiresAt = mOAuthLoginModule.getExpiresAt(webViewActivity);
                String tokenType = mOAuthLoginModule.getTokenType(webViewActivity);

                DYLog.Companion.e(TAG, "accessToken: (hidden)");

                DYLog.Companion.e(TAG, "state: " + mOAuthLoginModule.getState(webViewActivity).toString());

                // The profile request runs off the main thread in doInBackground; its
                // onPostExecute then calls back into the page.
                new RequestNaverApiTask().execute();
            } else {
                String errorDesc = mOAuthLoginModule.getLastErrorDesc(webViewActivity);
                DYLog.Companion.e(TAG, errorDesc);
            }
        }
    };
    /**
     * Created and initialised in onCreate with naverClientId and naverClientSecret, so those two
     * fields must already hold their values when onCreate reaches that call; the ready() hook runs
     * early enough to set them.
     */
    protected OAuthLogin mOAuthLoginModule;

    protected String naverClientId;
    protected String naverClientSecret;

    // google
    protected static final int RC_SIGN_IN = 9001; // 구글 로그인 결과 수신용 변수
    /**
     * Built at the end of onCreate; googleLogin starts its sign-in intent with RC_SIGN_IN so the
     * result is recognised in onActivityResult.
     */
    protected GoogleSignInClient mGoogleSignInClient;

    protected DownloadManager downloadManager;
    protected BroadcastReceiver downloadCompleteReceiver;
    /**
     * Ids returned by DownloadManager.enqueue for each download started from the WebView, in start
     * order; exposed through getDownloadIds.
     */
    protected List<Long> downloadIds;

    protected String my_letter_url;
    protected String my_page_url;

    protected String default_url;

    /**
     * Used as the Activity for the Naver module, ConnectionChecker, PushDialogFragmentManager and
     * the intents that reopen this screen; onCreate reads it right after the hooks run, so it has
     * to be set by then.
     */
    protected Activity webViewActivity;

    protected Class<?> appSettingActivityClass;

    protected BackPressCloseHandler backPressCloseHandler;
    protected Dialog dialog;
    /**
     * Non-null only during the 500 ms after a back press that moved the WebView back; a second
     * back press inside that window opens the exit dialog in onKeyDown.
     */
    protected Timer timer;

    protected final static int REQUEST_CODE = 6384;

    protected ValueCallback<Uri> uploadMessage = null;

    public boolean isWebViewPageFinished() {
        return webViewPageFinished;
    }

    public void setWebViewPageFinished(boolean webViewPageFinished) {
        this.webViewPageFinished = webViewPageFinished;
    }

    /**
     * Read in onResume together with loadingFragment: once the page has finished loading, a
     * loading dialog that is still set is dismissed when the activity resumes.
     */
    protected boolean webViewPageFinished = false;
    protected DialogFragment loadingFragment;

    public DialogFragment getLoadingFragment() {
        return loadingFragment;
    }

    public void setLoadingFragment(DialogFragment loadingFragment) {
        this.loadingFragment = loadingFragment;
    }

    protected String file_receiver_url;

    protected abstract void file_receiver_url();

    /**
     * Reacts only to ACTION_UPLOAD_FINISH broadcasts whose packageName extra equals this app's
     * package name, so upload broadcasts meant for other packages are ignored.
     */
    protected BroadcastReceiver actionUploadFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPLOAD_FINISH)) {
                if (!getPackageName().equals(intent.getStringExtra("packageName"))) {
                    return;
                }
                // JSONObject.quote turns the extra into a quoted, escaped JavaScript string
                // literal, so quotes or backslashes in the value cannot end the argument early.
                loadUrl("javascript:readyTempFile(" + JSONObject.quote(intent.getStringExtra("file_url")) + ")");
            }
        }
    };

    protected abstract void ready();

    /**
     * Runs the four URL hooks in a fixed order so subclasses can fill default_url, my_letter_url,
     * my_page_url and file_receiver_url before onCreate and loadUrlFromIntent read them.
     */
    protected void readyResourceIds() {
        default_url();
        my_letter_url();
        my_page_url();
        file_receiver_url();
    }

    protected abstract void default_url();

    protected abstract void my_letter_url();

    protected abstract void my_page_url();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "WebView CREATED!!!!");

        // The subclass hooks run before super.onCreate and before any setup below, because
        // default_url, naverClientId and naverClientSecret are read later in this method.
        ready();
        readyResourceIds();

        super.onCreate(savedInstanceState);

        dialog = new Dialog(this);

        /* 다운로드 매니저& 리시버 지정 */
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadIds = new ArrayList<>();
        downloadCompleteReceiver = new DownloadCompleteReceiver(this);
        // The receiver is registered before the connectivity check below, so even when onCreate
        // returns early, the unregisterReceiver call in onDestroy has a matching registration.
        registerReceiver(
                downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );


        setContentView(R.layout.activity_web_view);
        // CookieSyncManager.getInstance(), used in onResume and onPause, requires this
        // createInstance call to have happened first.
        CookieSyncManager.createInstance(this);

        // Without a connection the no-network screen is opened and setup stops here, leaving
        // webView, the login modules and the Google client null; loadUrl, onResume and onPause
        // check webView for null before using it.
        if (!new ConnectionChecker(webViewActivity).isConnected()) {
            Intent noNetworkCIntent = new Intent(this, NoNetworkConnectionActivity.class);
            startActivity(noNetworkCIntent);
            return;
        }

        /* 웹뷰 설정 */
        webView = findViewById(R.id.webview);

        // Text zoom is pinned to 100 percent so the page layout does not follow the system font
        // scale. JavaScript, DOM storage and multiple windows are enabled because the page talks
        // to this activity through javascript: calls and the bridge.
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // Geolocation permission data is stored under the app's internal files directory.
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This setting exists only from API 16, hence the version check; it lets scripts in
            // file: pages reach any origin.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // The WebViewClient is installed before the first load below, so that load is already
        // handled by it.
        webView.setWebViewClient(new DorleroStackWebViewClient(this));

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // A push message carried by the launch intent is shown first, then the URL from the same
        // intent, or default_url, is loaded.
        showPushDialog(getIntent());
        loadUrlFromIntent(getIntent());

        webView.setWebChromeClient(new DorleroWebChromeClient(this));
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Hands each WebView download to the system DownloadManager. The cookies and user
                // agent the WebView holds for that URL are copied onto the request, so the server
                // sees the same session as the page. The file name is guessed from the URL,
                // Content-Disposition and MIME type, and the file is saved to the public Downloads
                // directory.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                //------------------------COOKIE!!------------------------
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                //------------------------COOKIE!!------------------------
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // The id returned by enqueue is kept in downloadIds; the toast tells the user the
                // download has started.
                downloadIds.add(dm.enqueue(request));
                Toast.makeText(getApplicationContext(), "파일 다운로드를 시작합니다.", Toast.LENGTH_LONG).show();
            }
        });

        webView.setOnTouchListener(mWebViewTouchListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above two cookies are set for default_url, each with path=/: a fixed
            // app version value and the gcm id kept in AppSettings.
            CookieManager.getInstance().setCookie(getDefaultUrl(), "androidAppVersion=276; path=/");
            String gcmCookie = "gcmId=" + AppSettings.Companion.getSettings(this).getGcmId() + "; path=/";
            CookieManager.getInstance().setCookie(getDefaultUrl(), gcmCookie);
        }

        try {
            // Any exception during Facebook setup is caught and logged at the end of this block,
            // so the rest of onCreate still configures Naver and Google sign-in.
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);

            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();

            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // After a Facebook login the profile is fetched with a Graph "me" request; the
                    // token string is captured here because the asynchronous callback below needs
                    // it.
                    final String accessToken = loginResult.getAccessToken().getToken();
                    DYLog.Companion.d(TAG, "AccessToken: (hidden)");
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject json, GraphResponse response) {
                            if (response.getError() != null) {
                                DYLog.Companion.e(TAG, response.getError().getErrorMessage());
                            } else {
                                DYLog.Companion.e(TAG, json.toString());
                                // The profile JSON and the token reach the page as two quoted
                                // string arguments to facebookLogin.checkFacebookId; on a Graph
                                // error only the message is logged.
                                loadUrl("javascript:facebookLogin.checkFacebookId(" + JSONObject.quote(json.toString()) + ", " + JSONObject.quote(accessToken) + ")");
                            }
                        }
                    });

                    Bundle parameters = new Bundle();
                    // Requests these profile fields, with the picture scaled to 250 pixels wide,
                    // using the Korean locale.
                    parameters.putString("fields", "id,name,email,birthday,gender,picture.width(250)");
                    parameters.putString("locale", "ko_KR");
                    request.setParameters(parameters);
                    request.executeAsync();


                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    DYLog.Companion.e(TAG, error.getMessage(), error);
                }
            });
        } catch (Exception e) {
            DYLog.Companion.e(TAG, e.getMessage(), e);
        }

        // Initialises the shared Naver login module with the subclass-provided client id and
        // secret, and the app name as the client name.
        mOAuthLoginModule = OAuthLogin.getInstance();
        mOAuthLoginModule.init(
                this
                , naverClientId
                , naverClientSecret
                , getResources().getString(R.string.app_name)
        );

        DYLog.Companion.e(TAG, "getString(R.string.google_oauth_client_id)=" + getString(R.string.google_oauth_client_id));

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_oauth_client_id))
                .requestIdToken(getString(R.string.google_oauth_client_id))
                .requestEmail()
                .build();
        // The Google client asks for an ID token, a server auth code and the email, all using the
        // same client id string resource; googleLogin opens its sign-in intent.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DYLog.Companion.e(TAG, "onConfigurationChanged() called!");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Turns a file-chooser result into one Uri. With no intent or an empty data string it falls
     * back to mCameraPhotoPath, or returns null if that is unset. Below API 21 the picked Uri is
     * resolved to a real path and prefixed with file:; from API 21 the data string is used as is.
     */
    private Uri getResultUri(Intent data) {
        Uri results = null;

        if (data == null || TextUtils.isEmpty(data.getDataString())) {
            // If there is no data, fall back to the camera photo path, if any.
            if (mCameraPhotoPath != null) {
                results = Uri.parse(mCameraPhotoPath);
            }
        } else {
            String filePath = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? "file:" + RealPathUtil.getRealPath(this, data.getData()) : data.getDataString();
            results = Uri.parse(filePath);
        }

        return results;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DYLog.Companion.d(TAG, "onActivityResult called.");

        // Every result is offered to the Facebook callback manager first; it is null only if
        // Facebook setup failed or onCreate stopped early.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // RC_SIGN_IN marks results of the intent started by googleLogin; the completed task
            // goes to GoogleSignInResultHandler together with the WebView.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        // Only an OK result for INPUT_FILE_REQUEST_CODE is delivered to the page. From API 21 the
        // Uri[] callback receives a one-element array; below that, the single-Uri callback gets
        // result[0]. Each callback is set to null after use so it fires once; if none is pending,
        // the result goes to the superclass.
        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            Uri[] result = new Uri[1];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                result[0] = getResultUri(data);
                mFilePathCallback.onReceiveValue(result);
                mFilePathCallback = null;
            } else {
                if (mUploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                result[0] = getResultUri(data);
                DYLog.Companion.d(this.getClass().getName(), "openFileChooser : " + result[0]);
                mUploadMessage.onReceiveValue(result[0]);
                mUploadMessage = null;
            }
        } else {
            // Any other result, including a cancelled chooser or a Google sign-in result, answers
            // a pending file callback with null and clears both callbacks, so the WebView's
            // chooser can be opened again.
            if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
            if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
            mFilePathCallback = null;
            mUploadMessage = null;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        DYLog.Companion.e(TAG, "handleSignInResult() called!");
        GoogleSignInResultHandler.Companion.handle(completedTask, webView);
    }

    @Override
    public void onNewIntent(Intent intent) {
        DYLog.Companion.e(TAG, "onNewIntent called.");
        super.onNewIntent(intent);

        // The action decides what happens. ACTION_UPLOAD_FINISH passes file_url to readyTempFile
        // and stops if the extra is missing. ACTION_VIEW deep links are matched by URI prefix. An
        // intent with no action is treated like a launch: its push message is shown and its URL is
        // loaded. Any other action is ignored.
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(ACTION_UPLOAD_FINISH)) {
                String file_url = intent.getStringExtra("file_url");
                if (file_url == null) return;
                DYLog.Companion.e(TAG, "intent has String property 'file_url': " + file_url);
                loadUrl("javascript:readyTempFile(" + JSONObject.quote(file_url) + ")");
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                // For a doyacisp link the result query parameter picks the page function: success
                // calls doPostProcess, cancel calls doCancelProcess, and anything else, including
                // a missing parameter, calls doNoteProcess. doyacpaypin always calls
                // doPostProcess, while doyacaccount and doyacpaynow do nothing. A null Uri prints
                // as null and matches no prefix.
                if (String.valueOf(data).startsWith("doyacisp")) {
                    String type = data.getQueryParameter("result");
                    if ("success".equals(type)) {
                        //go to success page
                        loadUrl("javascript:doPostProcess();");
                    } else if ("cancel".equals(type)) {
                        //go to cancel page
                        loadUrl("javascript:doCancelProcess();");
                    } else {
                        //go to default page
                        loadUrl("javascript:doNoteProcess();");
                    }
                } else if (String.valueOf(data).startsWith("doyacaccount")) {
                } else if (String.valueOf(data).startsWith("doyacpaypin")) {
                    //go to success page
                    loadUrl("javascript:doPostProcess();");
                } else if (String.valueOf(data).startsWith("doyacpaynow")) {
                }
            }
        } else {

            // The message is only logged here; showPushDialog reads the same extra itself.
            String message = intent.getStringExtra("message");
            DYLog.Companion.e(TAG, "message in intent:" + intent.getStringExtra("message"));

            showPushDialog(intent);

            loadUrlFromIntent(intent);
        }

    }

    @Override
    protected void onResume() {
        DYLog.Companion.d(TAG, "onResume() called!");
        super.onResume();
        // The back-press handler is fetched on every resume and used by onBackPressed when this
        // activity is the task root.
        backPressCloseHandler = BackPressCloseHandler.getInstance(this);

        if (webView != null) {
            webView.onResume();
        }

        DYLog.Companion.d(TAG, "loadingFragment=" + (loadingFragment == null ? "NULL" : loadingFragment));
        // A loading dialog is closed here only once the page has reported that it finished
        // loading.
        if (webViewPageFinished && loadingFragment != null) {
            loadingFragment.dismiss();
        }

        // Cookie syncing runs only between onResume and onPause.
        CookieSyncManager.getInstance().startSync();
        if (getIntent().getStringExtra("message") == null) {
            // do nothing
        } else if (getIntent().getBooleanExtra("hasPopped", false)) {
            // do nothing
        } else {
            // do nothing
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DYLog.Companion.e(TAG, "onPause called!");

        // The page is asked to pause YouTube playback before the WebView itself is paused; loadUrl
        // does nothing if webView is null.
        loadUrl("javascript:invokeYouTubeFunction('pauseVideo')");

        if (webView != null) {
            webView.onPause();
        }
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onBackPressed() {
        DYLog.Companion.e(TAG, "onBackPressed() called!");
        // Back first walks the WebView history. With no history left, a non-root activity finishes
        // normally, while the task's root activity hands the press to BackPressCloseHandler, which
        // stays null until the first onResume.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (!isTaskRoot()) {
                super.onBackPressed();
            } else {
                if (backPressCloseHandler != null) {
                    backPressCloseHandler.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.my_letter) {
            // Both menu pages are requested with the gcm id appended as a query parameter, for
            // example my_letter_url followed by ?gcmId= and the id. Every item returns true, so
            // the menu event is always consumed.
            loadUrl(my_letter_url + "?gcmId=" + AppSettings.Companion.getSettings(this).getGcmId());
        } else if (id == R.id.my_page) {
            loadUrl(my_page_url + "?gcmId=" + AppSettings.Companion.getSettings(this).getGcmId());
        } else if (id == R.id.menu_settings) {
            // Opens the settings screen class that the subclass put in appSettingActivityClass.
            final Intent startPopPushSettingsActIntent = new Intent(this, appSettingActivityClass);
            startActivity(startPopPushSettingsActIntent);
        } else if (id == R.id.menu_exit) {
            finish();
        }

        return true;
    }

    /**
     * A WebView that has not loaded anything reports a null URL, which counts as not root.
     * Otherwise the check is a plain substring match of the current URL against the url__root_path
     * string resource.
     */
    protected boolean isRootPath() {
        if (webView.getUrl() == null) return false;
        String currentUrl = Uri.parse(webView.getUrl()).toString();
        return currentUrl.contains(getString(R.string.url__root_path));
    }

    // 나가기 스위치
    @SuppressWarnings( "deprecation" )
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        DYLog.Companion.e(TAG, "onKeyDown() called!!!!!!!!");
        DYLog.Companion.e(TAG,"KeyEvent.KEYCODE_BACK ==>> " + KeyEvent.KEYCODE_BACK);
        DYLog.Companion.e(TAG,"keyCode ==>> " + keyCode);

        // Only the back key is handled here. With no WebView history and a non-root page, the key
        // goes straight to the superclass. With history, a first press goes back and starts a 500
        // ms timer; a second press before the timer ends cancels it and shows the exit dialog
        // instead of going back. Example: a press at 0 ms goes back, a press at 300 ms asks to
        // exit, and a press at 700 ms just goes back again.
        if (webView != null) {

            // 사용자가 뒤로가기를 했고 웹 브라우저가 더 갈곳이 없으며, 현재 페이지가 루트페이지가 아닌 경우
            if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack() && !isRootPath()) {

                DYLog.Companion.e("????????????", "?????????????");
                return super.onKeyDown(keyCode, event);

            }
            // back button
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {

                webView.stopLoading();

                DYLog.Companion.e(TAG,"앱 종료 다이얼로그 출현 가능 상태");
                if (timer != null) {
                    timer.cancel();
                    timer = null;

                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this);
                    builder.setMessage("앱을 종료하시겠습니까?")
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        // finishAffinity closes this activity and the ones below
                                        // it in the task that share its affinity; it needs API 16,
                                        // so older devices finish only this activity.
                                        finishAffinity();
                                    } else {
                                        // android 4.1 미만
                                        finish();
                                    }
                                }
                            })
                            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    dialog = builder.create();
                    // The exit dialog can be closed only through its buttons, not by back or by a
                    // touch outside it. It is stored in dialog so onDestroy can dismiss it.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    // After the dialog is shown, the key is still passed on to the superclass.
                    return super.onKeyDown(keyCode, event);

                } else {

                    // 뒤로가기를 0.5초 이내에
                    TimerTask tt = new TimerTask() {
                        @Override
                        public void run()
                        {
                            DYLog.Companion.e(TAG,"대기시간 종료! 타이머 작업 실행!");
                            // A TimerTask runs on the Timer's own thread, so clearing timer is
                            // posted to the main thread, where onKeyDown reads and writes the
                            // field.
                            new Handler(Looper.getMainLooper()).post(() -> timer = null);
                        }
                    };
                    timer = new Timer();
                    timer.schedule(tt, 500);

                    webView.stopLoading();
                    webView.goBack();
                    // Returning true consumes the key, so the superclass does not also handle this
                    // back press.
                    return true;

                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
        // A loading dialog is dismissed only while it is resumed, and the stored dialog only while
        // it is showing.
        if (loadingFragment != null && loadingFragment.isResumed()) {
            loadingFragment.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Opens the push pop-up only for an intent that carries a message extra and whose hasPopped
     * flag is false or absent; PushDialogFragmentManager builds the pop-up using this screen's
     * class.
     */
    protected void showPushDialog(Intent intent) {
        String message = intent.getStringExtra("message");
        boolean hasPopped = intent.getBooleanExtra("hasPopped", false);
        if (message == null) {
            // do nothing
        } else if (hasPopped) {
            // do nothing
        } else {
            new PushDialogFragmentManager(this, webViewActivity.getClass()).openPopPushDialog(intent);
        }
    }

    /**
     * Treats an up event within 100 ms of its down event as a tap. A tap while offline opens the
     * no-network screen and consumes the event; FLAG_ACTIVITY_SINGLE_TOP reuses that screen if it
     * is already on top. Otherwise performClick is called. Returning false in all other cases lets
     * the WebView handle the touch as usual. Example: down at 1000 ms and up at 1080 ms is a tap;
     * up at 1150 ms is not.
     */
    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {

        private static final long MAX_TOUCH_DURATION = 100L;
        // Event time of the last ACTION_DOWN, in the uptime milliseconds that MotionEvent reports.
        private long mDownTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // FINGER DOWN !
                    mDownTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                    // FINGER UP !
                    // Check duration to avoid performClick being called on "long press"
                    if (event.getEventTime() - mDownTime <= MAX_TOUCH_DURATION) {

                        // 네트워크 연결 여부 확인
                        ConnectionChecker connectionChecker = new ConnectionChecker(getApplicationContext());
                        if (!connectionChecker.isConnected()) {
                            Intent noNetworkCIntent = new Intent(getApplicationContext(), NoNetworkConnectionActivity.class);
                            noNetworkCIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(noNetworkCIntent);

                            return true;
                        }

                        v.performClick();
                    }
                    break;
            }
            return false;
        }
    };

    /* Url 로딩 */
    protected void loadUrlFromIntent(Intent intent) {
        // Picks the URL to load from the intent in this order: the INITIALIZE_DOWNLOADABLE_DEVICES
        // action extra, then the intent's data Uri, then the url extra, then default_url. Only the
        // last two get the required query string appended.
        if (webView == null) return;

        String action = intent.getStringExtra("action");

        if (action != null && "INITIALIZE_DOWNLOADABLE_DEVICES".equals(action)) {
            loadUrl(getResources().getString(R.string.domain) + "/mobile_ingang/08milk/devicesInitialization.php");
            return;
        }

        if (intent.getData() != null) {

            DYLog.Companion.e(TAG,"intent.getData() = " + intent.getData());

            // A url query parameter on the data Uri wins over the Uri itself. A relative value is
            // joined to the domain without an added slash, so /page becomes the domain followed by
            // /page; a value starting with http is used unchanged.
            String url = intent.getData().getQueryParameter("url");
            if (url == null) {
                /* url 파라미터가 없는경우 그대로 받은 url 을 로드 처리 */
                loadUrl(intent.getData().toString());
            } else {
                DYLog.Companion.e(TAG,"loadUrlFromIntent::url = " + url);
                loadUrl(url.startsWith("http") ? url : getString(R.string.domain) + url);
            }
            return;
        }

        String url_p = intent.getStringExtra("url");
        // Falls back to default_url, which readyResourceIds must have set, because
        // appendRequiredQueryString calls contains on the string.
        if (url_p == null) { url_p = default_url; }

        url_p = appendRequiredQueryString(url_p);
        DYLog.Companion.d(TAG, "loadUrlFromIntent() will load url: " + url_p);
        loadUrl(url_p);
    }


    /**
     * Used both for navigation and for calling into the page. Values starting with http (which
     * includes https) or javascript pass through unchanged. Anything else is treated as a path
     * under the domain resource and gets a slash added, so mypage becomes the domain followed by
     * /mypage. Every load, javascript: calls included, carries the headers from
     * getAdditionalHeader.
     */
    public void loadUrl(String url) {
        if (webView == null) return;
        if (url.startsWith("http") || url.startsWith("javascript")) {

        } else {

            DYLog.Companion.e(TAG,"loadUrl ==>> " +  url);
            url = getString(R.string.domain) + "/" + url;

        }
        webView.loadUrl(url, getAdditionalHeader());
    }

    /**
     * Builds a new map on each call, holding the subclass version and the current Firebase
     * instance token.
     */
    protected Map<String, String> getAdditionalHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("DY-Android-App-Version", getVersion());
        header.put("DY-Google-Instance-Id", FirebaseInstanceId.getInstance().getToken());
        return header;
    }

    protected abstract String getVersion();

    /**
     * Reopens this screen with FLAG_ACTIVITY_SINGLE_TOP. When the screen is already on top, the
     * intent reaches onNewIntent; with no action and no url extra, that shows any push message and
     * loads default_url again.
     */
    protected void backToWebViewActivity() {
        Intent backToMyWebViewActIntent = new Intent(webViewActivity, webViewActivity.getClass());
        backToMyWebViewActIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(backToMyWebViewActIntent);
    }

    // url 에 registerInstallHistory, version 쿼리스트링을 붙인다. (이미 있으면 그대로 반환)
    public String appendRequiredQueryString(String baseUrl) {
        // Adds registerInstallHistory and version to a URL unless registerInstallHistory is
        // already present. The separator depends on whether the URL already contains a question
        // mark. Example: /a becomes /a?registerInstallHistory=false&version=V when the stored
        // needRegisterInstallHistory flag is false, while /a?b=1 gets &registerInstallHistory=
        // instead.
        AppSettings appSettings = AppSettings.Companion.getSettings(this);

        String delimitor;
        if (baseUrl.contains("?")) {
            delimitor = "&";
        } else {
            delimitor = "?";
        }

        Uri uri = Uri.parse(baseUrl);
        DYLegacyLog.e("uri.getQueryParameter(\"registerInstallHistory\")", uri.getQueryParameter("registerInstallHistory"));

        if (uri.getQueryParameter("registerInstallHistory") != null) {
            return baseUrl;
        }

        DYLegacyLog.e("baseUrl", baseUrl);

        return baseUrl + delimitor + "registerInstallHistory=" + getSharedPreferences("appSettings",Context.MODE_PRIVATE).getBoolean("needRegisterInstallHistory", false) + "&version=" + getVersion();
    }

    /**
     * Reports whether a package is installed by asking the PackageManager for its info; a
     * NameNotFoundException means not installed, and its stack trace is printed before returning
     * false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a two-button alert built on the spot; the listeners passed in decide what each button
     * does, and the dialog is not kept in any field.
     */
    public void showAlert(String message, String positiveButtonText, DialogInterface.OnClickListener onClickPositiveButton, String negativeButtonText, DialogInterface.OnClickListener onClickNegativeButton){
        AlertDialog.Builder builder = new AlertDialog.Builder(GenericWebViewActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, onClickPositiveButton);
        builder.setNegativeButton(negativeButtonText, onClickNegativeButton);
        builder.show();
    }

    public String getDefaultUrl() {
        return default_url;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public List<Long> getDownloadIds() {
        return downloadIds;
    }

    /**
     * Fetches the Naver profile for the current access token. doInBackground makes the blocking
     * API call off the main thread; onPostExecute runs on the main thread, so it can call loadUrl
     * directly.
     */
    private class RequestNaverApiTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Void... voids) {

            String url = "https://openapi.naver.com/v1/nid/me";
            String accessToken = mOAuthLoginModule.getAccessToken(webViewActivity);
            DYLog.Companion.e(TAG, "Request API with token: (hidden)");
            String content = mOAuthLoginModule.requestApi(webViewActivity, accessToken, url);

            DYLog.Companion.e(TAG, content);
            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            try {
                // Expects a JSON object with a response object that contains an email; if any of
                // these is missing, the JSONException is logged and the page receives no callback.
                JSONObject outerJson = new JSONObject(content);
                JSONObject response = outerJson.getJSONObject("response");
                String email = response.getString("email");

                DYLog.Companion.e(TAG, "email: " + email);

                // The whole response object and the current access token go to nilAppLoginCallback
                // as quoted strings; from API 26 every dialog in the fragment manager tree is then
                // dismissed.
                loadUrl("javascript:nilAppLoginCallback(" + JSONObject.quote(response.toString()) + ", " + JSONObject.quote(mOAuthLoginModule.getAccessToken(webViewActivity)) + ")");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dismissAllDialogs(getFragmentManager());
                }
            } catch (JSONException jsone) {
                DYLog.Companion.e(TAG, jsone);
            }
        }
    }

    /*********************
     *  다이얼로그 삭제
     *******/

    public static void dismissAllDialogs(FragmentManager manager) {
        // Walks the fragment tree depth first: each DialogFragment is dismissed, allowing state
        // loss, and then the same is done for its child fragments. Nothing happens below API 26,
        // where this FragmentManager has no getFragments method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            List<Fragment> fragments = manager.getFragments();

            if (fragments == null) return;

            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }

                // This is recursive
                // we need to also close all dialogs of this child fragment manager
                FragmentManager childManager = fragment.getChildFragmentManager();
                if (childManager != null) {
                    dismissAllDialogs(childManager);
                }
            }
        }
    }

    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * onActivityResult recognises file-chooser results by this request code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Pending chooser callbacks: the Uri[] form is used from API 21, the single-Uri form below it.
     * Each is set to null once answered.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;
    private String mCameraPhotoPath;

    /**
     * Methods the page can call through the WebView JavaScript bridge. They run on a WebView
     * background thread rather than the main thread, which is why reloads and page callbacks are
     * posted to the main looper.
     */
    public class GenericWebViewJavascriptMethods extends JavaScriptMethods {

        public GenericWebViewJavascriptMethods(GenericWebViewActivity activity, Class<?> naverWebViewActivityClass) {
            super(activity, naverWebViewActivityClass);
        }

        @JavascriptInterface
        public void naverLogin() {
            // Opens the Naver login screen; the outcome arrives in mOAuthLoginHandler.
            mOAuthLoginModule.startOauthLoginActivity(webViewActivity, mOAuthLoginHandler);
        }


        @JavascriptInterface
        public void naverLogout() {
            mOAuthLoginModule.logoutAndDeleteToken(webViewActivity);
            // After the Naver token is removed, the page is reloaded on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> webView.reload());
        }

        @JavascriptInterface
        public void reloadTest() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }


        //페이스북 로그인
        @JavascriptInterface
        public void facebookLogin() {
            // The result returns through onActivityResult to callbackManager and then to the
            // callback registered in onCreate.
            loginManager.logInWithReadPermissions(
                    webViewActivity, Arrays.asList("public_profile", "email")
            );
        }

        @JavascriptInterface
        public void facebookLogout() {
            loginManager.logOut();
        }

        //구글 로그인
        @JavascriptInterface
        public void googleLogin() {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result arrives in onActivityResult under RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        @JavascriptInterface
        public void oAuthLogin(String accessToken, String refreshToken, String postLoginUrl) {
            DYLog.Companion.e(TAG, "accessToken ==>> (hidden)");
            DYLog.Companion.e(TAG, "refreshToken ==>> (hidden)");
            DYLog.Companion.e(TAG, "moveTo ==>> " + postLoginUrl);
            // Stores the given tokens, then logs in through AccountManager. On success this
            // screen's class is started with postLoginUrl as its url extra and this instance
            // finishes; on failure only the error is logged.
            OAuthHandler.getInstance(GenericWebViewActivity.this)
                    .tokenUtils()
                    .accessToken(accessToken)
                    .refreshToken(refreshToken);
            AccountManager.getInstance(GenericWebViewActivity.this).login(new AccountManager.LoginCallback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(GenericWebViewActivity.this, webViewActivity.getClass());
                    intent.putExtra("url", postLoginUrl);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFail(Throwable e) {
                    DYLog.Companion.e(TAG, String.valueOf(e.getMessage()), e);
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            DYLog.Companion.e(TAG, "LOGOUT!!!!!!!!!!!!!!!!!!");
            AccountManager.getInstance(GenericWebViewActivity.this).logout();
        }

        @JavascriptInterface
        public void autoLogin() {
            DYLog.Companion.e(TAG, "autoLogin!!!!!!!!!!!!!!!!!!");

            // Without a stored refresh token, the page is told androidAutoLoginCallback(false) at
            // once. Otherwise the outcome of AccountManager.login decides: success calls the
            // callback with true, failure with false and the quoted error message. Each callback
            // is posted to the main thread.
            String refreshToken = OAuthHandler.getInstance(activity).tokenUtils().refreshToken();
            if (refreshToken == null) {
                new Handler(Looper.getMainLooper()).post(
                        () -> GenericWebViewActivity.this.loadUrl("javascript:androidAutoLoginCallback(false)")
                );

                return;
            }

            DYLog.Companion.e(TAG, "autoLogin!!!!!!!!!!!!!!!!!!");

            AccountManager.getInstance(activity).login(new AccountManager.LoginCallback() {
                @Override
                public void onSuccess() {
                    new Handler(Looper.getMainLooper()).post(
                            () -> GenericWebViewActivity.this.loadUrl("javascript:androidAutoLoginCallback(true)")
                    );
                }

                @Override
                public void onFail(Throwable e) {
                    DYLog.Companion.d(TAG, String.valueOf(e.getMessage()));
                    DYLog.Companion.e(TAG, String.valueOf(e.getMessage()), e);

                    new Handler(Looper.getMainLooper()).post(
                            () -> GenericWebViewActivity.this.loadUrl("javascript:androidAutoLoginCallback(false, " + JSONObject.quote(e.getMessage()) + ")")
                    );
                }
            });
        }

        @JavascriptInterface
        public void closeNaverLoginLoading() {
        }

        @JavascriptInterface
        public void getGcmId() {
            DYLog.Companion.d(TAG, "getGcmId() called!");
            // Checks the login status asynchronously and reloads the page only on success; this
            // method returns nothing to the page.
            new com.dorlero.android.lib.template.LoginManager(webView.getContext()).checkLoginStatusAsync(new com.dorlero.android.lib.template.LoginManager.CheckLoginStatusCallback() {
                @Override
                public void onSuccess(com.dorlero.android.lib.template.LoginManager.LoginResult loginResult) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                        }
                    });
                }

                @Override
                public void onFail(com.dorlero.android.lib.template.LoginManager.LoginResult loginResult) {
                    // do nothing.
                }
            });
        }

        // fcm token 이 반환 되는 Method
        @JavascriptInterface
        public String fcmToken() {
            // Returns the current Firebase instance token directly to the calling script; this is
            // the same value sent in the DY-Google-Instance-Id header.
            return FirebaseInstanceId.getInstance().getToken();
        }

    }
}
