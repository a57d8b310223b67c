// Stand-in for the analytics SDK (not the maker's code): the view that the host hands its player
// adapter (and ad adapter) to, and through which it reports live content and ad breaks.
package com.npaw.analytics.video

import com.npaw.analytics.video.player.PlayerAdapter

class VideoAdapter {
    var adapter: PlayerAdapter<*>? = null
        set(value) {
            field = value
            value?.videoAdapter = this
        }
    var adAdapter: PlayerAdapter<*>? = null
    var isLive = false

    /** The view state, kept by the content adapter. */
    val flagsState get() = adapter?.flagsState

    fun fireAdBreakStart() {
        adapter?.adBreak(true)
    }

    fun fireAdBreakStop() {
        adapter?.adBreak(false)
    }
}
