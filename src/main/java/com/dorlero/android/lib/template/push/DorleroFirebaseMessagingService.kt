/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved and registered with the server.
 * Each incoming data message is filtered, used to update stored account and streaming preferences,
 * and may be shown as a system notification. onMessageReceived drives the flow: it drops repeats
 * and week-old messages, writes the preferences, decides whether this device should be notified,
 * builds a data map with makeData, and passes it to generateNotification or
 * generateCustomIconNotification, both of which end in notify(). notify() posts the notification,
 * sets the notified flag and may start a wake-up activity, and responseToServer later reports that
 * flag when the message asks for a reply. Subclasses supply the three activity classes and can
 * override the data map, intents and channel names.
 */
package com.dorlero.android.lib.template.push

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.text.Html
import android.text.format.DateUtils
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.android.lib.template.TemplateUtilityFunctions
import com.dorlero.android.lib.template.settings.AppSettings
import com.dorlero.android.lib.template.utils.AccountManager
import com.dorlero.libdoyacutils.DYLog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Date

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/* FCM 푸시 메시지를 받아 회원 정보/스트리밍 설정을 저장하고 알림을 표시하는 공통 서비스.
 * 푸시 메시지 종류에 따라 다른 필드로 데이터가 전송되므로 하나의 메소드에서 모두 공통으로 처리한다.
 * 7일이 지난 메시지와 직전에 받은 것과 같은 아이디의 메시지는 무시한다. */
abstract class DorleroFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Companion values live for the whole process. The duplicate check, the request code counter
     * and the sound pool are therefore shared by all service instances and across messages, and
     * they start from their initial values again after the process is recreated.
     */
    companion object {
        protected const val TAG = "DFMessagingService"

        const val ACTION_LOGIN  = "com.dorlero.android.push.ACTION_LOGIN"
        const val ACTION_LOGOUT = "com.dorlero.android.push.ACTION_LOGOUT"
        const val ACTION_RESPOND = "com.dorlero.android.push.ACTION_RESPOND"

        /**
         * Written by soundDevice() and its SoundDevice runnable; the pool is released and replaced
         * on every sound.
         */
        protected var soundId: Int = 0
        protected var pool: SoundPool? = null

        /**
         * Id of the last message that passed the duplicate check. It starts as an empty string, so
         * a first message whose msgId is also empty is dropped as a duplicate. After a message
         * without msgId it is null, and the check is skipped for the next message.
         */
        protected var msgId: String? = ""
        /**
         * Counter behind both the PendingIntent request code and the notification id for messages
         * that allow several notifications; only getNotificationPendingIntent increments it.
         */
        protected var pendingIntentRequestCode = 0
    }

    /**
     * Subclasses return the activity restarted on logout, the activity opened by tapping a
     * notification, and the wake-up popup shown when the screen is off.
     */
    protected abstract fun _mainActivityClass(): Class<*>?
    protected abstract fun _notificationIntentActivityClass(): Class<*>?
    protected abstract fun _wakeUpActivityClass(): Class<*>?


    protected var mNotificationManager: NotificationManager? = null
    protected var notified: Boolean = false // notify() 함수를 통해 실제로 알림이 제대로 발생했는지 알려주는 플래그
    /**
     * Set only for a message that arrives in the disallowed period; isPopUpOpenable() then refuses
     * the wake-up activity.
     */
    protected var ignoreWakeUp: Boolean = false

    /**
     * Base channel id for notification builders and prefix of both channel ids. For a package
     * com.example.app, these are com.example.app::NORMAL and com.example.app::AD.
     */
    protected fun getChannelId(): String {
        return packageName
    }

    /**
     * Stores the token under gcmId in the appSettings preferences, then posts it to the domain
     * plus the device registration path, together with the version string and device UUID. The
     * response listener ignores the result, so nothing here reacts to a failed registration.
     */
    override fun onNewToken(regId: String) {
        super.onNewToken(regId)
        DYLog.e(TAG, "onNewToken ===>>> $regId")

        // 발급된 regId(토큰)을 preference에 저장한다.
        val editor = getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit()
        editor.putString("gcmId", regId)
        editor.apply()

        val requestUrl = resources.getString(R.string.domain) + resources.getString(R.string.url__register_device)
        val formBuilder = FormBody.Builder()
                .add("regId", regId)
                .add("version", getString(R.string.version))
                .add("uuid", TemplateUtilityFunctions.getDeviceUUID(this))

        val sessionNetworker = SessionNetworker(this)
        sessionNetworker.call(requestUrl, formBuilder.build(), SessionNetworker.OnResponseListener { _, _ -> })
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        DYLog.d(TAG, "onMessageReceived called")

        // May be null when the payload has no msgId. It is compared with the id kept in the
        // companion object, which only catches an immediate repeat of the previous accepted
        // message.
        val messageId = remoteMessage?.data?.get("msgId")

        // 중복 메시지 무시
        if (msgId != null && msgId == messageId) {
            DYLog.e(TAG, "중복 메시지 수신! 기존 아이디: $msgId / 새로운 아이디: $messageId")
            return
        }

        // A payment-refresh command only sets a flag and returns before msgId is recorded. It
        // neither counts for duplicate detection nor reaches any of the processing below,
        // including the server response.
        val command = "REQ::REFRESH_DOWNLOADED_PRODUCT"

        if (remoteMessage?.data?.containsKey(command) == true) {
            DYLog.e(TAG, "결제 완료 이벤트 감지!!!")
            AppSettings.getSettings(this).set("REFRESH_DOWNLOADED_PRODUCT", true)

            return
        }

        // Recorded before the age check, so even a message dropped as older than a week becomes
        // the id that the following message is compared with.
        msgId = messageId
        // Both flags describe the message now being handled, so each message starts with them clear.
        notified = false
        ignoreWakeUp = false

        val timestamp = remoteMessage?.data?.get("timestamp")

        if (timestamp != null) {
            // The timestamp is in seconds and must parse as an Int; "1000" becomes 1,000,000 ms. A
            // message is dropped once the device clock is more than DateUtils.WEEK_IN_MILLIS
            // (604,800,000 ms) past it, and a message without timestamp is never dropped for age.
            val time = 1000L * timestamp.toInt()
            val date = Date(time)
            val now = Date()

            // 1주일이 지난 메시지는 무시
            if (now.time - date.time > DateUtils.WEEK_IN_MILLIS) {
                DYLog.e(TAG, "7일이 지난 메시지이므로 무시됩니다.")
                return
            }
        }

        // This instance serves both the notification permissions below and the persisted message
        // id, which survives process restarts unlike the companion msgId.
        val pushSettings = PushSettings.getSettings(this)
        pushSettings.saveSettings(this, pushSettings)

        // 푸시 알림을 위한 데이터 가져오기.

        val msg = remoteMessage?.data?.get("msg")

        // 아이디 설정/로그아웃
        val sUserId = remoteMessage?.data?.get("userId")
        val userName = remoteMessage?.data?.get("userName")
        val sUserFlag = remoteMessage?.data?.get("userFlag")
        DYLog.e(TAG, "userFlag======" + (sUserFlag ?: "NULL"))

        val streamingQuality = remoteMessage?.data?.get("streaming_quality")
        val streamingProtocol = remoteMessage?.data?.get("streaming_protocol")

        val sRespondRequired = remoteMessage?.data?.get("response_required")
        // These flags are true only for the exact lowercase string "true"; an absent field or any
        // other value means false.
        val respondRequired = sRespondRequired == "true"

        val sIgnoreIdCheck = remoteMessage?.data?.get("ignoreIdCheck")
        val ignoreIdCheck = sIgnoreIdCheck == "true"

        val url = remoteMessage?.data?.get("url")

        val imageUrl = remoteMessage?.data?.get("image_url")

        val sAllowOfflinePlay = remoteMessage?.data?.get("allowOfflinePlay")
        DYLog.e(TAG, "sAllowOfflinePlay=" + (sAllowOfflinePlay ?: "NULL"))
        val allowOfflinePlay = sAllowOfflinePlay == "true"

        DYLog.d(TAG, "msg : $msg")
        DYLog.d(TAG, "url : $url")
        DYLog.d(TAG, "dialogTheme : " + remoteMessage?.data?.get("dialogTheme"))
        DYLog.d(TAG, "imageUrl : $imageUrl")

        DYLog.e(TAG, "adFlag ==>> " + remoteMessage?.data?.get("adFlag"))

        // One editor collects every write in this method. Each apply() or commit() below persists
        // everything put so far, so a later commit also saves entries added before it.
        val editor = getSharedPreferences("appSettings", Context.MODE_PRIVATE).edit()

        // 서버가 보내준 아이디가 있으면 저장
        if (sUserId != null) {
            DYLog.d(TAG, "서버가 회원 ID를 보내옴: $sUserId")

            editor.putString("userId", sUserId)

            // 회원 이름도 전달된 경우에 저장.
            if (userName != null) {
                editor.putString("userName", userName)
            }

            // 회원 등급(?)도 전달된 경우에 저장
            if (sUserFlag != null) {
                // userFlag must be a decimal integer string, since Integer.parseInt throws
                // NumberFormatException otherwise and handling of the message stops there.
                val iUserFlag = Integer.parseInt(sUserFlag)

                editor.putInt("userFlag", iUserFlag)
            }

            // 최초 설치 이력 등록이 완료된 것으로 처리
            editor.putBoolean("needRegisterInstallHistory", false)

            // 저장.
            editor.apply()

            // 프로필 이미지. (있으면 저장)
            val userProfileImageUrl = remoteMessage?.data?.get("userProfileImageUrl")
            if (userProfileImageUrl != null) {
                DYLog.e(TAG, "userProfileImageUrl=$userProfileImageUrl")
                editor.putString("userProfileImageUrl", userProfileImageUrl)
                editor.apply()
            }

            // The broadcast carries only an action, so receivers tell login from logout by
            // ACTION_LOGIN or ACTION_LOGOUT alone.
            val broadcastAction: Intent = Intent()

            // For logout, the Google sign-in and the account are cleared. The toast is posted to
            // the main looper because this callback does not run on the main thread, and the main
            // activity is restarted as a new task that clears the old one. A non-empty id only
            // broadcasts ACTION_LOGIN, since its preferences are already written.
            if (sUserId.isEmpty()) { // 아이디가 넘어왔으나 빈 값이면 로그아웃
                googleSignOut()

                AccountManager.getInstance(this).logout()

                broadcastAction.action = ACTION_LOGOUT

                Handler(mainLooper).post {
                    Toast.makeText(this@DorleroFirebaseMessagingService, "정상적으로 로그아웃되었습니다.", Toast.LENGTH_LONG).show()
                }

                // 메인 화면을 새 태스크로 연다.
                val intent = Intent(this, _mainActivityClass())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } else {
                broadcastAction.action = ACTION_LOGIN
            }

            // 글로벌 이벤트 수신대기 리스너에게 보낸다.
            this.sendBroadcast(broadcastAction)
        }

        // 서버가 보낸 스트리밍 퀄리티/프로토콜 설정 저장
        if (streamingQuality != null && streamingProtocol != null) {
            DYLog.d(TAG, "서버가 스트리밍 셋팅을 보내옴: 화질=$streamingQuality, 프로토콜=$streamingProtocol")

            editor.putString("streaming:quality", streamingQuality)
            editor.putString("streaming:protocol", streamingProtocol)

            editor.commit()
        }

        // 오프라인 재생 허용 여부는 서버가 판단하고, 클라이언트는 그 판단을 따른다.
        DYLog.e(TAG, "sAllowOfflinePlay=" + (sAllowOfflinePlay ?: "NULL"))
        // Written for every message that reaches this point, so a message without allowOfflinePlay
        // stores false and withdraws an earlier permission.
        editor.putBoolean("allowOfflinePlay", allowOfflinePlay)

        editor.commit()

        // 이하, 알림 메시지에 대한 처리.
        if (msg != null || url != null) {

            // msgId now holds the current message's id. Comparing it with the id persisted in
            // PushSettings suppresses a repeat of the last notified message even after a process
            // restart, when the companion value is gone. A message without an id always qualifies.
            val msgIdObserved = msgId != null

            var needToToastNotification = false

            if (msgIdObserved) {
                DYLog.d(TAG, "msgId: $msgId")

                // 전에 받은 메시지와 메시지 아이디가 동일하면 알림은 표시할 필요가 없다
                if (msgId == pushSettings.msgId) {
                    needToToastNotification = false
                } else {
                    // 새로운 메시지 아이디를 저장해 둔다.
                    pushSettings.msgId = msgId
                    pushSettings.saveSettings(this, pushSettings)
                    needToToastNotification = true
                }
            } else {
                needToToastNotification = true
            }

            // 아이디 확인을 무시하도록 설정된 경우에는 수신자 명단을 확인하지 않는다.
            if (!ignoreIdCheck && needToToastNotification) {
                // 수신자 명단이 따로 있으면 그걸 체크해서 자기가 수신자에 들어가는지 확인한다.
                val receiverIds = remoteMessage?.data?.get("receiver_ids")

                // 만약 지정된 수신자가 있다면 그걸 확인한다.
                if (receiverIds != null) {
                    // 참고: "|"는 정규식에서 특수문자여서 그냥은 split() 명령이 되지 않음.
                    val regex = "\\|".toRegex()
                    // For example, "a|b|c" becomes ["a", "b", "c"]. Entries are compared with the
                    // device's stored userId (which a userId in this message has already replaced).
                    val receiverIdSplitted = receiverIds.split(regex)

                    // Once a list is present, the device qualifies only on an exact match. An
                    // empty receiver_ids splits into one empty entry that matches only an empty
                    // stored userId, and a null userId matches no entry.
                    needToToastNotification = false

                    for (receiverId in receiverIdSplitted) {
                        DYLog.d(TAG, "getUserId(): " + userId)

                        if (receiverId == userId) {
                            needToToastNotification = true
                            break
                        }
                    }
                }
            }

            if (needToToastNotification) {
                // With notifications disallowed in PushSettings nothing is shown and notified
                // stays false, so a required response reports the message as rejected.
                if (pushSettings.isAllowNotification) {
                    DYLog.d(TAG, "notificatable!!!")

                    DYLog.d(TAG, "settings.isUseDisallowedTerm(): " + pushSettings.isUseDisallowedTerm)
                    DYLog.d(TAG, "settings.isDisallowedTime(): " + pushSettings.isDisallowedTime())

                    // In the disallowed period no notification is built and notified stays false,
                    // so the server response reports it as rejected. ignoreWakeUp also blocks the
                    // wake-up popup for this message.
                    if (pushSettings.isUseDisallowedTerm && pushSettings.isDisallowedTime()) {
                        ignoreWakeUp = true // 이 경우에는 화면 켜지는 것도 하지 않는다.

                        responseToServer(respondRequired)

                        return
                    }

                    // makeData runs only after every filter has passed; an override decides what
                    // reaches the notification builders and the activity intents.
                    val data = makeData(remoteMessage)

                    // 이미지 URL이 있으면 큰 그림 스타일의 알림을 만든다.
                    if (imageUrl != null && imageUrl != "") {
                        generateCustomIconNotification(data)
                    } else {
                        generateNotification(data)
                    }

                    // The disallowed period is checked again after notify(). If the period begins
                    // between the two checks, the method returns here without the pre-O sound, and
                    // the response reports the message as notified, since notify() already set the
                    // flag.
                    if (pushSettings.isUseDisallowedTerm && pushSettings.isDisallowedTime()) {
                        DYLog.d(TAG, "알림 허용 시간이 아님!!!")

                        responseToServer(respondRequired)

                        return
                    }

                    this.notified = true

                    // O 미만에서는 알림 채널 대신 직접 소리/진동을 낸다.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        alarmDevice() //소리 울리기
                    }
                }
            }
        }
        // 응답이 필요한 경우, 알림 표시 여부와 상관없이 서버에 응답한다.
        responseToServer(respondRequired)
    }

    /**
     * Maps the NORMAL and AD channel ids to their user-visible names and any other id to a generic
     * label; used as the channel name when a channel is created.
     */
    protected open fun getChannelName(channelId: String): String {
        if (channelId == getChannelId() + "::NORMAL") {
            return "일반"
        } else if (channelId == getChannelId() + "::AD") {
            return "광고"
        } else {
            return "기타"
        }
    }

    /**
     * Signs out the Google client built with the app's OAuth client id. The returned task is not
     * awaited, so logout continues before sign-out completes.
     */
    private fun googleSignOut() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_oauth_client_id))
                .requestIdToken(getString(R.string.google_oauth_client_id))
                .requestEmail()
                .build()
        GoogleSignIn.getClient(this, gso).signOut()
    }

    /**
     * Posts the reply asynchronously with a new OkHttpClient. It sends the current message id
     * (empty when null), the rejected flag, responseRequired (always "true", since nothing is sent
     * otherwise) and the stored gcmId. It must run after notify() so that notified is final for
     * this message.
     */
    private fun responseToServer(respondRequired: Boolean) {
        if (respondRequired) {
            // "rejected" is "true" whenever notify() did not run for this message.
            var rejected = if (!notified) "true" else "false"

            var requestUrl = getString(R.string.domain) + getString(R.string.url__fcm_respond)

            val client: OkHttpClient = OkHttpClient()
            val requestBuilder = Request.Builder().url(requestUrl)
            val requestBody = FormBody.Builder()
                    .add("msgId", msgId ?: "")
                    .add("rejected", rejected)
                    .add("responseRequired", if (respondRequired == true) "true" else "false")
                    .add("gcmId", AppSettings.getSettings(this).gcmId)
                    .build()

            val request = requestBuilder.post(requestBody).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing the response releases its connection; the body is never read, and
                    // the failure callback ignores errors.
                    response.close()
                }
            })
        }
    }

    // 푸시 데이터로부터 알림 표시에 필요한 데이터를 만든다.
    protected open fun makeData(remoteMessage: RemoteMessage): MutableMap<String, String?> {
        // The title loses its backslashes like the message but keeps its markup and may stay null;
        // getNotificationBuilder then falls back to the app name.
        val title = remoteMessage?.data?.get("title")?.replace(("\\\\").toRegex(), "")
        // A message without "msg" (a link alone) gets an empty text. Every backslash is removed
        // before Html.fromHtml() strips the markup to plain text.
        val msg = remoteMessage?.data?.get("msg")?.replace(("\\\\").toRegex(), "") ?: ""
        // Markup becomes plain text, e.g. "<b>Sale</b> &amp; more" turns into "Sale & more".
        val strMsg = Html.fromHtml(msg).toString()
        val sAllowMultipleNotification =
                remoteMessage.data["allowMultipleNotification"]

        // Normalized to the strings "true" or "false" so later readers compare strings; any other
        // payload value becomes "false".
        val allowMultipleNotification = sAllowMultipleNotification == "true"

        val data = HashMap<String, String?>()
        data.put("title", title)
        data.put("message", strMsg)
        data.put("buttonName", remoteMessage.data["buttonName"])
        data.put("url", remoteMessage.data["url"]) // 표시할 콘텐츠 URL
        data.put("imageUrl", remoteMessage.data["image_url"])
        data.put("dialogTheme", remoteMessage.data["dialogTheme"])
        data.put("allowMultipleNotification", if (allowMultipleNotification) "true" else "false")

        // Every message goes to the NORMAL channel unless adFlag is exactly "true", which replaces
        // it with the AD channel.
        data.put("channelId", getChannelId()+ "::NORMAL")

        if (remoteMessage.data.containsKey("adFlag") && remoteMessage.data["adFlag"] == "true") {
            data.put("channelId", getChannelId() + "::AD")
        }


        return data
    }

    // 알림을 눌렀을 때 열릴 액티비티의 인텐트.
    // 서비스 특화 처리를 위해 하위 클래스에서 오버라이드 가능
    protected open fun createNotificationIntent(data: Map<String, String?>): Intent {
        DYLog.d(TAG, "createNotificationIntent() called!")

        // Every data entry becomes a String extra. hideOkButton and url are set afterwards, so
        // data keys with those names are overwritten.
        val intent = Intent(this, _notificationIntentActivityClass())

        for (entry in data.entries) {
            intent.putExtra(entry.key, entry.value)
        }

        intent.putExtra("hideOkButton", true)

        // 만약 URL이 없는 경우에는 앱의 기본 URL을 추가할 수 있도록 한다.
        val url = data.get("url")
        // A missing or empty url is replaced by the domain plus the default notification path.
        intent.putExtra("url", if (url == null || url == "") (resources.getString(R.string.domain) + resources.getString(R.string.url__default_notification)) else url)

        // setFlags replaces any earlier flags. With SINGLE_TOP and CLEAR_TOP, an existing instance
        // of the activity is brought to the top and receives the intent instead of a new instance
        // being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_NEW_TASK)

        return intent
    }

    /**
     * Builds the common part of every notification on the packageName channel. The generate
     * methods then switch to the channel from the data map when it has one, and a null or empty
     * title becomes the app name.
     */
    protected fun getNotificationBuilder(title: String?, pendingIntent: PendingIntent?): NotificationCompat.Builder {
        val postTime = System.currentTimeMillis()
        var cTitle = title

        if (cTitle == null || cTitle == "") {
            cTitle = getString(R.string.app_name)
        }

        return NotificationCompat.Builder(applicationContext, getChannelId())
                .setContentTitle(cTitle)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(postTime) // 현재 시스템 시간을 알림 시각으로 정한다.
    }

    // 여러 메소드에서 동일한 PendingIntent 작업을 해야 할 수도 있기 때문에, 별도의 메소드로 처리
    // 중복 알림이 허용되면 증가시킨 requestCode를 사용해서 각각 따로 알림이 발생할 수 있도록 한다.
    protected fun getNotificationPendingIntent(data: Map<String, String?>): PendingIntent {
        val pushIntent = createNotificationIntent(data)

        val sAllowMultipleNotification = data.get("allowMultipleNotification")

        var notificationId = 0

        // Without multiple notifications the request code is always 0, so FLAG_UPDATE_CURRENT
        // refreshes one shared PendingIntent with the latest extras. With them, each call takes
        // the next code: the first such message uses 1, the next 2. notify() reads the same
        // counter as the notification id, so this must run first for each message, and
        // FLAG_ONE_SHOT lets each PendingIntent fire only once.
        if ("true" == sAllowMultipleNotification) {
            pendingIntentRequestCode += 1
            notificationId = pendingIntentRequestCode
        }

        DYLog.d(TAG, "requestCode in getNotificationPendingIntent: $notificationId")

        return PendingIntent.getActivity(this, notificationId, pushIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Downloads the image synchronously with Picasso on the calling thread. On an IOException the
     * notification still gets the big picture style, only without a bitmap.
     */
    protected fun generateCustomIconNotification(data: Map<String, String?>) {
        val contentIntent = getNotificationPendingIntent(data)

        val notificationBuilder = getNotificationBuilder(data.get("title"), contentIntent)
                .setContentText(data.get("message"))

        // Data without channelId keeps the packageName channel from getNotificationBuilder, and on
        // Android O and later notify() creates no channel for that id.
        val channelId = data.get("channelId")

        if (channelId != null) {
            notificationBuilder.setChannelId(channelId)
        }

        val imageUrl = data.get("imageUrl")

        if (imageUrl != null && imageUrl != "") {
            val style = NotificationCompat.BigPictureStyle()
            style.setBigContentTitle(data.get("title"))
            style.setSummaryText(data.get("message"))

            try {
                val bitmap = Picasso.with(this).load(imageUrl).get()
                style.bigPicture(bitmap)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            notificationBuilder.setStyle(style)
        }

        val notification = notificationBuilder.build()
        val allowMultipleNotification = ("true" == data["allowMultipleNotification"])

        // The wake-up intent is built for every notification, but notify() starts it only when
        // isPopUpOpenable() allows.
        notify(notification, createWakeUpActivityIntent(data), allowMultipleNotification)
    }

    /**
     * Carries the same data map as extras. The flags start the activity in a fresh task that
     * clears any existing one and keep it out of the history.
     */
    protected open fun createWakeUpActivityIntent(data: Map<String, String?>): Intent {
        val wakeUpActivityIntent = Intent(this, _wakeUpActivityClass())

        wakeUpActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                or Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // data 를 추가해서 전달될 수 있도록 한다.
        for (entry in data.entries) {
            wakeUpActivityIntent.putExtra(entry.key, entry.value)
        }

        return wakeUpActivityIntent
    }

    // 기본적인 텍스트 알림을 만든다.
    protected fun generateNotification(data: Map<String, String?>) {
        // Same flow as generateCustomIconNotification without any network access: BigTextStyle
        // carries the title, and the message as summary.
        val contentIntent = getNotificationPendingIntent(data)
        val notificationBuilder = getNotificationBuilder(data["title"], contentIntent).setContentText(data["message"])

        val channelId = data["channelId"]

        if (channelId != null) {
            notificationBuilder.setChannelId(channelId)
        }

        val notificationStyle = NotificationCompat.BigTextStyle()

        notificationStyle.setBigContentTitle(data["title"])
        notificationStyle.setSummaryText(data["message"])

        notificationBuilder.setStyle(notificationStyle)

        val notification = notificationBuilder.build()
        val allowMultipleNotification = ("true" == data["allowMultipleNotification"])

        notify(notification, createWakeUpActivityIntent(data), allowMultipleNotification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    protected open fun createNotificationChannel(channelId: String) {
        // Relies on mNotificationManager, which notify() sets before calling this. Only the NORMAL
        // and AD ids lead to a channel being created; any other id, or an existing channel under
        // another name, is left unchanged. A channel named after the app is deleted and rebuilt,
        // because creating a channel with an existing id doesn't change its sound or importance.
        var notificationChannel = mNotificationManager?.getNotificationChannel(channelId)

        // 앱 이름으로 만들어진 채널은 지우고 다시 만든다.
        if( notificationChannel != null && notificationChannel.name == getString(R.string.app_name) ){
            mNotificationManager?.deleteNotificationChannel(channelId)
            notificationChannel = null
        }

        if( notificationChannel == null ){
            if(channelId     == getChannelId() + "::NORMAL" ){
                createNormalChannel()
            }else if( channelId == getChannelId() + "::AD" ){
                createAdChannel()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    protected fun NotificationChannel.applyCustomSound(){
        // Runs with the channel as receiver, so setSound and enableVibration act on the channel
        // while packageName still comes from the service.
        val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

        val alarmUri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(packageName)
                .appendPath(R.raw.alarm.toString())
                .build()

        this.setSound(alarmUri, audioAttributes)
        this.enableVibration(true)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNormalChannel() {
        // Default importance with the custom sound and vibration applied.
        val notificationChannel = NotificationChannel(
                getChannelId() + "::NORMAL",
                getChannelName(getChannelId() + "::NORMAL"),
                NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.applyCustomSound()
        notificationChannel.description = "일반 알림"
        mNotificationManager?.createNotificationChannel(notificationChannel)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createAdChannel() {
        // This channel gets no custom sound and low importance; only vibration is enabled.
        val notificationChannel = NotificationChannel(
                getChannelId() + "::AD",
                getChannelName(getChannelId() + "::AD"),
                NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.enableVibration(true)
        notificationChannel.description = "광고 수신 채널"
        mNotificationManager?.createNotificationChannel(notificationChannel)
    }

    // 시스템 알림을 띄우고, 필요하면 화면을 깨우는 액티비티를 연다.
    protected fun notify(notification: Notification, wakeUpActivityIntent: Intent, allowMultipleNotification: Boolean) {

        // Fetched again on every call and kept in the field for createNotificationChannel.
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if( mNotificationManager == null ) {
            return
        }

        // 알림을 여러개 띄워야 하는 경우에는 증가시킨 requestCode를 알림 아이디로 사용한다.
        var notificationId = if (allowMultipleNotification) pendingIntentRequestCode else 0

        // 채널 처리...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel must exist before the notification is posted, so
            // it is ensured here from the notification's own channel id.
            val channelId = notification.channelId
            createNotificationChannel(channelId)
        }

        // With id 0, each single notification replaces the previous one; with multiple
        // notifications allowed, distinct counter values leave earlier ones showing.
        mNotificationManager!!.notify(notificationId, notification)

        this.notified = true // 시스템 알림이 완료됨을 나타냅니다.

        // isPopUpOpenable() already requires the screen to be off, so the extras below are added
        // to practically every popup: the activity learns the screen was off and shows its OK
        // button.
        if (isPopUpOpenable()) {
            if (!isScreenOn(applicationContext)) {
                wakeUpActivityIntent.putExtra("forceScreenOff", true)
                wakeUpActivityIntent.putExtra("hideOkButton", false)
            }

            startActivity(wakeUpActivityIntent)
        }
    }

    /**
     * Read from AppSettings on each access, not cached, so it reflects the latest stored value.
     */
    protected val userId: String?
        get() = AppSettings.getSettings(this@DorleroFirebaseMessagingService).userId

    // 알림 소리만 재생.
    protected fun soundDevice() {

        // A new pool that allows up to five streams on the alarm stream is created on every call,
        // after the previous one is released.
        pool?.release()
        pool = SoundPool(5, AudioManager.STREAM_ALARM, 0)

        // Loading and playback are posted to the main looper through SoundDevice.
        Handler(mainLooper).post(SoundDevice(this))
    }

    /**
     * Loads the alarm sound into the current pool and plays it once loading completes. It reads
     * pool and soundId from the companion object, so a later soundDevice() call replaces the pool
     * it uses.
     */
    protected inner class SoundDevice(private val context: Context) : Runnable {

        override fun run() {
            soundId = pool!!.load(context, R.raw.alarm, 1)

            // 현재 벨소리 볼륨 비율에 따라서 소리 크기를 조절함.
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Volume follows the ring stream: a ring volume of 3 out of a maximum of 7 plays at 3
            // / 7 ≈ 0.43 on both channels.
            val curVolumeRate = audioManager.getStreamVolume(AudioManager.STREAM_RING) / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING).toFloat()
            // Playback waits for load completion and then uses priority 1, no loop and normal
            // rate.
            pool!!.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, _, _ ->
                soundPool.play(soundId, curVolumeRate, curVolumeRate, 1, 0, 1f)
            })
        }
    }

    // 소리와 진동을 재생.
    protected fun alarmDevice() {
        // Only called from onMessageReceived below Android O. Silent ringer mode plays nothing,
        // vibrate mode only vibrates, and normal mode both sounds and vibrates.
        val settings = PushSettings.getSettings(this)

        if (settings.isAllowNotification) {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            when (audioManager.ringerMode) {
                AudioManager.RINGER_MODE_VIBRATE -> vibrateDevice()
                AudioManager.RINGER_MODE_NORMAL -> {
                    soundDevice()
                    vibrateDevice()
                }
            }// do nothing
        }
    }

    @SuppressLint("MissingPermission")
    protected fun vibrateDevice() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates once for 1000 ms.
        vibrator.vibrate(1000)
    }

    /**
     * Called by notify() after the notification is posted, to decide whether the wake-up activity
     * starts.
     */
    protected fun isPopUpOpenable(): Boolean {
        if (isScreenOn(applicationContext)) {
            // 핸드폰이 켜진 상태에서는 팝업창을 열지 않는다.
            return false
        } else {
            // 화면이 꺼져 있을 때는 화면 켜기를 무시하지 않고, 설정에서 허용한 경우에만 연다.
            val settings = PushSettings.getSettings(this@DorleroFirebaseMessagingService)
            return !ignoreWakeUp && settings.isAllowWhenScreenOff
        }
    }


    /**
     * Uses isInteractive from API 20 and the older isScreenOn below it; both report whether the
     * device is in an interactive state.
     */
    fun isScreenOn(context: Context): Boolean {

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        if (powerManager != null) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // API 20 이상
                powerManager.isInteractive
            } else {
                // API 20 미만
                powerManager.isScreenOn
            }
        } else {
            return false
        }
    }


}
