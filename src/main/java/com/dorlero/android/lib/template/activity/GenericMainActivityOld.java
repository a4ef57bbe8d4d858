/*
 * Runs an app's launch screen: once permissions are granted it checks the network, the Firebase
 * instance ID, the login session and the app version in turn, updating a status text as each step
 * starts, and then opens the activity the subclass names. Two styles sit side by side. The Rx
 * style chains Completables from onPermissionAllowed. The callback style loops back through
 * goToNextActivity, which re-runs whichever check has not yet set its flag (mUpdateChecked,
 * mRevisionChecked). Database schema revisions fetched from a REST service are run as SQL, and the
 * last applied revision number is stored in AppSettings so later launches resume from it.
 * Subclasses supply the next activity class and prepareDatabase. Rx subscriptions are kept in a
 * shared set and disposed in onDestroy.
 */
package com.dorlero.android.lib.template.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorlero.android.lib.permissionrequester.RxPermissionRequiredActivity;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.SessionNetworker;
import com.dorlero.android.lib.template.domain.DatabaseBuilder;
import com.dorlero.android.lib.template.domain.DatabaseManager;
import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion;
import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision;
import com.dorlero.android.lib.template.domain.service.AndroidAppVersionService;
import com.dorlero.android.lib.template.domain.service.AndroidDbStructureRevisionService;
import com.dorlero.android.lib.template.push.SaveFcmIdReceiver;
import com.dorlero.android.lib.template.settings.AppSettings;
import com.dorlero.android.lib.template.utils.AccountManager;
import com.dorlero.libdoyacutils.ConnectionChecker;
import com.dorlero.libdoyacutils.DYLegacyLog;
import com.dorlero.libdoyacutils.UtilityFunctions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;

/**
 * Abstract launch activity built on the permission-requesting base class. Subclasses implement
 * _nextActivity and prepareDatabase; the startup sequence begins in onPermissionAllowed, not in
 * onCreate.
 */
@Deprecated
public abstract class GenericMainActivityOld extends RxPermissionRequiredActivity {
    private static final String TAG = "GenericMainActivity";
    private static final long TIMER_DELAY = 100;

    /**
     * Status line from R.id.status_bar. Background callbacks write to it through updateStatusBar
     * so that setText runs on the main thread.
     */
    private TextView mStatusBar;
    protected DatabaseManager mDatabaseManager;
    private ConnectionChecker mConnectionChecker;
    private ProgressDialog loadingDialog;
    private SaveFcmIdReceiver mSaveFcmIdReceiver;

    /**
     * Set in onPermissionAllowed; not read anywhere in this class.
     */
    private boolean mPermissionAllowed = false;
    /**
     * Holds the result of the network check. Together with mFcmRegistered it decides
     * isAutoLoginPrepared.
     */
    private boolean mConnected = false;
    /**
     * Set true when the instance ID task succeeds, when a token exists, or when the user picks
     * "continue anyway" in the registration error dialog.
     */
    private boolean mFcmRegistered = false;
    @Deprecated
    private boolean mUpdateChecked = false;
    private boolean mTimerExpired = false;
    /**
     * Second gate in goToNextActivity: while false, that method runs checkDbStructureRevision
     * instead of leaving the screen.
     */
    private boolean mRevisionChecked = false;

    /**
     * Every startup subscription is added here so onDestroy can dispose any still running.
     */
    protected Set<Disposable> disposables = new HashSet<>();

    /**
     * Activity class that goToNextActivity starts once both gates are passed.
     */
    protected abstract Class<?> _nextActivity();
    /**
     * Hook called from onCreate after the layout is set and before the settings time sync and
     * Firebase initialization.
     */
    protected abstract void prepareDatabase();

    /**
     * Auto-login may run only after both the network check and the Firebase registration check
     * have succeeded. Both flags are logged for diagnosis before the result is returned.
     */
    private boolean isAutoLoginPrepared() {
        DYLegacyLog.e(TAG, "mConnected ==>> " + mConnected);
        DYLegacyLog.e(TAG, "mFcmRegistered ==>> " + mFcmRegistered);
        return mConnected && mFcmRegistered;
    }

    /**
     * Prepares state only. The Crashlytics user tag, layout, database hook, settings time sync,
     * Firebase app and connection checker are all set up here, and the check sequence waits for
     * the permission callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.Companion.getSettings(this);
        String userId = settings.getUserId();
        // The Crashlytics user id is set only for a non-null, non-empty stored id, so anonymous
        // launches carry no user tag.
        if (userId != null && !userId.isEmpty()) {
            FirebaseCrashlytics.getInstance().setUserId(userId);
        }

        // The layout must be inflated before findViewById. The status bar, and later the R.id.root
        // view used by the snackbar, come from it.
        setContentView(R.layout.activity_main);

        mStatusBar = findViewById(R.id.status_bar);

        prepareDatabase();

        AppSettings.Companion.getSettings(this).syncTime();

        // Firebase is initialized before any FirebaseInstanceId call that the later checks make.
        FirebaseApp.initializeApp(this);
        mConnectionChecker = new ConnectionChecker(this);
    }

    /**
     * Shows a status message first, so the user sees something while the base class checks
     * permissions.
     */
    @Override
    protected void checkPermission() {
        mStatusBar.setText("앱 실행에 필요한 권한 체크 중...");
        super.checkPermission();
    }

    /**
     * Rx step that runs after a successful network check. On the first run it marks the
     * preferences and records revision 11, so a fresh install skips migration. Otherwise, a stored
     * revision below 11 triggers the callback-style checkDbStructureRevision. The Completable
     * completes right after that call returns, without waiting for the revision request it
     * enqueues. Example: stored revision 10 runs the check; stored revision 11 skips it.
     */
    protected Completable onConnectionCheckSuccessRx() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                AppSettings settings = AppSettings.Companion.getSettings(GenericMainActivityOld.this);

                if (!settings.isEverExecuted()) {
                    // Writes straight to the "appSettings" preference file. commit() is
                    // synchronous, so both flags are on disk before the revision is set below.
                    SharedPreferences sp = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("everExecuted", true);
                    editor.putBoolean("needRegisterInstallHistory", true);
                    editor.commit();
                    // Recording 11 here makes the following "< 11" test false, so a new install
                    // never downloads or applies revisions.
                    settings.setLastExecutedRevision(11);
                }

                if (settings.getLastExecutedRevision() < 11) {
                    try {
                        // This call throws IllegalStateException when the database file cannot be
                        // deleted. The exception is recorded to Crashlytics and startup continues.
                        checkDbStructureRevision();
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                emitter.onComplete();
            }
        });
    }

    /**
     * Callback-style variant of onConnectionCheckSuccessRx, with the same first-run and revision
     * steps. It then checks device registration and attempts auto-login.
     */
    @Deprecated
    protected void onConnectionCheckSuccess() {
        AppSettings settings = AppSettings.Companion.getSettings(this);

        if (!settings.isEverExecuted()) {
            SharedPreferences sp = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("everExecuted", true);
            editor.putBoolean("needRegisterInstallHistory", true);
            editor.commit();
            settings.setLastExecutedRevision(11);
        }

        if (settings.getLastExecutedRevision() < 11) {
            try {
                checkDbStructureRevision();
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Must come before processAutoLogin. When a token already exists this sets mFcmRegistered
        // synchronously, and processAutoLogin returns at once unless that flag and mConnected are
        // both true.
        checkDeviceIsRegistered();

        processAutoLogin();
    }

    /**
     * Shows the connection error, then fails with an IllegalStateException. The error skips the
     * rest of the startup chain and reaches its error consumer, which finishes the activity.
     */
    protected Completable onConnectionCheckFailRx() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                mConnectionChecker.showConnectionError(GenericMainActivityOld.this);
                emitter.onError(new IllegalStateException("네트워크에 연결되어 있지 않습니다."));
            }
        });
    }

    /**
     * Callback-style failure handler: it only shows the connection error and does not finish the
     * activity.
     */
    @Deprecated
    protected void onConnectionCheckFail() {
        mConnectionChecker.showConnectionError(this);
    }

    /**
     * Builds four Completables and runs them one after another with andThen: network, Firebase
     * registration, auto-login, app version. Each stage's doOnSubscribe hook updates the status
     * text as that stage starts. Overall success calls goToNextActivity; any error is logged and
     * finishes the activity. The subscription is kept in disposables.
     */
    @Override
    public void onPermissionAllowed() {
        mPermissionAllowed = true;

        Completable networkCheck = isNetworkConnected()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___isNetworkConnected();
                    }
                })
                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Boolean connectedResult) throws Exception {
                        DYLegacyLog.e(TAG, "네트워크 체크");
                        // The result is stored before branching, because processAutoLoginRx later
                        // reads mConnected through isAutoLoginPrepared.
                        mConnected = connectedResult;
                        if (connectedResult) {
                            return onConnectionCheckSuccessRx();
                        } else {
                            return onConnectionCheckFailRx();
                        }
                    }
                });

        Completable fcmTokenCheck = isFcmTokenRegistered()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___isFcmTokenRegistered();
                    }
                })
                .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Boolean registeredResult) throws Exception {
                        DYLegacyLog.e(TAG, "FCM 토큰 체크");
                        // Stored for the same reason as mConnected. A false result opens the
                        // registration dialog, which can still set the flag to true.
                        mFcmRegistered = registeredResult;
                        if (registeredResult) {
                            return Completable.complete();
                        } else {
                            return onFcmTokenIsNotRegistered();
                        }
                    }
                });

        // Deferred so processAutoLoginRx runs only when this stage is subscribed, after the two
        // flags are set. Called while the chain is being assembled, it would see mConnected and
        // mFcmRegistered both false and return an error Completable at once.
        Completable autoLogin = Completable
                .defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return processAutoLoginRx();
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___processAutoLogin();
                    }
                });

        // checkAppVersion runs while the chain is being assembled: its connectivity test and
        // Retrofit call setup happen now. The HTTP request itself is enqueued only when this stage
        // is subscribed.
        Completable appVersionCheck = checkAppVersion()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onSubscribe___checkAppVersion();
                    }
                });

        // andThen subscribes each stage only after the previous one completes, so an error at any
        // stage skips every later stage.
        Completable startup = networkCheck
                .andThen(fcmTokenCheck)
                .andThen(autoLogin)
                .andThen(appVersionCheck);

        disposables.add(startup.subscribe(new Action() {
            @Override
            public void run() throws Exception {
                // goToNextActivity still applies its own gates. If mUpdateChecked is false at this
                // point, it starts checkUpdate, and the callback path calls goToNextActivity again
                // afterwards.
                goToNextActivity();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                DYLegacyLog.e(TAG, throwable);
                // Every failure ends here: no network, the "exit" choice in the registration
                // dialog, auto-login not ready, a failed version fetch, or a dialog that could not
                // be shown.
                finish();
            }
        }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dialog still showing when the activity stops is dismissed here so it does not stay
        // attached to a hidden window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing a Completable.create subscription marks its emitter disposed, so later network
        // or dialog callbacks that call onComplete or onError have no effect.
        for (Disposable disposable: disposables) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    /**
     * Callback-style auto-login. It creates a session, then goes straight to goToNextActivity if
     * auto-login is not possible. Otherwise it checks the login status, tries a full login when
     * that check fails, and calls goToNextActivity on every outcome, including a login error.
     */
    @Deprecated
    protected void processAutoLogin() {
        if (!isAutoLoginPrepared()) {
            return;
        }

        updateStatusBar("로그인 상태 확인 중...");
        SessionNetworker sn = new SessionNetworker(this);
        sn.runAfterSession(new SessionNetworker.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                DYLegacyLog.e(TAG, "세션 생성 완료!!!");
                final AccountManager am = AccountManager.getInstance(GenericMainActivityOld.this);
                if (!am.canAutoLogin()) {
                    goToNextActivity();
                    return;
                }

                am.checkLoginStatusAsync(new AccountManager.CheckLoginStatusCallback() {
                    @Override
                    public void onSuccess(AccountManager.LoginResult loginResult) {
                        DYLegacyLog.e(TAG, "이미 로그인 되어 있음");
                        goToNextActivity();
                    }

                    @Override
                    public void onFail(AccountManager.LoginResult loginResult) {
                        am.login(new AccountManager.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                DYLegacyLog.e(TAG, "로그인 성공!!! 다음 액티비티로!!!");
                                // Posted with runOnUiThread so the view is touched on the main
                                // thread, whatever thread the login callback uses.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStatusBar.setText("자동 로그인 성공");
                                    }
                                });
                                goToNextActivity();
                            }

                            @Override
                            public void onFail(Throwable e) {
                                DYLegacyLog.e(TAG, e);
                                goToNextActivity();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Compares the server's version code with the installed one. A null version, or an installed
     * code that is equal or higher, counts as checked, and the flow moves on. A lower installed
     * code shows the update dialog instead. Example: installed 41, server 42 shows the dialog;
     * installed 42, server 42 continues.
     */
    private void handleAppVersion(AndroidAppVersion appVersion) {
        DYLegacyLog.d(TAG, "handleAppVersion() called!");
        // A null version means nothing to compare, so it is treated like "no update needed" rather
        // than blocking startup.
        if (appVersion == null) {
            mUpdateChecked = true;
            goToNextActivity();
            return;
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            DYLegacyLog.d(TAG, "appVersion.getVersionCode()=" + appVersion.getVersionCode());
            DYLegacyLog.d(TAG, "pInfo.versionCode=" + pInfo.versionCode);

            if (pInfo.versionCode >= appVersion.getVersionCode()) {
                mUpdateChecked = true;
                goToNextActivity();
            } else if (pInfo.versionCode < appVersion.getVersionCode()) {
                updateStatusBar("업데이트가 필요합니다.");

                // If the activity is already unavailable, no dialog is shown and this flow ends
                // here.
                if (!UtilityFunctions.isActivityAvailable(this)) {
                    return;
                }

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Any earlier dialog with the same tag is removed in the same transaction, so at
                // most one update dialog is attached.
                Fragment prev = fm.findFragmentByTag("updateRequiredDialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                UpdateRequiredDialogFragment fragment = new UpdateRequiredDialogFragment.Builder(this, appVersion).create();
                ft.add(fragment, "updateRequiredDialog");
                // commitAllowingStateLoss is used because this runs from a network callback that
                // may arrive after the activity saved its state, where plain commit() would throw
                // IllegalStateException.
                ft.commitAllowingStateLoss();
            }
        } catch (PackageManager.NameNotFoundException e) {
            DYLegacyLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Can be called from any thread: the setText call is posted to the main thread.
     */
    protected void updateStatusBar(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusBar.setText(message);
            }
        });
    }

    /**
     * Callback-style version check. It builds an OkHttp client that logs full request and response
     * bodies, points Retrofit at the domain string plus the REST API path, and enqueues the
     * latest-version request. A response goes to handleAppVersion. A transport failure only
     * updates the status, and the flow stops there.
     */
    @Deprecated
    protected void checkUpdate() {
        DYLegacyLog.d(TAG, "checkUpdate() called!");

        updateStatusBar("업데이트 확인 중...");

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        String baseUrl = getString(R.string.domain) + getString(R.string.url__android_rest_api_path);

        retrofit2.Retrofit retrofit = AndroidAppVersionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(client)
                .build();

        AndroidAppVersionService.Retrofit service = retrofit.create(AndroidAppVersionService.Retrofit.class);
        retrofit2.Call<AndroidAppVersion> call = service.getRecentVersion();
        call.enqueue(new Callback<AndroidAppVersion>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<AndroidAppVersion> call, @NonNull retrofit2.Response<AndroidAppVersion> response) {
                // Retrofit returns a null body for non-2xx responses, and handleAppVersion treats
                // null as "no update needed".
                handleAppVersion(response.body());
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<AndroidAppVersion> call, @NonNull Throwable t) {
                updateStatusBar("업데이트 확인 실패! 잠시 후 다시 시도해 주세요.");
                DYLegacyLog.e(TAG, t.getMessage(), t);
            }
        });
    }

    /**
     * Rx variant of the revision check. Everything before the returned Completable runs at call
     * time, including the structure sync, the database deletion and the request setup. Only the
     * HTTP request and the SQL execution wait for subscription.
     */
    protected Completable checkDbStructureRevisionRx() {
        AppSettings settings = AppSettings.Companion.getSettings(this);
        DYLegacyLog.e(TAG, "BuildConfig.VERSION_CODE ===>>> 276");
        DYLegacyLog.e(TAG, "settings.getLastVersionCode() ===>>> " + settings.getLastVersionCode());
        // A stored last version code below 276 triggers a one-time structure sync, after which 276
        // is stored. Example: stored 270 syncs and then stores 276; the next launch reads 276 and
        // skips this block.
        if (276 > settings.getLastVersionCode()) {
            DatabaseBuilder db = new DatabaseBuilder(this);
            db.syncStructure();
            settings.setLastVersionCode(276);
        }

        DYLegacyLog.e(TAG, "checkDbStructureRevision() called!");

        updateStatusBar("데이터베이스 확인 중...");

        int lastRevision = settings.getLastExecutedRevision();

        DYLegacyLog.e(TAG, "lastRevision =====>>>>> " + lastRevision);

        // A revision below 9 cannot be migrated in steps: the database file is deleted and the
        // revision reset to 9. Example: stored 5 deletes the file, stores 9, and migration
        // continues from 9.
        if (lastRevision < 9) {
            DYLegacyLog.i(TAG, "리비전이 9이하!!! 현재 리비전=" + lastRevision);

            boolean result = deleteDatabase("dorlero.db");
            // deleteDatabase returns false when the file was not deleted. That case is returned as
            // an error Completable rather than thrown.
            if (!result) {
                DYLegacyLog.e(TAG, "DB 초기화 실패!! DB 파일 삭제 메서드가 정상 작동하지 못함");
                return Completable.error(new IllegalStateException("알 수 없는 이유로 데이터베이스 초기화에 실패했습니다. 문제가 계속되면 앱을 삭제 후 재설치해주세요."));
            }

            AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(9);
            lastRevision = 9;
        }

        // At 11 or above there is nothing to apply, so the Completable completes without any
        // network request.
        if (lastRevision >= 11) {
            return Completable.complete();
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        String baseUrl = "https://www.api-host.example" + getString(R.string.url__android_rest_api_path);

        retrofit2.Retrofit retrofit = AndroidDbStructureRevisionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(client)
                .build();

        AndroidDbStructureRevisionService.Retrofit service = retrofit.create(AndroidDbStructureRevisionService.Retrofit.class);
        // The starting revision is read from settings again, so it reflects the reset to 9 above.
        // The request also sends 11 and the package name.
        final retrofit2.Call<AndroidDbStructureRevision[]> call = service.list(AppSettings.Companion.getSettings(this).getLastExecutedRevision(), 11, getPackageName());
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                call.enqueue(new Callback<AndroidDbStructureRevision[]>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<AndroidDbStructureRevision[]> call, @NonNull retrofit2.Response<AndroidDbStructureRevision[]> response) {
                        DYLegacyLog.e(TAG, "AndroidDbStructureRevisionService.Retrofit onResponse()!!!");
                        if (response.body() == null) {
                            emitter.onError(new IllegalStateException("데이터베이스 구조를 확인할 수 없습니다."));
                            return;
                        }
                        DatabaseManager manager = new DatabaseManager(getApplicationContext());
                        // Revisions are applied in the order of the response array. The stored
                        // revision moves forward after each successful statement, so an
                        // interrupted run starts its next request from the last revision applied.
                        for (AndroidDbStructureRevision revision : response.body()) {
                            try {
                                DYLegacyLog.e(TAG, revision.getSql());
                                manager.getDaoSession().getDatabase().execSQL(revision.getSql());
                                AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                            } catch (SQLiteException e) {
                                // A failure marked non-ignorable errors the Completable and stops
                                // the loop. An ignorable one is recorded as applied, the
                                // callback-style check is started again from that revision, and
                                // the loop stops.
                                if (!revision.isIgnorable()) {
                                    emitter.onError(e);
                                    break;
                                } else {
                                    AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                                    try {
                                        checkDbStructureRevision();
                                    } catch (IllegalStateException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                    break;
                                }
                            }
                        }

                        // Reached after a break too. Because the emitter has already errored on
                        // the non-ignorable path, the onComplete below has no effect there.
                        manager.close();
                        mRevisionChecked = true;
                        emitter.onComplete();
                    }

                    @Override
                    public void onFailure(@NonNull retrofit2.Call<AndroidDbStructureRevision[]> call, @NonNull Throwable t) {
                        updateStatusBar("데이터베이스 확인 실패! 잠시 후 다시 시도해 주세요.");
                        DYLegacyLog.e(TAG, t.getMessage(), t);
                        emitter.onError(t);
                    }
                });
            }
        });
    }

    /**
     * Builds the same revision request as checkDbStructureRevisionRx, starting from the stored
     * revision, and enqueues it when the Single is subscribed.
     */
    protected Single<AndroidDbStructureRevision[]> getDbStructureRevisions() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        String baseUrl = "https://www.api-host.example" + getString(R.string.url__android_rest_api_path);

        retrofit2.Retrofit retrofit = AndroidDbStructureRevisionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(client)
                .build();

        AndroidDbStructureRevisionService.Retrofit service = retrofit.create(AndroidDbStructureRevisionService.Retrofit.class);
        final retrofit2.Call<AndroidDbStructureRevision[]> call = service.list(AppSettings.Companion.getSettings(this).getLastExecutedRevision(), 11, getPackageName());
        return Single.create(new SingleOnSubscribe<AndroidDbStructureRevision[]>() {
            @Override
            public void subscribe(SingleEmitter<AndroidDbStructureRevision[]> emitter) throws Exception {
                call.enqueue(new Callback<AndroidDbStructureRevision[]>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<AndroidDbStructureRevision[]> call, @NonNull retrofit2.Response<AndroidDbStructureRevision[]> response) {

                    }

                    @Override
                    public void onFailure(retrofit2.Call<AndroidDbStructureRevision[]> call, Throwable t) {

                    }
                });
            }
        });
    }

    /**
     * Callback-style revision check, with the same version-code sync, reset below 9 and shortcut
     * at 11 or above as the Rx variant. It differs in how it reports: a failed delete throws, and
     * a non-ignorable SQL failure shows a snackbar that lets the user skip. The shortcut path sets
     * mRevisionChecked and calls goToNextActivity directly.
     */
    protected void checkDbStructureRevision() {
        AppSettings settings = AppSettings.Companion.getSettings(this);
        DYLegacyLog.e(TAG, "BuildConfig.VERSION_CODE ===>>> 276");
        DYLegacyLog.e(TAG, "settings.getLastVersionCode() ===>>> " + settings.getLastVersionCode());
        if (276 > settings.getLastVersionCode()) {
            DatabaseBuilder db = new DatabaseBuilder(this);
            db.syncStructure();
            settings.setLastVersionCode(276);
        }

        DYLegacyLog.e(TAG, "checkDbStructureRevision() called!");

        updateStatusBar("데이터베이스 확인 중...");

        int lastRevision = settings.getLastExecutedRevision();

        DYLegacyLog.e(TAG, "lastRevision =====>>>>> " + lastRevision);

        if (lastRevision < 9) {
            DYLegacyLog.i(TAG, "리비전이 9이하!!! 현재 리비전=" + lastRevision);

            boolean result = deleteDatabase("dorlero.db");
            if (!result) {
                updateStatusBar("알 수 없는 이유로 데이터베이스 초기화에 실패했습니다. 문제가 계속되면 앱을 삭제 후 재설치해주세요.");
                // Thrown after the status text is set. Every caller in this class catches
                // IllegalStateException and records it to Crashlytics.
                throw new IllegalStateException("DB 초기화 실패!! DB 파일 삭제 메서드가 정상 작동하지 못함");
            }

            AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(9);
            lastRevision = 9;
        }

        if (lastRevision >= 11) {
            // Setting the flag before goToNextActivity lets that call pass the revision gate
            // instead of coming straight back here.
            mRevisionChecked = true;
            goToNextActivity();
            return;
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        String baseUrl = "https://www.api-host.example" + getString(R.string.url__android_rest_api_path);

        retrofit2.Retrofit retrofit = AndroidDbStructureRevisionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(client)
                .build();

        AndroidDbStructureRevisionService.Retrofit service = retrofit.create(AndroidDbStructureRevisionService.Retrofit.class);
        retrofit2.Call<AndroidDbStructureRevision[]> call = service.list(AppSettings.Companion.getSettings(this).getLastExecutedRevision(), 11, getPackageName());
        call.enqueue(new Callback<AndroidDbStructureRevision[]>() {
            @Override
            public void onResponse(@NonNull retrofit2.Call<AndroidDbStructureRevision[]> call, @NonNull retrofit2.Response<AndroidDbStructureRevision[]> response) {
                DYLegacyLog.e(TAG, "AndroidDbStructureRevisionService.Retrofit onResponse()!!!");
                // A null body, as from a non-2xx reply, only updates the status; no revision is
                // applied and mRevisionChecked stays false.
                if (response.body() == null) {
                    updateStatusBar("데이터베이스 확인 실패! 잠시 후 다시 시도해 주세요.");
                    return;
                }
                DatabaseManager manager = new DatabaseManager(GenericMainActivityOld.this.getApplicationContext());
                for (AndroidDbStructureRevision revision : response.body()) {
                    try {
                        DYLegacyLog.e(TAG, revision.getSql());
                        manager.getDaoSession().getDatabase().execSQL(revision.getSql());
                        AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                    } catch (SQLiteException e) {
                        if (!revision.isIgnorable()) {
                            updateStatusBar("데이터베이스 확인 실패!\n" + e.getMessage());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            DYLegacyLog.e(TAG, e.getMessage());
                            View.OnClickListener onRetryClick = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Choosing to continue stores revision 11, so later launches
                                    // skip migration. By the time of the tap, the handler below
                                    // has already set mRevisionChecked, so goToNextActivity passes
                                    // that gate.
                                    AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(11);
                                    goToNextActivity();
                                }
                            };
                            // The indefinite snackbar stays until the user acts. It needs a view
                            // with id R.id.root in the layout.
                            Snackbar.make(findViewById(R.id.root), "데이터베이스 확인 중 오류가 발생했습니다. 무시하고 계속할까요?", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("계속", onRetryClick)
                                    .show();
                            break;
                        } else {
                            AppSettings.Companion.getSettings(getApplicationContext()).setLastExecutedRevision(revision.getRevision());
                            try {
                                // Restarts the whole check from the revision just stored. The new
                                // request starts from it, and this recursion's own exception is
                                // caught here.
                                checkDbStructureRevision();
                            } catch (IllegalStateException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                            break;
                        }
                    }
                }

                manager.close();
                // Set after the loop whether it ran through or broke early, so goToNextActivity
                // will not run this check again.
                mRevisionChecked = true;
            }

            @Override
            public void onFailure(@NonNull retrofit2.Call<AndroidDbStructureRevision[]> call, @NonNull Throwable t) {
                updateStatusBar("데이터베이스 확인 실패! 잠시 후 다시 시도해 주세요.");
                DYLegacyLog.e(TAG, t.getMessage(), t);
            }
        });
    }

    /**
     * Single exit from the launch screen, guarded by two gates checked in order. The first open
     * gate starts its check and returns, and each check calls this method again when it is done.
     * Example: with both flags false, checkUpdate runs; handleAppVersion sets mUpdateChecked and
     * calls back; the revision check finds 11, sets mRevisionChecked and calls back; the next
     * activity starts.
     */
    protected void goToNextActivity() {
        if (!mUpdateChecked) {
            checkUpdate();
            return;
        }

        if (!mRevisionChecked) {
            try {
                checkDbStructureRevision();
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // The launch intent's data URI, which may be null, is forwarded so the next activity
        // receives it.
        Uri data = getIntent().getData();
        Intent nextActivity = new Intent(this, _nextActivity());
        // NEW_TASK with CLEAR_TASK makes the next activity the root of a fresh task, so Back does
        // not return to this screen.
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        nextActivity.setData(data);
        startActivity(nextActivity);
        this.finish();
    }

    /**
     * Single.just reads connectivity when this method is called, during chain assembly, not when
     * the stage is subscribed.
     */
    protected Single<Boolean> isNetworkConnected() {
        return Single.just(mConnectionChecker.isConnected());
    }

    protected void onSubscribe___isNetworkConnected() {
        updateStatusBar("네트워크 연결 상태 확인 중...");
    }

    /**
     * Emits true if the Firebase instance ID task succeeds and false otherwise; it never errors.
     * The token itself is not read.
     */
    protected Single<Boolean> isFcmTokenRegistered() {
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final SingleEmitter<Boolean> emitter) throws Exception {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            emitter.onSuccess(false);
                            return;
                        }

                        emitter.onSuccess(true);
                    }
                });
            }
        });
    }

    protected void onSubscribe___isFcmTokenRegistered() {
        updateStatusBar("앱 등록 확인 중...");
    }

    /**
     * Shows a non-Rx AlertDialog when the instance ID could not be fetched. "Continue" sets
     * mFcmRegistered so the auto-login precondition holds and completes. "Exit" errors, and the
     * chain's error consumer then finishes the activity.
     */
    protected Completable onFcmTokenIsNotRegistered() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                AlertDialog.Builder builder = new AlertDialog.Builder(GenericMainActivityOld.this);
                builder.setTitle("앱 등록 오류")
                        .setMessage("앱을 등록할 수 없습니다. 구글 플레이가 정식 지원되지 않는 기기의 경우 앱의 정상적인 사용이 보장되지 않습니다.")
                        .setPositiveButton("무시하고 계속", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mFcmRegistered = true;
                                emitter.onComplete();
                            }
                        })
                        .setNegativeButton("종료", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                emitter.onError(new IllegalStateException("앱이 등록되지 않아 계속할 수 없습니다."));
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Fails only when the network or registration flag is unset. It completes right away when
     * auto-login is not possible or the device went offline. Otherwise it opens a session, checks
     * the login status, and logs in if needed. Login failure and session I/O failure still
     * complete, so a login problem never stops startup.
     */
    protected Completable processAutoLoginRx() {
        if (!isAutoLoginPrepared()) {
            return Completable.error(new IllegalStateException("로그인 가능한 상태가 아닙니다."));
        }

        final AccountManager accountManager = AccountManager.getInstance(GenericMainActivityOld.this);
        if (!(accountManager.canAutoLogin() && mConnectionChecker.isConnected())) {
            return Completable.complete();
        }

        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(final CompletableEmitter emitter) throws Exception {
                final SessionNetworker networker = new SessionNetworker(GenericMainActivityOld.this);
                // Built before the session request so the session's response listener can pass it
                // straight to checkLoginStatusAsync.
                final AccountManager.CheckLoginStatusCallback callback = new AccountManager.CheckLoginStatusCallback() {
                    @Override
                    public void onSuccess(AccountManager.LoginResult loginResult) {
                        DYLegacyLog.e(TAG, "이미 로그인 되어 있음");
                        emitter.onComplete();
                    }

                    @Override
                    public void onFail(AccountManager.LoginResult loginResult) {
                        accountManager.login(new AccountManager.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                DYLegacyLog.e(TAG, "로그인 성공!!! 다음 액티비티로!!!");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStatusBar.setText("자동 로그인 성공");
                                    }
                                });
                                emitter.onComplete();
                            }

                            @Override
                            public void onFail(Throwable e) {
                                DYLegacyLog.e(TAG, e);
                                emitter.onComplete();
                            }
                        });
                    }
                };

                networker.runAfterSession(new SessionNetworker.OnResponseListener() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        DYLegacyLog.e(TAG, "세션 생성 완료!!!");
                        accountManager.checkLoginStatusAsync(callback);
                    }
                }, new SessionNetworker.OnFailureListener() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        DYLegacyLog.e(TAG, e);
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    protected void onSubscribe___processAutoLogin() {
        updateStatusBar("로그인 상태 확인 중...");
    }

    /**
     * Rx version check. Offline, it completes without asking the server. With a newer server
     * version, it shows the Rx update dialog and completes only when the dialog reports back.
     * Fetch errors, and a NameNotFoundException from isUpdateRequired, propagate as errors.
     */
    protected Completable checkAppVersion() {
        DYLegacyLog.e(TAG, "checkAppVersion() called!");
        if (!mConnectionChecker.isConnected()) {
            return Completable.complete();
        }

        return getRecentAppVersion()
                .flatMapCompletable(new Function<AndroidAppVersion, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final AndroidAppVersion androidAppVersion) throws Exception {
                        if (androidAppVersion == null) {
                            return Completable.complete();
                        }

                        if (isUpdateRequired(androidAppVersion)) {
                            return Completable.create(new CompletableOnSubscribe() {
                                @Override
                                public void subscribe(final CompletableEmitter emitter) throws Exception {

                                    // Fails instead of committing a fragment when the activity is
                                    // already unavailable.
                                    if (!UtilityFunctions.isActivityAvailable(GenericMainActivityOld.this)) {
                                        emitter.onError(new IllegalStateException("이미 종료된 액티비티입니다."));
                                        return;
                                    }

                                    FragmentManager fm = getFragmentManager();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    Fragment prev = fm.findFragmentByTag("updateRequiredDialog");
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }

                                    // The emitter is handed to the fragment so its buttons, or its
                                    // view being destroyed, complete this stage.
                                    UpdateRequiredDialogFragmentRx fragment = new UpdateRequiredDialogFragmentRx.Builder(GenericMainActivityOld.this, androidAppVersion, emitter).create();
                                    ft.add(fragment, "updateRequiredDialog");
                                    ft.commitAllowingStateLoss();
                                }
                            });
                        } else {
                            return Completable.complete();
                        }
                    }
                });
    }

    protected void onSubscribe___checkAppVersion() {
        updateStatusBar("업데이트 확인 중...");
    }

    /**
     * The Retrofit call is created when this method is called and enqueued on subscription. A null
     * body, as from a non-2xx reply, becomes an error, as does a transport failure, so the chain
     * finishes the activity in both cases.
     */
    protected Single<AndroidAppVersion> getRecentAppVersion() {
        DYLegacyLog.e(TAG, "getRecentAppVersion() called!");
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        String baseUrl = getString(R.string.domain) + getString(R.string.url__android_rest_api_path);

        retrofit2.Retrofit retrofit = AndroidAppVersionService.Retrofit.builder
                .baseUrl(baseUrl)
                .client(client)
                .build();

        AndroidAppVersionService.Retrofit service = retrofit.create(AndroidAppVersionService.Retrofit.class);
        final retrofit2.Call<AndroidAppVersion> call = service.getRecentVersion();
        return Single.create(new SingleOnSubscribe<AndroidAppVersion>() {
            @Override
            public void subscribe(final SingleEmitter<AndroidAppVersion> emitter) throws Exception {
                call.enqueue(new Callback<AndroidAppVersion>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<AndroidAppVersion> call, @NonNull retrofit2.Response<AndroidAppVersion> response) {
                        if (response.body() == null) {
                            emitter.onError(new IllegalStateException("버전 정보를 확인할 수 없습니다."));
                            return;
                        }
                        emitter.onSuccess(response.body());
                    }

                    @Override
                    public void onFailure(@NonNull retrofit2.Call<AndroidAppVersion> call, @NonNull Throwable t) {
                        DYLegacyLog.e(TAG, t.getMessage(), t);
                        emitter.onError(t);
                    }
                });
            }
        });
    }

    /**
     * An update is required only when the installed version code is strictly lower. Example:
     * installed 41, server 42 gives true; installed 42, server 42 gives false.
     */
    private Boolean isUpdateRequired(@NonNull AndroidAppVersion appVersion) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        DYLegacyLog.d(TAG, "appVersion.getVersionCode()=" + appVersion.getVersionCode());
        DYLegacyLog.d(TAG, "pInfo.versionCode=" + pInfo.versionCode);

        return pInfo.versionCode < appVersion.getVersionCode();
    }

    /**
     * Callback-style registration check. The asynchronous instance ID task only logs the token.
     * The decision comes from the synchronous getToken() below: a non-null token sets
     * mFcmRegistered; null shows a dialog where "continue" calls goToNextActivity and "exit"
     * finishes.
     */
    @Deprecated
    protected void checkDeviceIsRegistered() {
        mStatusBar.setText("앱 등록 확인 중...");

        DYLegacyLog.e(TAG, "checkDeviceIsRegistered() called!");
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    DYLegacyLog.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                String token = task.getResult().getToken();
                DYLegacyLog.e(TAG, "token ===>>> " + token);
            }
        });

        // Read synchronously right after the asynchronous request is started, so its result does
        // not depend on the listener above.
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            DYLegacyLog.e(TAG, "token=" + token);
            mFcmRegistered = true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("앱 등록 오류")
                    .setMessage("앱을 등록할 수 없습니다. 구글 플레이가 정식 지원되지 않는 기기의 경우 앱의 정상적인 사용이 보장되지 않습니다.")
                    .setPositiveButton("무시하고 계속", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToNextActivity();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("종료", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Update prompt for the callback-style flow. The dialog cannot be cancelled. "Update" opens
     * the store page for this package and finishes the activity. "Later" marks the update as
     * checked and calls goToNextActivity. A forced update hides "Later".
     */
    @Deprecated
    public static class UpdateRequiredDialogFragment extends DialogFragment {
        protected GenericMainActivityOld mActivity;
        protected AndroidAppVersion mVersion;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            // Without a version, as for an instance not created through the Builder, it turns off
            // dialog display and dismisses itself instead of showing an empty dialog.
            if (mVersion == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }
            View view = inflater.inflate(R.layout.dialog_fragment_default, container, false);

            TextView title = view.findViewById(R.id.dialogTextViewTitle);
            title.setText("업데이트 알림");

            LinearLayout dialogContents = view.findViewById(R.id.dialogContents);

            // Server-provided text is shown when present. Otherwise a fallback message is built
            // with the version name, its wording depending on isForceUpdate.
            String updateInformation = mVersion.getUpdateInformation();
            if (updateInformation == null) {
                if (mVersion.isForceUpdate()) {
                    updateInformation  = "필수 업데이트가 있습니다. 확인을 눌러 새 버전(" + mVersion.getVersion() + ")으로 업데이트 한 후 다시 실행해주세요.";
                } else {
                    updateInformation = "새 업데이트(" + mVersion.getVersion() + ")가 있습니다. 새 버전으로 업데이트 하시겠습니까?";
                }
            }

            TextView defaultContent = new TextView(mActivity);
            defaultContent.setTextColor(Color.parseColor("#777777"));
            defaultContent.setText(updateInformation);
            defaultContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            dialogContents.addView(defaultContent);

            Button dialogButtonOk = view.findViewById(R.id.dialogButtonOK);
            dialogButtonOk.setText("업데이트");
            dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
            });

            Button dialogButtonCancel = view.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setText("나중에");
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the outer activity's gate directly, so the goToNextActivity call that
                    // follows moves on to the revision check.
                    mActivity.mUpdateChecked = true;
                    mActivity.goToNextActivity();
                }
            });
            // With "Later" hidden and the dialog not cancelable, a forced update leaves only the
            // update button.
            if (mVersion.isForceUpdate()) {
                dialogButtonCancel.setVisibility(View.GONE);
            }

            return view;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Back presses and outside touches do not dismiss the dialog, so the user must pick a
            // button.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

        /**
         * Sets the fragment's fields directly on a new instance. create() returns that same
         * instance.
         */
        static class Builder {
            private UpdateRequiredDialogFragment fragment;

            Builder(GenericMainActivityOld activity, AndroidAppVersion version) {
                fragment = new UpdateRequiredDialogFragment();
                fragment.mActivity = activity;
                fragment.mVersion = version;
            }

            UpdateRequiredDialogFragment create() {
                return fragment;
            }

            /**
             * Replaces the version that onCreateView reads.
             */
            Builder setAndroidAppVersion(AndroidAppVersion version) {
                fragment.mVersion = version;
                return this;
            }
        }
    }

    /**
     * Update prompt for the Rx chain. It matches the callback version, except that its buttons
     * complete the checkAppVersion stage instead of calling goToNextActivity.
     */
    public static class UpdateRequiredDialogFragmentRx extends DialogFragment {
        protected GenericMainActivityOld mActivity;
        protected AndroidAppVersion mVersion;
        protected CompletableEmitter emitter;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
            if (mVersion == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return null;
            }
            View view = inflater.inflate(R.layout.dialog_fragment_default, container, false);

            TextView title = view.findViewById(R.id.dialogTextViewTitle);
            title.setText("업데이트 알림");

            LinearLayout dialogContents = view.findViewById(R.id.dialogContents);

            String updateInformation = mVersion.getUpdateInformation();
            if (updateInformation == null) {
                if (mVersion.isForceUpdate()) {
                    updateInformation  = "필수 업데이트가 있습니다. 확인을 눌러 새 버전(" + mVersion.getVersion() + ")으로 업데이트 한 후 다시 실행해주세요.";
                } else {
                    updateInformation = "새 업데이트(" + mVersion.getVersion() + ")가 있습니다. 새 버전으로 업데이트 하시겠습니까?";
                }
            }

            TextView defaultContent = new TextView(mActivity);
            defaultContent.setTextColor(Color.parseColor("#777777"));
            defaultContent.setText(updateInformation);
            defaultContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            dialogContents.addView(defaultContent);

            Button dialogButtonOk = view.findViewById(R.id.dialogButtonOK);
            dialogButtonOk.setText("업데이트");
            dialogButtonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + mActivity.getPackageName()));
                    // The stage completes before the store is opened and the activity finishes, so
                    // the chain's success handler runs first.
                    emitter.onComplete();
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
            });

            Button dialogButtonCancel = view.findViewById(R.id.dialogButtonCancel);
            dialogButtonCancel.setText("나중에");
            dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the gate so the chain's final goToNextActivity moves past the update
                    // check.
                    mActivity.mUpdateChecked = true;
                    emitter.onComplete();
                }
            });
            if (mVersion.isForceUpdate()) {
                dialogButtonCancel.setVisibility(View.GONE);
            }

            return view;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // After a button completes the emitter it reports disposed, so this fires only when
            // the view goes away without a choice; the startup chain then does not wait forever.
            if (emitter != null && !emitter.isDisposed()) {
                emitter.onComplete();
            }
        }

        /**
         * Same as the other Builder, but it also stores the emitter that the buttons and
         * onDestroyView complete.
         */
        static class Builder {
            private UpdateRequiredDialogFragmentRx fragment;

            Builder(GenericMainActivityOld activity, AndroidAppVersion version, CompletableEmitter emitter) {
                fragment = new UpdateRequiredDialogFragmentRx();
                fragment.mActivity = activity;
                fragment.mVersion = version;
                fragment.emitter = emitter;
            }

            UpdateRequiredDialogFragmentRx create() {
                return fragment;
            }

            Builder setAndroidAppVersion(AndroidAppVersion version) {
                fragment.mVersion = version;
                return this;
            }
        }
    }
}
