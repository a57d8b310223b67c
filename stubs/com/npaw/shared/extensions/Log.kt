// Stand-in for the analytics SDK (not the maker's code): a tagged logger writing to android.util.Log.
package com.npaw.shared.extensions

open class Log(private val tag: String) {
    fun debug(message: String) {
        android.util.Log.d(tag, message)
    }

    fun verbose(message: String) {
        android.util.Log.v(tag, message)
    }

    fun error(message: String) {
        android.util.Log.e(tag, message)
    }

    companion object
}
