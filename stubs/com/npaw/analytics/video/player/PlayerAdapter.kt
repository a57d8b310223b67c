// Stand-in for the analytics SDK (not the maker's code). It keeps the view state in the usual order
// and stands in for the analytics service: each event that passes the rules is written to the log
// (tag "AnalyticsService") as one line with its params and the player info read at that moment.
package com.npaw.analytics.video.player

import com.npaw.analytics.video.VideoAdapter
import com.npaw.shared.extensions.Log
import java.util.concurrent.atomic.AtomicBoolean

class Flags {
    internal val started = AtomicBoolean()
    internal val joined = AtomicBoolean()
    internal val paused = AtomicBoolean()
    internal val buffering = AtomicBoolean()
    internal val seeking = AtomicBoolean()
    internal val adBreakStarted = AtomicBoolean()

    fun isStarted() = started
    fun isJoined() = joined
    fun isPaused() = paused
}

/** A read-only view of the same state as [Flags]. */
class FlagsState(private val flags: Flags) {
    fun isStarted() = flags.started.get()
    fun isJoined() = flags.joined.get()
    val isBuffering get() = flags.buffering.get()
    val isPaused get() = flags.paused.get()
    val isAdBreakStarted get() = flags.adBreakStarted.get()
}

open class PlayerAdapter<T>(val player: T?, var videoAdapter: VideoAdapter?) {
    val adapterId: String = Integer.toHexString(System.identityHashCode(this))
    val flags = Flags()
    val flagsState: FlagsState? = FlagsState(flags)

    /** Set by the host. */
    var isPlayingAd = false
    var isCustomAdManagementEnabled = false
    var adsCompleted = false
    var totalBytes: Long? = null

    private var stopAfterAdBreak = false

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    fun allAdsCompleted() = adsCompleted

    open fun getDuration(): Double? = null

    open fun getAudioCodec(): String? = null

    open fun fireStart(params: Map<String, String>? = null) {
        if (flags.started.compareAndSet(false, true)) send("start", params)
    }

    open fun fireJoin(params: Map<String, String>? = null) {
        if (flags.started.get() && flags.joined.compareAndSet(false, true)) send("join", params)
    }

    open fun firePause(params: Map<String, String>? = null) {
        if (flags.joined.get() && flags.paused.compareAndSet(false, true)) send("pause", params)
    }

    open fun fireResume(params: Map<String, String>? = null) {
        if (flags.paused.compareAndSet(true, false)) send("resume", params)
    }

    open fun fireBufferBegin(convertFromSeek: Boolean? = false, params: Map<String, String>? = null) {
        if (flags.joined.get() && !flags.seeking.get() && flags.buffering.compareAndSet(false, true)) {
            send("bufferBegin", params)
        }
    }

    open fun fireBufferEnd(params: Map<String, String>? = null) {
        if (flags.buffering.compareAndSet(true, false)) send("bufferEnd", params)
    }

    open fun fireSeekBegin(params: Map<String, String>? = null) {
        if (flags.joined.get() && !flags.buffering.get() && flags.seeking.compareAndSet(false, true)) {
            send("seekBegin", params)
        }
    }

    open fun fireSeekEnd(params: Map<String, String>? = null) {
        if (flags.seeking.compareAndSet(true, false)) send("seekEnd", params)
    }

    open fun fireStop(params: Map<String, String>? = null) {
        if (!flags.started.get()) return
        send("stop", params)
        listOf(flags.started, flags.joined, flags.paused, flags.buffering, flags.seeking).forEach { it.set(false) }
    }

    open fun fireError(params: Map<String, String>?) {
        send("error", params)
    }

    open fun fireError(code: String?, msg: String?, errorMetadata: String?, exception: Exception? = null) {
        send("error", errorParams(code, msg, errorMetadata))
    }

    /** A fatal error is an error followed by a stop. */
    open fun fireFatalError(code: String?, msg: String?, errorMetadata: String?, exception: Exception? = null) {
        fireError(errorParams(code, msg, errorMetadata) + ("errorLevel" to "fatal"))
        fireStop()
    }

    open fun fireEvent(eventName: String) {
        send(eventName, null)
    }

    /** Stops now, or when the host ends the running ad break. */
    protected open fun fireStopAfterAdBreakStop() {
        if (videoAdapter?.flagsState?.isAdBreakStarted == true) stopAfterAdBreak = true else fireStop()
    }

    internal fun adBreak(started: Boolean) {
        flags.adBreakStarted.set(started)
        if (!started && stopAfterAdBreak) {
            stopAfterAdBreak = false
            fireStop()
        }
    }

    private fun errorParams(code: String?, msg: String?, errorMetadata: String?) =
        listOf("errorCode" to code, "msg" to msg, "errorMetadata" to errorMetadata)
            .filter { it.second != null }.associate { it.first to it.second!! }

    private fun send(event: String, params: Map<String, String>?) {
        val info = this as? PlayerInfo
        val read = mapOf(
            "playhead" to info?.getPlayhead(), "duration" to getDuration(), "playrate" to info?.getPlayRate(),
            "bitrate" to info?.getBitrate(), "rendition" to info?.getRendition(),
            "throughput" to info?.getThroughput(), "title" to info?.getTitle(), "resource" to info?.getResource(),
            "live" to info?.isLive(), "fps" to info?.getFramesPerSecond(), "droppedFrames" to info?.getDroppedFrames(),
            "latency" to info?.getLatency(), "audioCodec" to getAudioCodec(), "player" to info?.getPlayerName(),
            "playerVersion" to info?.getPlayerVersion(), "adapterVersion" to info?.getAdapterVersion(),
        ).filterValues { it != null }
        service.debug("$adapterId $event params=${params.orEmpty()} info=$read")
    }

    private companion object {
        val service = Log("AnalyticsService")
    }
}
