/*
 * Holds notification preferences and keeps them in the "pushSettings" SharedPreferences file.
 * getSettings builds an instance from stored values, and each saveSettings method writes one back
 * under the same keys. The networked overload then also posts the allow flag and gcmId to a URL.
 * isDisallowedTime compares the current time of day with the stored quiet window and ignores the
 * dates.
 */
package com.dorlero.android.lib.template.push

import android.content.Context

import com.dorlero.libdoyacutils.NetworkUtility

import java.util.Date
import java.util.GregorianCalendar

class PushSettings {
    /**
     * These defaults match the fallbacks that getSettings uses when a key is missing.
     */
    var isAllowNotification: Boolean = true
    var isAllowWhenScreenOff: Boolean = true
    var isUseDisallowedTerm: Boolean = false
    /**
     * 16:00 on 1 January 1970 in the device time zone, since isDisallowedTime reads the hour in
     * that zone (57,600,000 ms after the epoch when the zone is UTC).
     */
    var disallowedTermStart: Date = GregorianCalendar(1970, GregorianCalendar.JANUARY, 1, 16, 0).time /* 16시 */
    /**
     * 23:00 on the same day as the start, so the default window runs from 16:00 to 23:00.
     */
    var disallowedTermEnd: Date = GregorianCalendar(1970, GregorianCalendar.JANUARY, 1, 23, 0).time /* 23시 */
    var msgId: String? = null

    companion object {
        const val TAG = "PushSettings"

        fun getSettings(context: Context) : PushSettings {
            val settings = PushSettings()
            val pref = context.getSharedPreferences("pushSettings", Context.MODE_PRIVATE)
            settings.isAllowNotification = pref.getBoolean("notification:allow_notification", true)
            settings.isAllowWhenScreenOff = pref.getBoolean("notification:use_when_screen_off", true)
            settings.isUseDisallowedTerm = pref.getBoolean("notification:use_disallowed_term", false)
            // Dates are stored as millisecond strings. A stored value that is not a number makes
            // toLong throw NumberFormatException.
            settings.disallowedTermStart = Date(pref.getString("notification:disallowed_term_start", settings.disallowedTermStart.time.toString())!!.toLong()) /* 16시 */
            settings.disallowedTermEnd = Date(pref.getString("notification:disallowed_term_end", settings.disallowedTermEnd.time.toString())!!.toLong()) /* 23시 */
            settings.msgId = pref.getString("notification:msg_id", "")

            return settings
        }
    }

    /**
     * Saves locally first, then sends allowReceive as "1" or "0" together with gcmId.
     */
    fun saveSettings(context: Context, url: String, settings: PushSettings, gcmId:String) {
        saveSettings(context, settings)

        val pairs = mutableMapOf<String, String>()
        pairs["allowReceive"] = if (settings.isAllowNotification) "1" else "0"
        pairs["gcmId"] = gcmId

        NetworkUtility.post(url, pairs)
    }

    /**
     * Writes the settings argument, not this instance's fields.
     */
    fun saveSettings(context: Context, settings: PushSettings) {
        /* 로컬에 저장 */
        val editor = context.getSharedPreferences("pushSettings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("notification:allow_notification", settings.isAllowNotification)
        editor.putBoolean("notification:use_when_screen_off", settings.isAllowWhenScreenOff)
        editor.putBoolean("notification:use_disallowed_term", settings.isUseDisallowedTerm)
        editor.putString("notification:disallowed_term_start", "" + settings.disallowedTermStart.time)
        editor.putString("notification:disallowed_term_end", "" + settings.disallowedTermEnd.time)
        editor.putString("notification:msg_id", settings.msgId)
        editor.apply()
    }

    fun isDisallowedTime() : Boolean {
        val startCalendar = GregorianCalendar()
        startCalendar.time = disallowedTermStart
        var startMinute = (startCalendar[GregorianCalendar.HOUR_OF_DAY] * 60 + startCalendar[GregorianCalendar.MINUTE])

        val now = GregorianCalendar()
        var nowMinute = (now[GregorianCalendar.HOUR_OF_DAY] * 60 + now[GregorianCalendar.MINUTE])

        // Times earlier than the start are moved to the next day. For a 22:00 to 06:00 window,
        // 02:00 (120) becomes 1560.
        if (nowMinute < startMinute)
            nowMinute += 24 * 60

        val endCalendar = GregorianCalendar()
        endCalendar.time = disallowedTermEnd
        var endMinute = (endCalendar[GregorianCalendar.HOUR_OF_DAY] * 60 + endCalendar[GregorianCalendar.MINUTE])

        if (endMinute < startMinute)
            // An end before the start wraps to the next day: 06:00 (360) becomes 1800.
            endMinute += 24 * 60

        // 시작이 끝보다 크면 하루가 걸쳐서 작동하므로 +1
        if (startMinute > endMinute)
            endMinute += 24 * 60

        // The start minute itself is excluded. With 16:00 to 23:00 (960 to 1380), 20:00 gives 961
        // <= 1200 < 1380, which is true. 16:00 gives 960, which is false. Equal start and end give
        // an empty window.
        return startMinute + 1 <= nowMinute && nowMinute < endMinute
    }

}
