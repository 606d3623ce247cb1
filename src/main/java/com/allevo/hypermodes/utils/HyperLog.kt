package com.allevo.hypermodes.utils

import android.util.Log

/**
 * Logging for the app and for the hooks, which run inside system_server and SystemUI; both only
 * have android.util.Log.
 */
object HyperLog {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String, tr: Throwable) {
        Log.e(tag, msg, tr)
    }
}
