/*
 * Each call goes straight to the android.util.Log method of the same level; only errors take a
 * throwable, null by default.
 */
package today.betters.artofgoodlife.util

import android.util.Log

/**
 * The app's logger, handing on to android.util.Log.
 */
object AppLogger {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
