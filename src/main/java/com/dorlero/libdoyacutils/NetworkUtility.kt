/*
 * One-shot form POST helper. It builds a FormBody from the map and enqueues the call, then returns
 * at once. The result arrives on OkHttp's background thread, not the main thread.
 */
package com.dorlero.libdoyacutils

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class NetworkUtility {
    /**
     * The companion lets callers write NetworkUtility.post(...). When no client is passed, the
     * default argument builds a new OkHttpClient for every call.
     */
    companion object {
        /**
         * Posts params as a form, asynchronously. With no callback the response is closed unread
         * and a failure is only logged.
         */
        fun post(url: String, params: Map<String, String>, callback: Callback? = null, client: OkHttpClient = OkHttpClient()) {
            val formBody = FormBody.Builder()
            // Fields are added in the map's iteration order. An empty map posts an empty form.
            params.forEach { (name, value) -> formBody.add(name, value) }

            val request = Request.Builder()
                    .url(url)
                    .post(formBody.build())
                    .build()

            client.newCall(request).enqueue(callback ?: object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    DYLog.e("NetworkUtility", "POST $url failed", e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closing the unread body releases the connection, so it can be reused.
                    response.close()
                }
            })
        }
    }
}
