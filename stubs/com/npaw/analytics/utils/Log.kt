// Stand-in for the analytics SDK (not the maker's code): the analytics logger, reached as Log.Analytics.
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val analytics = SharedLog("Analytics")

    val SharedLog.Companion.Analytics: SharedLog
        get() = analytics
}
