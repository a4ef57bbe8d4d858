/*
 * Keeps a per-installation device id and checks whether this device can receive push messages by
 * registering it with the server. isFcmReceivable returns a deferred Single. On subscription it
 * checks Play services, reads the instance-id token, and posts regId, version and the device id to
 * the register-device URL through SessionNetworker. A missing prerequisite, a failed request, a
 * non-2xx answer or an unreadable body each end in false, and only a JSON "registered": true gives
 * true.
 */
package com.dorlero.android.lib.template

import android.content.Context

import com.dorlero.libdoyacutils.DYLog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Single
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.util.UUID

object TemplateUtilityFunctions {
    private const val TAG = "TemplateUtilityFunctions"
    private const val KEY_DEVICE_UUID = "deviceUUID"

    /**
     * One id per installation: generated on the first call, kept in the "appSettings" preferences
     * and given back unchanged afterwards.
     */
    @JvmStatic
    @Synchronized
    fun getDeviceUUID(context: Context): String {
        val sp = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
        var uuid = sp.getString(KEY_DEVICE_UUID, null)
        // The check and the write happen under the object's lock (@Synchronized), so two
        // concurrent first calls cannot store different ids. apply() updates the in-memory
        // preferences at once and writes to disk later.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            sp.edit().putString(KEY_DEVICE_UUID, uuid).apply()
        }
        return uuid
    }

    /**
     * True when Google Play services are available, the instance-id token exists, and the server
     * confirms the device registration (a 2xx answer whose JSON has "registered": true).
     * A network failure or any other answer gives false. The result is emitted on OkHttp's
     * callback thread.
     */
    @JvmStatic
    fun isFcmReceivable(context: Context): Single<Boolean> {
        // Nothing runs until subscription, and each subscription repeats the checks and the
        // network request.
        return Single.create { emitter ->
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                DYLog.e(TAG, "Google Play services are not available")
                emitter.onSuccess(false)
                return@create
            }

            // The token is read without waiting for it to be issued, so before a token exists the
            // result is false.
            val regId = FirebaseInstanceId.getInstance().token
            if (regId == null) {
                DYLog.e(TAG, "No FCM token yet")
                emitter.onSuccess(false)
                return@create
            }

            // The domain and path resources are joined by plain concatenation, with no separator
            // added.
            val url = context.getString(R.string.domain) + context.getString(R.string.url__register_device)
            val formBody = FormBody.Builder()
                .add("regId", regId)
                .add("version", context.getString(R.string.version))
                .add("uuid", getDeviceUUID(context))
                .build()

            SessionNetworker(context).call(url, formBody,
                SessionNetworker.OnResponseListener { _, response ->
                    val registered = response.use {
                        if (!it.isSuccessful) {
                            false
                        } else {
                            try {
                                // A missing body becomes an empty string, which JSONObject rejects
                                // with JSONException, so it ends as false. A JSON object without
                                // "registered" also gives false.
                                JSONObject(it.body()?.string() ?: "").optBoolean("registered", false)
                            } catch (e: JSONException) {
                                DYLog.e(TAG, e)
                                false
                            } catch (e: IOException) {
                                DYLog.e(TAG, e)
                                false
                            }
                        }
                    }
                    emitter.onSuccess(registered)
                },
                SessionNetworker.OnFailureListener { _, e ->
                    DYLog.e(TAG, e)
                    emitter.onSuccess(false)
                })
        }
    }
}
