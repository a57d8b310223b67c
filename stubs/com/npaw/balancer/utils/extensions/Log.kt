// Stand-in for the analytics SDK (not the maker's code): the balancer logger, reached as Log.balancer.
package com.npaw.balancer.utils.extensions

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    private val balancerLog = SharedLog("Balancer")

    val SharedLog.Companion.balancer: SharedLog
        get() = balancerLog
}
