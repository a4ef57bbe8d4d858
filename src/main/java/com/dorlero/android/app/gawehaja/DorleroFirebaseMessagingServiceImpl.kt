/*
 * Adapts the base push-messaging service so incoming messages open this app's activities and carry
 * two extra payload fields, sender and ggim, through to the launched intents. makeData copies
 * those fields from the message, and a dialogTheme of "GGIM" in the data map from super.makeData
 * moves the notification to a separate "::GGIM" channel. When that channel id is used,
 * createNotificationChannel builds it with high importance, a custom sound and its own name and
 * description. Every other channel id goes to the base class.
 */
package com.dorlero.android.app.gawehaja

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi

import com.dorlero.android.lib.template.push.DorleroFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DorleroFirebaseMessagingServiceImpl : DorleroFirebaseMessagingService() {

    override fun _wakeUpActivityClass(): Class<*> {
        return WakeUpActivity::class.java
    }

    override fun _notificationIntentActivityClass(): Class<*> {
        return WebViewActivity::class.java
    }

    override fun _mainActivityClass(): Class<*> {
        return MainActivity::class.java
    }

    override fun makeData(remoteMessage: RemoteMessage): MutableMap<String, String?> {
        // toMutableMap returns a new map, so the additions below leave the map from super.makeData
        // untouched.
        val data = super.makeData(remoteMessage).toMutableMap()
        data["sender"] = remoteMessage.data["sender"]
        data["ggim"] = remoteMessage.data["ggim"]

        // Only the exact value "GGIM" switches the channel; for example, channel id "push" becomes
        // "push::GGIM". Missing or other values keep channelId as super.makeData left it.
        if (data["dialogTheme"] != null) {
            if (data["dialogTheme"] == "GGIM") {
                data["channelId"] = getChannelId() + "::GGIM"
            }
        }

        return data
    }

    override fun createWakeUpActivityIntent(data: Map<String, String?>): Intent {
        return super.createWakeUpActivityIntent(data).apply {
            putExtra("sender", data["sender"])
            // The extra is true only for the exact, case-sensitive string "true"; "TRUE", other
            // text or a missing field all give false.
            putExtra("ggim", (data["ggim"] != null && data["ggim"].equals("true")))
        }
    }

    override fun createNotificationIntent(data: Map<String, String?>): Intent {
        return super.createNotificationIntent(data).apply {
            putExtra("sender", data["sender"])
            putExtra("ggim", (data["ggim"] != null && data["ggim"].equals("true")))
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun createNotificationChannel(channelId: String) {
        // An id that already has a channel is left unchanged, so each channel is built at most
        // once.
        if (mNotificationManager?.getNotificationChannel(channelId) == null) {
            // This id must match the one makeData builds, or GGIM messages would get a default
            // channel from the base class.
            if (channelId == (getChannelId() + "::GGIM")) {
                createGgimChannel()
            } else {
                super.createNotificationChannel(channelId)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createGgimChannel() {
        val channel = NotificationChannel(
            getChannelId() + "::GGIM",
            getChannelName(getChannelId() + "::GGIM"),
            NotificationManager.IMPORTANCE_HIGH
        )

        channel.applyCustomSound()

        channel.description = "요청서 수신 알림"

        mNotificationManager?.createNotificationChannel(channel)
    }

    override fun getChannelName(channelId: String): String {
        // Called with the GGIM id from createGgimChannel, so that channel's visible name comes
        // from here.
        return if (channelId == (getChannelId() + "::GGIM")) {
            "요청서 수신"
        } else {
            super.getChannelName(channelId)
        }
    }

}
