/*
 * Runs the app's startup sequence as one RxJava Completable chain, started from
 * onPermissionAllowed. The steps are: check the network, confirm messaging-token registration and
 * reachability, try auto login through a session, then check for a required update. Before each
 * step subscribes, a hook writes a status line into a text view. If the whole chain succeeds, the
 * subclass's next activity is started with any incoming link data. A failure either closes the
 * task, when the user refuses to continue without registration, or shows a snackbar that lets the
 * user continue anyway. The update step hands its emitter to UpdateRequiredDialogFragment, so the
 * chain waits for the user's answer, and onDestroy disposes the stored subscription.
 */
package com.dorlero.android.lib.template.activity

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.dorlero.android.lib.permissionrequester.RxPermissionRequiredActivity
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.android.lib.template.disposeBag
import com.dorlero.android.lib.template.domain.DatabaseManager
import com.dorlero.android.lib.template.domain.entity.AndroidAppVersion
import com.dorlero.android.lib.template.domain.entity.AndroidDbStructureRevision
import com.dorlero.android.lib.template.domain.service.AndroidAppVersionService
import com.dorlero.android.lib.template.domain.service.AndroidDbStructureRevisionService
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.dorlero.libdoyacutils.UtilityFunctions
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

import java.io.IOException
import java.net.SocketException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class GenericMainActivity : RxPermissionRequiredActivity() {
    companion object {
        const val TAG = "GenericMainActivity"
    }

    /**
     * Raised only when the user picks the exit button in the not-registered dialog. The chain's
     * error handler checks for this type and calls finishAndRemoveTask instead of offering to
     * continue.
     */
    class FcmTokenRegisterException(
        message: String?,
        cause: Throwable? = null
    ) : Throwable(message, cause)

    /**
     * Its message is the user-facing text that the error handler puts in front of the snackbar's
     * continue question.
     */
    class MainActivityException(
        message: String?,
        cause: Throwable? = null
    ) : Throwable(message, cause)

    /**
     * Every step calls isConnected again at the moment it runs, instead of reusing the result of
     * the first network check.
     */
    private val connectionChecker = ConnectionChecker(this)
    /**
     * The startup subscription is passed to disposeBag with this set. onDestroy disposes each
     * entry that is not yet disposed.
     */
    protected var disposables: MutableSet<Disposable> = mutableSetOf()

    protected open var databaseManager: DatabaseManager? = null
    /**
     * Stays null until onCreate looks it up after setContentView. The safe call in updateStatusBar
     * makes any earlier status update do nothing.
     */
    private var statusBar: TextView? = null

    protected abstract fun getNextActivity() : Class<*>
    protected abstract fun prepareDatabase()

    /**
     * Completes in every case. On a first run (isEverExecuted false) it first writes the
     * everExecuted and needRegisterInstallHistory flags to the "appSettings" preferences and
     * records revision 11. On later runs it completes without writing anything.
     */
    protected open fun getOnConnectionCheckSuccessTask() : Completable {
        return Completable.create {
            val appSettings = AppSettings.getSettings(this@GenericMainActivity)
            if (!appSettings.isEverExecuted) {
                val sharedPreferences = getSharedPreferences(
                    "appSettings",
                    MODE_PRIVATE
                )
                sharedPreferences.edit().let { editor ->
                    editor.putBoolean("everExecuted", true)
                    editor.putBoolean("needRegisterInstallHistory", true)
                    // apply writes to disk asynchronously, so the task completes without waiting
                    // for the write.
                    editor.apply()
                }
                // First run records revision 11 as already executed. The revision query in
                // getDbStructureRevisions then asks for the range 11 to 11.
                appSettings.setLastExecutedRevision(11)
            }

            it.onComplete()
        }
    }
    /**
     * Shows the connection error and then fails the chain. andThen skips every later step, and the
     * subscriber shows the message in the snackbar.
     */
    protected open fun getOnConnectionCheckFailTask() : Completable {
        return Completable.create {
            connectionChecker.showConnectionError(this@GenericMainActivity)
            it.onError(MainActivityException("네트워크에 연결되어 있지 않습니다."))
        }
    }

    /**
     * Written when the registration step emits and read by isAutoLoginPrepared. It is therefore
     * only meaningful once that step has run, which the andThen order in onPermissionAllowed
     * ensures.
     */
    private var isFcmRegistered = false
    /**
     * Non-cancelable dialog, so only its two buttons can resolve the Completable.
     * Ignore-and-continue completes it. Exit errors it with FcmTokenRegisterException, which makes
     * the subscriber close the task.
     */
    protected fun getOnFcmTokenIsNotRegisteredTask() : Completable {
        return Completable.create {
            val builder = AlertDialog.Builder(this)
                .setTitle("앱 등록 오류")
                .setMessage("앱을 등록할 수 없습니다. 구글 플레이가 정식 지원되지 않는 기기의 경우   앱의 정상적인 사용이 보장되지 않습니다.")
                .setCancelable(false)
                .setPositiveButton("무시하고 계속") { dialog, _ ->
                    dialog.dismiss()
                    it.onComplete()
                }.setNegativeButton("종료") { dialog, _ ->
                    dialog.dismiss()
                    it.onError(FcmTokenRegisterException("앱이 등록되지 않아 계속할 수 없습니다."))
                }

            // runOnUiThread runs the block immediately when called on the main thread and posts it
            // there otherwise, so the dialog can be shown whichever thread subscribes.
            runOnUiThread {
                builder.create().show()
            }
        }
    }

    // Handles errors that RxJava could not deliver to a subscriber
    private fun setRxJavaErrorHandler() {
        // RxJavaPlugins.setErrorHandler is process-wide. The last activity to call it owns the
        // handler, and the lambda keeps a reference to that activity. Errors are handled in this
        // order: IO and socket errors show a toast, interruptions are ignored, programming errors
        // are forwarded as crashes, and anything else is only logged.
        RxJavaPlugins.setErrorHandler { e: Throwable? ->
            var throwable = e
            if (throwable is UndeliverableException) {
                // The cause may be null. In that case none of the type checks match and the error
                // falls through to the log line.
                throwable = throwable.cause
            }

            if ((throwable is IOException) || (throwable is SocketException)) {
                UtilityFunctions.showToast(this, getString(R.string.network_error_message), Toast.LENGTH_LONG)
                return@setErrorHandler
            }
            if (throwable is InterruptedException) {
                return@setErrorHandler
            }
            if ((throwable is NullPointerException) || (throwable is IllegalArgumentException)) {
                // Hands the error to the current thread's uncaught-exception handler as if it had
                // been thrown there, instead of swallowing it.
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), throwable)
                return@setErrorHandler
            }
            if (throwable is IllegalStateException) {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), throwable)
                return@setErrorHandler
            }

            DYLog.e("Undeliverable exception received, not sure what to do", throwable)
        }
    }

    /**
     * Installs the Rx error handler first, so errors from everything after it are routed through
     * it. The startup chain is not started here; it starts in onPermissionAllowed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRxJavaErrorHandler()

        // INIT STEP #1
        val accountManager = AccountManager.getInstance(this)
        val userId = accountManager.userId()
        // Tags crash reports with the account id only when one is stored. Null and empty ids are
        // skipped.
        if (!userId.isNullOrEmpty()) {
            FirebaseCrashlytics.getInstance().setUserId(userId)
        }

        // The token may be null if it has not been generated yet. Here it is only logged.
        val fcmToken = FirebaseInstanceId.getInstance().token
        val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)

        DYLog.e(TAG, "GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ===>>> $playServicesStatus")
        DYLog.e(TAG, "token ==>> $fcmToken")

        setContentView(R.layout.activity_main)

        findViewById<LottieAnimationView>(R.id.intro).apply {
            this.setAnimation("launch_screen.json")
            this.loop(true)
            this.playAnimation()
        }

        // Must follow setContentView; before that, findViewById returns null.
        statusBar = findViewById(R.id.status_bar)

        prepareDatabase()

        // INIT STEP #2
        AppSettings.getSettings(this).syncTime()

        FirebaseApp.initializeApp(this)
    }

    /**
     * Each step runs only after the previous one completes, and any error skips the rest and goes
     * to the error callback. For example, if the network is up, the token is registered and
     * reachable, auto login completes and the installed version is current, goToNextActivity runs.
     * The registration, reachability, auto-login and version-fetch steps each have their own
     * 7-second timeout. No scheduler is applied, so blocking work in the first step runs on the
     * thread that calls this method.
     */
    override fun onPermissionAllowed() {
        isNetworkConnected()
            .doOnSubscribe { onSubscribe___isNetworkConnected() }
            .flatMapCompletable {
                // If the second network check in isNetworkConnected is still false, the fail task
                // errors out and no later step is subscribed.
                return@flatMapCompletable if (it) {
                    getOnConnectionCheckSuccessTask()
                } else {
                    getOnConnectionCheckFailTask()
                }
            }
            .andThen(
                isFcmTokenRegistered()
                .timeout(7, TimeUnit.SECONDS)
                .doOnSubscribe { onSubscribe___isFcmTokenRegistered() }
                .flatMapCompletable {
                    // Stored before branching so that processAutoLogin, which is deferred until
                    // later, sees the result.
                    isFcmRegistered = it
                    if (!it) {
                        getOnFcmTokenIsNotRegisteredTask()
                    } else {
                        // Registered but offline skips the reachability check and lets the chain
                        // go on. The later steps check connectivity themselves.
                        if (!connectionChecker.isConnected()) {
                            return@flatMapCompletable Completable.complete()
                        }

                        TemplateUtilityFunctions.isFcmReceivable(this)
                            .timeout(7, TimeUnit.SECONDS)
                            .flatMapCompletable {
                                if (it) {
                                    return@flatMapCompletable Completable.complete()
                                } else {
                                    return@flatMapCompletable getOnFcmTokenIsNotRegisteredTask()
                                }
                            }
                    }
                }
            )
            .andThen(Completable.defer { processAutoLogin() }.timeout(7, TimeUnit.SECONDS)
                .doOnSubscribe { onSubscribe___processAutoLogin() }
            )
            .andThen(checkAppVersion()
                .doOnSubscribe { onSubscribe___checkAppVersion() }
            )
            .subscribe(
                {
                    goToNextActivity()
                }, {
                    DYLog.e(TAG, it)
                    // Finishes the activity and removes the whole task, so no snackbar is offered.
                    if (it is FcmTokenRegisterException) {
                        finishAndRemoveTask()
                        return@subscribe
                    }

                    // TimeoutException can come from any of the chain's timeout operators and gets
                    // a fixed slow-server message. Every other error uses its own message.
                    val message = if (it is TimeoutException) {
                        "서버의 응답이 없거나 너무 느립니다. 네트워크 상태가 양호하지 않을 수 있습니다."
                    } else {
                        it.message
                    }

                    Snackbar.make(
                        findViewById(R.id.root),
                        "$message 무시하고 계속할까요?",
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction("계속") {
                        // Continuing records revision 11, the same value a first run records, and
                        // then leaves for the next activity.
                        AppSettings.getSettings(applicationContext).setLastExecutedRevision(11)
                        goToNextActivity()
                    }.show()
                }
            ).disposeBag(disposables)
    }

    /**
     * Disposing the chain also marks any pending step emitter as disposed.
     * UpdateRequiredDialogFragment.onDestroyView checks this before completing.
     */
    override fun onDestroy() {
        super.onDestroy()

        disposables.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * The status text is set before the base class starts its permission check.
     */
    override fun checkPermission() {
        updateStatusBar("앱 실행에 필요한 권한 체크 중...")
        super.checkPermission()
    }

    /**
     * Retries once: if the first check fails, it sleeps one second on the subscribing thread and
     * reports whatever the second check returns.
     */
    protected fun isNetworkConnected() : Single<Boolean> {
        return Single.create { it: SingleEmitter<Boolean> ->
            if (connectionChecker.isConnected()) {
                it.onSuccess(true)
            } else {
                Thread.sleep(1000)
                it.onSuccess(connectionChecker.isConnected())
            }
        }
    }

    /**
     * Emits true as soon as the instance-id task succeeds and logs the token it got. A failed task
     * errors with the task's exception as the cause.
     */
    protected fun isFcmTokenRegistered() : Single<Boolean> {
        return Single.create { it: SingleEmitter<Boolean> ->
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        it.onError(MainActivityException("FCM 토큰 등록 확인 오류", task.exception))
                        return@addOnCompleteListener
                    }

                    val token = task.result?.token

                    DYLog.e(TAG, "토큰 ==>> $token")
                    it.onSuccess(true)
                }
        }
    }

    /**
     * Both conditions are read at call time, so the connection must still be up when auto login
     * runs.
     */
    private fun isAutoLoginPrepared(): Boolean {
        return connectionChecker.isConnected() && isFcmRegistered
    }

    /**
     * Builds a new OkHttp client with body logging and a new Retrofit service on every call. The
     * base URL is the domain string followed by the REST path string.
     */
    protected fun getRecentAppVersion() : Single<AndroidAppVersion> {
        DYLog.e(TAG, "recentAppVersion called!")
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            this.level = HttpLoggingInterceptor.Level.BODY
        }
        val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()

        val baseUrl = getString(R.string.domain) + getString(R.string.url__android_rest_api_path)
        val retrofit = AndroidAppVersionService.Retrofit.builder
            .baseUrl(baseUrl)
            .client(client)
            .build().create(AndroidAppVersionService.Retrofit::class.java)

        // The Call is created outside Single.create, and a Retrofit Call can be enqueued only
        // once. Each returned Single should therefore be subscribed only once.
        val call = retrofit.recentVersion

        return Single.create {
            call.enqueue(object : Callback<AndroidAppVersion> {
                override fun onResponse(call: Call<AndroidAppVersion>, response: Response<AndroidAppVersion>) {
                    val body = response.body()

                    // Retrofit also gives a null body for non-2xx responses, so server errors end
                    // up here as well.
                    if (body == null) {
                        it.onError(MainActivityException("버전 정보를 확인할 수 없습니다."))
                    } else {
                        it.onSuccess(body)
                    }
                }

                override fun onFailure(call: Call<AndroidAppVersion>, t: Throwable) {
                    DYLog.e(TAG, t)
                    it.onError(MainActivityException("네트워크 장애로 인해 버전 정보를 확인할 수 없습니다.", t))
                }
            })
        }
    }

    /**
     * Follows the same pattern as getRecentAppVersion, including the one-time Call. The query
     * passes the stored last executed revision, the fixed 11 and the package name.
     */
    protected fun getDbStructureRevisions() : Single<Array<AndroidDbStructureRevision>> {
        val activity = this
        val client = OkHttpClient.Builder().apply {
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                this.level = HttpLoggingInterceptor.Level.BODY
            }
            addInterceptor(loggingInterceptor)
        }.build()
        val retrofit = AndroidDbStructureRevisionService.Retrofit.builder
            .baseUrl(activity.getString(R.string.domain) + activity.getString(R.string.url__android_rest_api_path))
            .client(client)
            .build()
            .create(AndroidDbStructureRevisionService.Retrofit::class.java)

        val call = retrofit.list(
            AppSettings.getSettings(this).getLastExecutedRevision(),
            11,
            packageName)
        return Single.create {
            call.enqueue(object : Callback<Array<AndroidDbStructureRevision>> {
                override fun onResponse(call: Call<Array<AndroidDbStructureRevision>>, response: Response<Array<AndroidDbStructureRevision>>) {
                    val body = response.body()

                    // A non-2xx response has a null body and errors with the structure-unavailable
                    // message.
                    if (body != null) {
                        it.onSuccess(body)
                    } else {
                        it.onError(MainActivityException("데이터베이스 구조를 확인할 수 없습니다."))
                    }
                }

                override fun onFailure(call: Call<Array<AndroidDbStructureRevision>>, t: Throwable) {
                    it.onError(MainActivityException("네트워크 장애로 인해 데이터베이스 정보를 조회할 수 없습니다.", t))
                }
            })
        }
    }

    /**
     * Fails only when the network or registration precondition is missing. Once a session attempt
     * starts, every outcome completes: already logged in, login success, login failure or session
     * failure. A failed login therefore does not stop startup. If auto login is not possible, it
     * completes immediately.
     */
    protected fun processAutoLogin() : Completable {
        DYLog.e(TAG, "processAutoLogin")
        if (!isAutoLoginPrepared()) {
            return Completable.error(MainActivityException("로그인 가능한 상태가 아닙니다."))
        }

        val accountManager = AccountManager.getInstance(this)
        // Checks connectivity again, alongside isAutoLoginPrepared, just before starting the
        // session.
        return if (accountManager.canAutoLogin() && connectionChecker.isConnected()) {
            Completable.create {
                val networker = SessionNetworker(this)
                val checkStatusCallback = object : AccountManager.CheckLoginStatusCallback {
                    override fun onSuccess(loginResult: AccountManager.LoginResult) {
                        DYLog.i(TAG, "이미 로그인 되어 있음")
                        it.onComplete()
                    }

                    override fun onFail(loginResult: AccountManager.LoginResult) {
                        accountManager.login(object : AccountManager.LoginCallback {
                            override fun onSuccess() {
                                updateStatusBar("자동 로그인 성공")
                                it.onComplete()
                            }

                            override fun onFail(t: Throwable) {
                                DYLog.e(TAG, t)
                                // Logged only. Completing lets the chain go on to the version
                                // check.
                                it.onComplete()
                            }
                        })
                    }
                }
                // The login status is checked only after the session request has responded, so
                // that check runs inside the new session.
                networker.runAfterSession(
                    object : SessionNetworker.OnResponseListener {
                        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                            DYLog.e(TAG, "세션 생성 완료!!!")
                            accountManager.checkLoginStatusAsync(checkStatusCallback)
                        }
                    },
                    object : SessionNetworker.OnFailureListener {
                        override fun onFailure(call: okhttp3.Call, e: IOException) {
                            DYLog.e(TAG, e)
                            // A session failure also completes, so startup continues without
                            // login.
                            it.onComplete()
                        }
                    }
                )
            }
        } else {
            Completable.complete()
        }
    }

    /**
     * When offline, the update check is skipped. Otherwise the version fetch has 7 seconds. A
     * current version completes at once, and a newer one shows UpdateRequiredDialogFragment, whose
     * wait for the user has no timeout.
     */
    protected fun checkAppVersion() : Completable {
        DYLog.e(TAG, "checkAppVersion() called!")
        return if (!connectionChecker.isConnected()) {
            Completable.complete()
        } else {
            getRecentAppVersion().timeout(7, TimeUnit.SECONDS).flatMapCompletable {
                if (!it.isUpdateRequired()) {
                    return@flatMapCompletable Completable.complete()
                }

                // Completes only through the dialog. The update step waits until the user answers
                // or the dialog view is destroyed. A forced update never completes it.
                Completable.create { emitter ->
                    if (!UtilityFunctions.isActivityAvailable(this)) {
                        emitter.onError(MainActivityException("이미 종료된 액티비티입니다."))
                        return@create
                    }

                    // Uses the framework fragment manager, which matches the android.app
                    // DialogFragment. Removing a previous dialog with the same tag keeps only one
                    // on screen.
                    val fragmentManager = fragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val prevDialog = fragmentManager.findFragmentByTag("updateRequiredDialog")
                    if (prevDialog != null) {
                        fragmentTransaction.remove(prevDialog)
                    }

                    val builder = UpdateRequiredDialogFragment.Builder()

                    // commitAllowingStateLoss does not throw if the activity state was already
                    // saved. The added dialog may then be lost on restore.
                    fragmentTransaction.add(builder.create(this, it, emitter), "updateRequiredDialog")
                        .commitAllowingStateLoss()
                }
            }
        }
    }

    // True when the installed version code is lower than the given one
    internal fun AndroidAppVersion.isUpdateRequired() : Boolean {
        // Flags 0 ask for the basic package info, which is enough to read versionCode.
        val currentAppVersionCode = packageManager.getPackageInfo(packageName, 0)
            .versionCode

        return currentAppVersionCode < versionCode
    }

    /**
     * These hooks run from doOnSubscribe, at the moment each step starts. Subclasses can override
     * them to change the text or do extra work.
     */
    protected open fun onSubscribe___isNetworkConnected() {
        updateStatusBar("네트워크 연결 상태 확인 중...")
    }
    protected open fun onSubscribe___isFcmTokenRegistered() {
        updateStatusBar("앱 등록 확인 중...")
    }
    protected open fun onSubscribe___processAutoLogin() {
        updateStatusBar("로그인 상태 확인 중...")
    }
    protected open fun onSubscribe___checkAppVersion() {
        updateStatusBar("업데이트 확인 중...")
    }

    /**
     * Hooks and callbacks can run off the main thread, so the text change is posted to the UI
     * thread.
     */
    protected open fun updateStatusBar(message: String) {
        runOnUiThread {
            statusBar?.text = message
        }
    }

    /**
     * Passes this activity's intent data, such as an opened link, to the next activity. The flags
     * clear the task so the next activity becomes its root, and finish removes this screen.
     */
    protected fun goToNextActivity() {
        DYLog.e(TAG, "goToNextActivity() called!!!!")
        val appLinkData: Uri? = this.intent.data

        val intent = Intent(this, getNextActivity()).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            DYLog.e(TAG, "appLinkData ==>> ${appLinkData?.toString()}")
            this.data = appLinkData
        }

        startActivity(intent)
        finish()
    }

    /**
     * Shows update information and completes the update step's emitter. mainActivity, version and
     * emitter must be set by Builder.create before the view is created; one the system recreates
     * without them dismisses itself.
     */
    class UpdateRequiredDialogFragment : DialogFragment() {
        /**
         * The fields are set on the new instance instead of through arguments, so they are not
         * restored when the system recreates the fragment.
         */
        class Builder {
            fun create(
                activity: GenericMainActivity,
                appVersion: AndroidAppVersion,
                emitter: CompletableEmitter
            ) : UpdateRequiredDialogFragment {
                return UpdateRequiredDialogFragment().apply {
                    this.mainActivity = activity
                    this.version = appVersion
                    this.emitter = emitter
                }
            }
        }
        lateinit var mainActivity: GenericMainActivity
        lateinit var version: AndroidAppVersion
        /**
         * isDisposed becomes true once the emitter has completed or the chain has been disposed in
         * onDestroy.
         */
        lateinit var emitter: CompletableEmitter

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Recreated by the system without the Builder's fields: the recreated activity's
            // startup shows its own dialog.
            if (!::emitter.isInitialized) {
                showsDialog = false
                dismissAllowingStateLoss()
                return null
            }
            val view = inflater.inflate(R.layout.dialog_fragment_default, container, false)

            val dialogTextViewTitle = view.findViewById<TextView>(R.id.dialogTextViewTitle)
            dialogTextViewTitle.text = "업데이트 알림"

            val dialogContents = view.findViewById<LinearLayout>(R.id.dialogContents)

            // Server-supplied text takes priority. Only when it is null is a message built from
            // the version name and the force flag.
            val updateInformation = version.updateInformation ?: if (version.isForceUpdate) {
                "필수 업데이트가 있습니다. 확인을 눌러 새 버전(${version.version})으로 업데이트 한 후 다시 실행해주세요."
            } else {
                "새 업데이트(${version.version})가 있습니다. 새 버전으로 업데이트 하시겠습니까?"
            }

            // The message view is added to the layout's content container, using the activity as
            // its context.
            TextView(mainActivity).apply {
                setTextColor(Color.parseColor("#777777"))
                text = updateInformation
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }.run {
                dialogContents.addView(this)
            }

            val dialogButtonOk = view.findViewById<Button>(R.id.dialogButtonOK)
            dialogButtonOk.text = "업데이트"
            // Opens the store page through a market URI built from the package name and then
            // finishes the activity, whether or not the update is forced.
            dialogButtonOk.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=${mainActivity.packageName}")
                // Completing lets the startup chain finish before the store page is opened and
                // this activity finishes. A forced update leaves the chain waiting, so the app does
                // not go on.
                if (!version.isForceUpdate) {
                    emitter.onComplete()
                }

                mainActivity.startActivity(intent)
                mainActivity.finish()
            }
            val dialogButtonCancel = view.findViewById<Button>(R.id.dialogButtonCancel)
            dialogButtonCancel.text = "나중에"
            dialogButtonCancel.setOnClickListener {
                emitter.onComplete()
            }

            // A forced update leaves only the update button. Together with the non-cancelable
            // dialog, that button is the only way out.
            if (version.isForceUpdate) {
                dialogButtonCancel.visibility = View.GONE
            }

            return view
        }

        /**
         * Blocks back-button and outside-touch dismissal, so the emitter is resolved only by a
         * button or by teardown.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog =  super.onCreateDialog(savedInstanceState)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            return dialog
        }

        override fun onDestroyView() {
            super.onDestroyView()

            // Ensures any teardown of the view completes the emitter, so the chain is never left
            // waiting, except for a forced update, which must not let the app go on. The isDisposed
            // check avoids a second completion after a button already completed it.
            if (::emitter.isInitialized && !emitter.isDisposed && !version.isForceUpdate) {
                emitter.onComplete()
            }
        }
    }
}
