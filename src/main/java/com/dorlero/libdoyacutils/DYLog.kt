/*
 * Wraps android.util.Log so that every message starts with the stack frame of the code that called
 * DYLog. Each level method sends its text through buildLogString before logging. The e overload
 * that takes only a throwable logs the throwable's message, or an empty string when it has none.
 */
package com.dorlero.libdoyacutils

import android.util.Log

/**
 * 로그 찍을때 사용하면 됨
 */

class DYLog {
    companion object{
        fun v(tag:String, message:String, e:Throwable? = null) {
            Log.v(tag, buildLogString(message), e)
        }
        fun d(tag:String, message:String) {
            Log.d(tag, buildLogString(message))
        }
        /**
         * A call with only a tag and a message resolves to the overload above, because Kotlin
         * prefers the candidate that uses no default values.
         */
        fun d(tag:String, message:String, e: Throwable? = null) {
            Log.d(tag, buildLogString(message), e)
        }

        fun i(tag:String, message:String, e:Throwable? = null) {
            Log.i(tag, buildLogString(message), e)
        }

        fun w(tag:String, message:String, e:Throwable? = null) {
            Log.w(tag, buildLogString(message), e)
        }

        fun e(tag:String, e:Throwable? = null) {
            Log.e(tag, buildLogString(e?.message ?: ""), e)
        }

        fun e(tag:String, message:String) {
            Log.e(tag, buildLogString(message))
        }

        fun e(tag:String, message:String, e:Throwable? = null) {
            Log.e(tag, buildLogString(message), e)
        }

        // Prefixes the message with the stack frame of the caller
        private fun buildLogString(message:String):String {
            // The caller is the first frame after DYLog's own, default-argument wrappers included.
            val trace = Thread.currentThread().stackTrace
            // Example: with frames getStackTrace, DYLog$Companion.buildLogString,
            // DYLog$Companion.d and Caller.run, the last DYLog frame is at index 2, so the frame
            // at index 3 is used.
            val frame = trace[trace.indexOfLast { it.className.substringBefore('$') == DYLog::class.java.name } + 1]
            return "[" + frame + "] " + message
        }
    }
}
