/*
 * Keeps app settings in the private SharedPreferences file "appSettings". The init block reads the
 * stored values into properties, and setters or the operator set overloads write changes back with
 * apply(). Instances come only from getSettings, which builds a new object, and so does a new
 * read, on each call. Only lastOnline, lastSystemTime, offlinePlayAllowed, lastExecutedRevision
 * and lastVersionCode are saved when assigned; the other properties change only the in-memory
 * copy. syncTime refreshes the stored times, from the server when connected or from the device
 * clock otherwise.
 */
package com.dorlero.android.lib.template.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.dorlero.android.lib.template.R
import com.dorlero.android.lib.template.SessionNetworker
import com.dorlero.libdoyacutils.ConnectionChecker
import com.dorlero.libdoyacutils.DYLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import java.util.Date
import okhttp3.Call
import okhttp3.Response

class AppSettings private constructor(private val mContext: Context) {

    private val mPreferences: SharedPreferences
    var lastOnline: Date? = null
        set(lastOnline) {
            field = lastOnline
            // Only non-null dates are saved, as epoch milliseconds. Assigning null clears the
            // in-memory value but leaves the stored one, and lastSystemTime below follows the same
            // rule.
            if (lastOnline != null) {
                mPreferences.edit()
                        .putLong("lastOnline", lastOnline.time)
                        .apply()
            }
        }
    var lastSystemTime: Date? = null
        set(lastSystemTime) {
            field = lastSystemTime
            if (lastSystemTime != null) {
                mPreferences.edit()
                        .putLong("lastSystemTime", lastSystemTime.time)
                        .apply()
            }
        }
    var userProfileImageUrl: String? = null
    var playerApp: PlayerApp? = null

    /**
     * This is a cached copy that getLastExecutedRevision returns without rereading storage.
     */
    private var lastExecutedRevision: Int = 0

    /**
     * Returns null when the key is absent, just as getBoolean returns false.
     */
    fun getString(key: String): String? {
        return mPreferences.getString(key, null)
    }

    fun getBoolean(key: String): Boolean {
        return mPreferences.getBoolean(key, false)
    }

    /**
     * These overloads let callers write settings["key"] = value, and each one uses the typed put
     * that matches its value.
     */
    operator fun set(
            key: String,
            value: String?) {
        mPreferences.edit()
                .putString(key, value)
                .apply()
    }

    operator fun set(
            key: String,
            value: Boolean) {
        mPreferences.edit()
                .putBoolean(key, value)
                .apply()
    }

    operator fun set(
            key: String,
            value: Int) {
        mPreferences.edit()
                .putInt(key, value)
                .apply()
    }

    /**
     * The cache and the stored key are updated together, so the getter always matches what was
     * last saved through this method.
     */
    fun setLastExecutedRevision(value: Int) {
        lastExecutedRevision = value
        mPreferences.edit()
                .putInt("lastExecutedRevision", value)
                .apply()
    }

    fun getLastExecutedRevision(): Int {
        return lastExecutedRevision
    }

    /**
     * 최종 실행된 앱 버전 코드 저장.
     */
    fun setLastVersionCode(value: Int) {
        lastVersionCode = value
        mPreferences.edit()
                .putInt("lastVersionCode", value)
                .apply()
    }

    fun getLastVersionCode(): Int {
        return lastVersionCode
    }

    /**
     * When connected, the stored times change only inside the response callback, not directly in
     * this method.
     */
    fun syncTime() {
        if (ConnectionChecker(mContext).isConnected()) {
            SessionNetworker(mContext).call(
                    mContext.getString(R.string.domain) + mContext.getString(R.string.url__server_time),
                    object : SessionNetworker.OnResponseListener {

                        override fun onResponse(
                                call: Call,
                                response: Response) {
                            val body = response.body()
                            // A null body leaves both times unchanged.
                            if (body != null) {
                                try {
                                    val result = JsonParser().parse(body.string()).asJsonObject
                                    // The server timestamp is in seconds, and multiplying by 1000
                                    // gives milliseconds, so 1500000 becomes 1500000000.
                                    val now = Date(result["timestamp"].asLong * 1000)
                                    Log.e(TAG, "now=$now")
                                    lastSystemTime = now
                                    // Server time sets both fields, while the offline branch moves
                                    // only lastSystemTime.
                                    lastOnline = now
                                } catch (e: Exception) {
                                    FirebaseCrashlytics.getInstance().log("body=$body")
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }

                            }
                        }
                    })
        } else {
            // Offline: only move the stored system time forward
            val now = Date()
            Log.e(TAG, "now is $now")
            // If the device clock is behind the stored time, for example 4000 ms now against 5000
            // ms stored, the stored value is kept.
            if (now.after(lastSystemTime)) {
                Log.e(TAG, "now is after than $lastSystemTime")
                lastSystemTime = now
            } else {
                Log.e(TAG, "now is before than $lastSystemTime")
            }
        }
    }

    var userFlag: Int = 0
    var gcmId: String? = null

    @Deprecated("OAuth 방식으로 변경된 {@link AccountManager#userId()}를 사용할 것!")
    var userId: String? = null
    @Deprecated("OAuth 방식으로 변경된 {@link AccountManager#name()}을 사용할 것!")
    var userName: String? = null

    var streamingQuality: StreamingQuality
    @Deprecated(message = "더 이상 쓰이지 않는 값")
    var streamingProtocol: StreamingProtocol
    var isEverExecuted: Boolean = false
    var streamingAllowed: Boolean = false
    /**
     * Unlike the other flags, this one is saved on every assignment, including the load in init.
     */
    var offlinePlayAllowed: Boolean = false
        set(offlineAllowed) {
            field = offlineAllowed
            mPreferences.edit()
                    .putBoolean("allowOfflinePlay", offlineAllowed)
                    .apply()
        }
    private var lastVersionCode: Int = 0

    init {
        mPreferences = mContext.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        isEverExecuted = mPreferences.getBoolean("everExecuted", false)
        gcmId = mPreferences.getString("gcmId", "")
        // A value of -1 means no flag has ever been saved.
        userFlag = mPreferences.getInt("userFlag", -1)
        userProfileImageUrl = mPreferences.getString("userProfileImageUrl", "")
        // Assigning through the setter saves the loaded value again, and a missing key gives
        // Date(0).
        lastOnline = Date(mPreferences.getLong("lastOnline", 0L))
        lastSystemTime = Date(mPreferences.getLong("lastSystemTime", 0L))
        // An unknown stored name falls back to INTERNAL instead of throwing.
        playerApp = try {
            PlayerApp.valueOf(mPreferences.getString("playerApp", "INTERNAL")!!)
        } catch (e: IllegalArgumentException) {
            PlayerApp.INTERNAL
        }
        userId = mPreferences.getString("userId", "")
        userName = mPreferences.getString("userName", "")
        // An unknown stored name is logged and replaced by HIGH.
        streamingQuality = try {
            StreamingQuality.valueOf(mPreferences.getString("streaming:quality", "HIGH")!!)
        } catch (e: IllegalArgumentException) {
            DYLog.e(TAG, "ERROR!!!!!", e)
            StreamingQuality.HIGH
        }

        streamingProtocol = try {
            StreamingProtocol.valueOf(mPreferences.getString("streaming:protocol", "RTSP")!!)
        } catch (e: IllegalArgumentException) {
            StreamingProtocol.RTSP
        }

        streamingAllowed = mPreferences.getBoolean("allowStreaming", false)
        offlinePlayAllowed = mPreferences.getBoolean("allowOfflinePlay", false)
        // Going through the setter stores the default 11 on first run, so the key exists
        // afterwards.
        setLastExecutedRevision(mPreferences.getInt("lastExecutedRevision", 11))
        setLastVersionCode(mPreferences.getInt("lastVersionCode", 0))
    }

    companion object {

        private const val TAG = "AppSettings"

        /**
         * Nothing is cached here, so every call runs the full init read again.
         */
        fun getSettings(context: Context): AppSettings {
            return AppSettings(context)
        }

        const val PLAYER_APP_INTERNAL = "PLAYER_APP_INTERNAL"
        const val PLAYER_APP_BEATPLAYER = "PLAYER_APP_BEATPLAYER"
    }
}
