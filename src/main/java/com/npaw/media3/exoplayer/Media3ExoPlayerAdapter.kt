/*
 * Connects an ExoPlayer to the analytics PlayerAdapter by registering one instance as both a
 * Player.Listener and an AnalyticsListener on the player's application looper. Playback-state
 * changes, play/pause toggles, position discontinuities and player errors become fire* lifecycle
 * events such as start, join, buffer, seek, pause, resume, stop and error. While the owning
 * videoAdapter flags an ad break, several fire* overrides send their event to its adAdapter
 * instead. A polling join timer fires join once the playhead moves past its first sample, or once
 * a live stream is ready. Dropped frames, bytes, bitrate and codecs build up from analytics
 * callbacks and are cleared after each stop.
 */
package com.npaw.media3.exoplayer

import android.content.Context
import android.media.MediaCodec
import android.media.MediaDrm
import android.os.Build
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoTimeoutException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.npaw.analytics.utils.Log.Analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.analytics.video.player.PlayerInfo
import com.npaw.core.util.StringUtil
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log
import java.lang.reflect.Modifier
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * The opt-in allows the Media3 APIs marked unstable that are used throughout the class.
 */
@OptIn(UnstableApi::class)
open class Media3ExoPlayerAdapter(context: Context?, player: ExoPlayer?) :
    PlayerAdapter<ExoPlayer>(player, null), PlayerInfo, Player.Listener, AnalyticsListener {
    /**
     * Timer whose task closes the current legacy skip window. It is replaced each time a window
     * opens, and the task compares it by identity so an old task cannot clear a newer window's
     * flags.
     */
    private var skipNextBufferTimer: Timer? = null
    /**
     * Name of an event to fire in place of a suppressed buffer begin. It is set only when
     * fireRelatedEventBufferBehaviour is on, used once and cleared by stateChangedBuffering, and
     * also cleared when the window expires. It is volatile because the timer thread writes it
     * while the looper thread reads it.
     */
    @Volatile
    private var lastRelevantEvent: String? = null
    /**
     * True while a legacy skip window is open, so the next buffering state fires no bufferBegin.
     * Either that buffering state or the window timer clears it.
     */
    @Volatile
    private var skipNextBuffer = false
    /**
     * Both legacy flags change only through enableLegacyBufferBehaviour. While
     * legacyBufferBehaviour is false, every skip helper returns at once.
     */
    private var fireRelatedEventBufferBehaviour = false
    private var legacyBufferBehaviour = false
    /**
     * When set, this meter's estimate takes priority over the analytics estimate in getThroughput.
     */
    var bandwidthMeter: BandwidthMeter? = null
    /**
     * When true, every media item transition fires start.
     */
    var autoPlayOnTransition = false
    /**
     * Media item index recorded by the last fireStart. A discontinuity that lands on another
     * index, or one where the index cannot be read, fires stop for the view.
     */
    private var currentWindowIndex: Int = 0
    /**
     * First playhead sampled by the join timer. Null means the next tick takes a fresh sample. It
     * is cleared on stop and on each non-removal discontinuity.
     */
    internal var startPlayhead: Double? = null
    private var joinTimer: com.npaw.core.util.Timer? = null
    /**
     * Set after a player error so the IDLE state that follows does not fire a second stop. The
     * next stateChangedIdle clears it.
     */
    private var skipStateChangedIdle = false
    private var lastBitrate: Long? = null
    /**
     * When true, REMOVE discontinuities never fire stop.
     */
    var ignoreMediaItemRemovals = false
        set(value) {
            field = value;
            // Turning the option off also clears the one-shot flag, so a leftover request cannot
            // swallow a later removal.
            if (!value){
                ignoreNextMediaItemRemoval = value;
            }
        }
    /**
     * One-shot flag, read only while ignoreMediaItemRemovals is false. The next REMOVE
     * discontinuity is skipped, and this flag is cleared instead of firing stop.
     */
    var ignoreNextMediaItemRemoval: Boolean = false
    /**
     * Sum of frames reported by onDroppedVideoFrames since the last reset.
     */
    private var droppedFrames = 0
    /**
     * Sum of totalBytesLoaded over every bandwidth sample since the last reset. For example,
     * samples of 300000 and 500000 bytes give 800000.
     */
    var totalBytesAccumulated: Long = 0
        private set
    /**
     * Most recent analytics estimate, overwritten by each sample. getThroughput uses it as a
     * fallback.
     */
    var bitrateEstimate: Long = 0
        private set

    /**
     * Codec strings from the latest input format changes. They stay null until the first format
     * arrives and again after reset.
     */
    private var _videoCodec: String? = null
    private var _audioCodec: String? = null

    init {
        // Registration happens during construction, so callbacks arrive as soon as the adapter
        // exists. registerListeners is final, so this call always runs the body below.
        this.registerListeners()
    }

    /**
     * Calls super first, then attaches to the player and creates a fresh join timer. The timer is
     * not started here; fireStart starts it.
     */
    final override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
        initJoinTimer()
    }

    /**
     * Undoes registerListeners in reverse order: it detaches from the player, destroys the join
     * timer, then calls super.
     */
    override fun unregisterListeners() {
        removeListenersFromPlayer()
        joinTimer?.destroy()
        joinTimer = null
        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        // Runs on the player's application looper, since ExoPlayer must be accessed from that
        // thread.
        TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.addListener(this)
            player?.addAnalyticsListener(this)
        }
    }

    protected open fun removeListenersFromPlayer() {
        TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.removeListener(this)
            player?.removeAnalyticsListener(this)
        }
    }

    /**
     * Turns on legacy mode. In this mode an audio-enabled event after join, or an auto transition
     * during an ad break, opens a short window that suppresses the next buffer begin. With
     * fireRelatedEvent, a named event is fired in place of that buffer begin.
     */
    fun enableLegacyBufferBehaviour(fireRelatedEvent: Boolean = false) {
        legacyBufferBehaviour = true
        fireRelatedEventBufferBehaviour = fireRelatedEvent
    }

    /**
     * Checks the adapter's own isPlayingAd flag first and asks the player only if that is false.
     * Returns false when there is no player or no answer.
     */
    open fun isExoPlayerPlayingAd(): Boolean {
        if (isPlayingAd) return true

        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.isPlayingAd
        } ?: false
    }

    /**
     * Returns null when there is no player, which onPositionDiscontinuity treats as an index
     * change.
     */
    open fun getCurrentWindowIndex(): Int? {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentMediaItemIndex
        }
    }

    /**
     * A buffering state fires start if playback is requested, no ad is playing and the view is not
     * started. Otherwise it is a buffer if an ad plays or the view is started. When neither holds,
     * it fires nothing.
     */
    protected open fun stateChangedBuffering() {
        TaskUtil.runSyncIn(player?.applicationLooper) {
            if (player?.playWhenReady == true && !isExoPlayerPlayingAd() && !flagsState!!.isStarted()) {
                fireStart()
            } else if (isExoPlayerPlayingAd() || (!isExoPlayerPlayingAd() && flagsState!!.isStarted())) {
                // Inside a skip window the buffer begin is dropped, and lastRelevantEvent, if set,
                // is fired once in its place.
                if (!skipNextBuffer) {
                    fireBufferBegin()
                } else {
                    lastRelevantEvent?.let {
                        fireEvent(it)
                        lastRelevantEvent = null
                    }
                }
            }
            // Cleared in every case, so one window suppresses at most one buffering state.
            skipNextBuffer = false
        }
    }

    protected open fun stateChangedIdle() {
        // IDLE fires stop unless it directly follows a player error or custom ad management is on.
        // The flag is cleared either way, so only one IDLE is skipped.
        if (!skipStateChangedIdle) {
            if (!isCustomAdManagementEnabled) fireStop();
        }
        skipStateChangedIdle = false
    }

    /**
     * Stops with playhead "-1". fireStop only fills keys that are missing, so this value replaces
     * the position read from the player after the jump.
     */
    private fun onDiscontinuityStop() {
        if (!isCustomAdManagementEnabled) {
            val stopParams = mutableMapOf<String, String>()
            stopParams["playhead"] = "-1"
            fireStop(stopParams)
        }
    }

    private fun initJoinTimer() {
        // The old timer is destroyed before the new one is made, so two timers never poll at once.
        joinTimer?.destroy()
        joinTimer = com.npaw.core.util.Timer(object : com.npaw.core.util.Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // Moves to the looper because onJoin reads player state.
                TaskUtil.runSyncIn(player?.applicationLooper) {
                    onJoin()
                }
            }

            // During an ad break nothing happens. The first tick samples startPlayhead, and later
            // ticks join once the playhead is larger: samples 12.0, 12.0, 12.04 join on the third
            // tick. For live, getPlayhead returns -1.0 when videoAdapter is live, so join waits
            // for STATE_READY instead.
            private fun onJoin() {

                if (videoAdapter?.flagsState?.isAdBreakStarted == true) return

                if (startPlayhead == null) startPlayhead = this@Media3ExoPlayerAdapter.getPlayhead()
                else {
                    startPlayhead?.let { startPlayhead ->
                        this@Media3ExoPlayerAdapter.getPlayhead()?.let {
                            if (it > startPlayhead) joinAndStopTimer()
                        }
                        if (isLive() || videoAdapter?.isLive == true) {
                            if (player?.playbackState == ExoPlayer.STATE_READY) {
                                joinAndStopTimer()
                            }
                        }
                    }
                }
            }

        }, 20L)
    }

    /**
     * Fires join only if the view is started and not yet joined. The timer stops in either case,
     * so a late tick cannot join twice.
     */
    internal fun joinAndStopTimer() {
        if (flags.isStarted()
                .get() && !flags.isJoined()
                .get()
        ) {
            fireJoin()
            Log.Analytics.debug("Detected join time at playhead: ${getPlayhead()}");
        }
        joinTimer?.stop()
    }

    /**
     * Clears per-view counters after a stop so the next view starts from zero. lastPosition is
     * kept; resetPlayhead clears it.
     */
    private fun reset() {
        startPlayhead = null
        lastBitrate = null
        droppedFrames = 0
        totalBytesAccumulated = 0
        bitrateEstimate = 0
        _videoCodec = null
        _audioCodec = null
    }

    override fun fireStart(params: Map<String, String>?) {
        Log.Analytics.verbose("[" + adapterId + " - media3] fireStart")
        // The index is recorded before super, so later discontinuities compare against this view's
        // item.
        val windowIndex = getCurrentWindowIndex()
        if (windowIndex != null) {
            currentWindowIndex = windowIndex
        }

        // Join polling starts only for the first start; repeated start calls do not restart it.
        if (!flagsState!!.isStarted()) {
            joinTimer?.start()
        }

        super.fireStart(params)

    }

    override fun fireStop(params: Map<String, String>?) {
        Log.Analytics.verbose("[" + adapterId + " - media3] fireStop")
        @Suppress("UNCHECKED_CAST")
        val extraParams = (params as? MutableMap<String, String>) ?: mutableMapOf()
        if (extraParams["totalBytes"] == null)
            totalBytes?.let { extraParams.put("totalBytes", it.toString()) }

        if (extraParams["playhead"] == null)
            getPlayhead()?.let { extraParams.put("playhead", it.toString()) }

        if (extraParams["bitrate"] == null)
            // Bitrate is always present and reads -1 when it is unknown.
            extraParams.put("bitrate", getBitrate().toString())

        if (extraParams["droppedFrames"] == null)
            getDroppedFrames()?.let { extraParams.put("droppedFrames", it.toString()) }
        super.fireStop(extraParams)
        // Runs after super so the counters are read into the stop before they are cleared.
        reset()
    }

    override fun fireError(params: Map<String, String>?) {
        Log.Analytics.verbose("[" + adapterId + " - media3] fireError: isAdBreakStarted - " + videoAdapter?.flagsState?.isAdBreakStarted)
        // While an ad break is flagged, the error is reported on the ad adapter instead of the
        // content.
        if (videoAdapter?.flagsState?.isAdBreakStarted != true)
            super.fireError(params)
        else
            videoAdapter?.adAdapter?.fireError(params)
    }

    override fun fireError(code: String?, msg: String?, errorMetadata: String?, exception: Exception?) {
        Log.Analytics.verbose("[" + adapterId + " - media3] fireError: isAdBreakStarted - " + videoAdapter?.flagsState?.isAdBreakStarted + ", code: " + code + ", msg: " + msg)
        // Same routing as the overload above.
        if (videoAdapter?.flagsState?.isAdBreakStarted != true)
            super.fireError(code, msg, errorMetadata, exception)
        else
            videoAdapter?.adAdapter?.fireError(code, msg, errorMetadata, exception)

    }

    override fun fireBufferBegin(convertFromSeek: Boolean?, params: Map<String, String>?) {
        Log.Analytics.verbose("[" + adapterId + " - media3] fireBufferBegin: isAdBreakStarted - " + videoAdapter?.flagsState?.isAdBreakStarted + ", convertFromSeek - " + convertFromSeek)
        // Buffer begin goes to the ad adapter while an ad break is flagged.
        if (videoAdapter?.flagsState?.isAdBreakStarted != true)
            super.fireBufferBegin(convertFromSeek, params)
        else
            videoAdapter?.adAdapter?.fireBufferBegin(convertFromSeek, params)
    }

    override fun fireBufferEnd(params: Map<String, String>?) {
        Log.Analytics.verbose("[" + adapterId + " - media3] fireBufferEnd: isAdBreakStarted - " + videoAdapter?.flagsState?.isAdBreakStarted)
        // Buffer end goes to the ad adapter only if the content is not buffering. A content buffer
        // still open when the break began is closed on the content adapter.
        if (videoAdapter?.flagsState?.isAdBreakStarted == true && !flagsState!!.isBuffering)
            videoAdapter?.adAdapter?.fireBufferEnd(params)
        else
            super.fireBufferEnd(params)
    }

    /**
     * EventListener
     */

    override fun onEvents(player: Player, events: Player.Events) {
        // Pass-through; the AnalyticsListener overload below does the work.
        super<Player.Listener>.onEvents(player, events)
    }

    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        // Audio being enabled after join opens a legacy skip window. skipBufferDueToAudio does
        // nothing unless legacy mode is on.
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED) && this.flagsState?.isJoined() == true) {
            Log.Analytics.debug("onEvents: EVENT_AUDIO_ENABLED");
            skipBufferDueToAudio();
        }
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super<Player.Listener>.onTimelineChanged(timeline, reason)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Each transition starts a view when autoPlayOnTransition is on.
        super<Player.Listener>.onMediaItemTransition(mediaItem, reason)
        if (autoPlayOnTransition) {
            fireStart()
        }
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        super<Player.Listener>.onMediaMetadataChanged(mediaMetadata)
    }

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
        super<Player.Listener>.onPlaylistMetadataChanged(mediaMetadata)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super<Player.Listener>.onIsLoadingChanged(isLoading)
    }

    /**
     * Maps each Player state to a lifecycle step. STATE_READY fires join, seek end and buffer end
     * together.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super<Player.Listener>.onPlaybackStateChanged(playbackState)
        var debugStr: String? = "null"
        when (playbackState) {
            ExoPlayer.STATE_IDLE -> {
                debugStr = "STATE_IDLE"
                stateChangedIdle()
            }
            ExoPlayer.STATE_BUFFERING -> {
                debugStr = "STATE_BUFFERING"
                stateChangedBuffering()
            }
            ExoPlayer.STATE_READY -> {
                debugStr = "STATE_READY"
                stateChangedReady()
            }
            ExoPlayer.STATE_ENDED -> {
                debugStr = "STATE_ENDED"
                // At the end of content, custom ad management with ads still pending defers the
                // stop through fireStopAfterAdBreakStop. Otherwise stop fires now. If an ad is
                // playing, nothing fires.
                if (!isPlayingAd) {
                    if (isCustomAdManagementEnabled && !allAdsCompleted()) {
                        Log.Analytics.verbose("ad not playing... firing stop after ad break stop")
                        fireStopAfterAdBreakStop()
                    } else fireStop()
                }
                else {
                    Log.Analytics.verbose("playing ad... ignoring fire stop...")
                }
            }
            else -> debugStr = "UNKNOWN " + playbackState
        }
        Log.Analytics.debug("onPlaybackStateChanged() $debugStr")
    }

    /**
     * Outside ads and ad breaks, playWhenReady true fires start then resume, and false fires
     * pause.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super<Player.Listener>.onPlayWhenReadyChanged(playWhenReady, reason)
        if (!isExoPlayerPlayingAd()) {
            if (videoAdapter?.flagsState?.isAdBreakStarted != true) {
                if (playWhenReady) {
                    fireStart()
                    fireResume()
                } else {
                    firePause()
                }
            }
        }
        Log.Analytics.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    override fun firePause(params: Map<String, String>?) {
        // Pause goes to the ad adapter only when content is already paused and an ad break is
        // flagged. Every other case pauses the content.
        if (flags.isPaused().get()) {
            if (videoAdapter?.flagsState?.isAdBreakStarted == true) {
                videoAdapter?.adAdapter?.firePause(params)
                return
            }
        }
        super.firePause(params)
    }

    override fun fireResume(params: Map<String, String>?) {
        // During an ad break with a paused ad adapter, the ad is resumed instead of the content.
        if (videoAdapter?.flagsState?.isAdBreakStarted == true) {
            if (videoAdapter?.adAdapter?.flagsState?.isPaused == true) {
                videoAdapter?.adAdapter?.fireResume(params)
                return
            }
        }
        super.fireResume(params)
    }

    /**
     * An auto transition to the next item changes the index and fires stop with playhead -1, then
     * fires start and restarts join polling. A seek within one item keeps the index, fires seek
     * begin, then start, and restarts polling from the seek target.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        val windowIndex = getCurrentWindowIndex()
        // Fires stop when windowIndex is different
        if (windowIndex == null || windowIndex != currentWindowIndex) {
            onDiscontinuityStop()
        }

        // Removals fire stop unless the option or the one-shot flag says to ignore them; the
        // one-shot flag is cleared when used.
        if (reason == Player.DISCONTINUITY_REASON_REMOVE && !ignoreMediaItemRemovals) {
            if (!ignoreNextMediaItemRemoval) {
                onDiscontinuityStop()
            } else {
                ignoreNextMediaItemRemoval = false
            }
        }

        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            fireSeekBegin()
        }

        // An auto transition during an ad break opens a legacy skip window for the buffering that
        // follows.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION){
            if (videoAdapter?.flagsState?.isAdBreakStarted == true)
                skipBufferDueToDiscontinuity()
        }

        if (reason != Player.DISCONTINUITY_REASON_REMOVE) {
            if (!isExoPlayerPlayingAd()) {
                fireStart()

                // Clearing the sample makes the next tick resample at the new position, so join is
                // measured from after the jump.
                startPlayhead = null

                joinTimer?.start()
            }
        }
        Log.Analytics.debug("onPositionDiscontinuity(): reason - $reason")
    }

    private fun stateChangedReady() {
        fireJoin()
        fireSeekEnd()
        fireBufferEnd()
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        super<Player.Listener>.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super<Player.Listener>.onIsPlayingChanged(isPlaying)
    }

    /**
     * Builds "NAME (code)" and JSON metadata with the message and a stack trace capped at 10000
     * characters. A null message leaves its key out, because org.json's put with null removes the
     * key. The when picks the first match, so InvalidResponseCodeException, a subclass of
     * HttpDataSourceException, must come first.
     */
    override fun onPlayerError(error: PlaybackException) {
        super<Player.Listener>.onPlayerError(error)

        val classError: String? = error.cause?.javaClass?.name
        val errorCode: String = error.errorCode.toString()
        val errorCodeName: String = error.errorCodeName
        val errorCodeString = "$errorCodeName ($errorCode)"
        val errorMessage = error.message
        val stackTrace = error.stackTraceToString()
        val errorCodeMetadata = JSONObject().apply {
            put("error.message", errorMessage)
            put("error.trace", stackTrace.take(10000))
        }

        try {
            // Only invalid response codes and BehindLiveWindowException are reported as non-fatal;
            // every other cause is fatal.
            when(val cause = error.cause){
                is HttpDataSource.InvalidResponseCodeException ->
                    invalidResponseCodeException(classError, errorCodeString, errorCodeMetadata, cause)
                is HttpDataSource.HttpDataSourceException ->
                    httpDataSourceException(classError, errorCodeString, errorCodeMetadata, cause)
                is UnrecognizedInputFormatException ->
                    unrecognizedInputFormatException(classError, errorCodeString, errorCodeMetadata, cause)
                is BehindLiveWindowException ->
                    fireError(classError, errorCodeString, errorCodeMetadata.toString())
                is MediaCodecRenderer.DecoderInitializationException ->
                    mediaCodecRendererDecoderInitializationException(classError, errorCodeString, errorCodeMetadata, cause)
                is MediaCodecDecoderException ->
                    mediaCodecDecoderException(classError, errorCodeString, errorCodeMetadata, cause)
                is MediaCodec.CryptoException ->
                    mediaCodecCryptoException(classError, errorCodeString, errorCodeMetadata, cause)
                is ExoTimeoutException ->
                    exoTimeoutException(classError, errorCodeName, errorCodeMetadata, cause)
                else ->
                    fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
            }
        }catch (e: Exception){
            // If adding details throws, the error is still sent as fatal with the base metadata.
            fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
        }
        // The IDLE state that follows an error must not fire a second stop.
        skipStateChangedIdle = true
        Log.Analytics.debug("onPlayerError: $error")
    }

    private fun mediaCodecDecoderException(
        classError: String?,
        errorCodeString: String,
        errorCodeMetadata: JSONObject?,
        mediaCodecDecoderException: MediaCodecDecoderException,
    ) {
        // Adds codec details when present, then reports the error as fatal.
        mediaCodecDecoderException.codecInfo?.let { errorCodeMetadata?.put("codecInfo", it) }
        mediaCodecDecoderException.diagnosticInfo?.let { errorCodeMetadata?.put("diagnosticInfo", it) }
        fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
    }

    private fun mediaCodecRendererDecoderInitializationException(
        classError: String?,
        errorCodeString: String,
        errorCodeMetadata: JSONObject?,
        mediaCodecRendererDecoderInitializationException: MediaCodecRenderer.DecoderInitializationException,
    ) {
        // Adds decoder details and the MIME type and secure-decoder flag when present.
        mediaCodecRendererDecoderInitializationException.codecInfo?.let { errorCodeMetadata?.put("codecInfo", it) }
        mediaCodecRendererDecoderInitializationException.diagnosticInfo?.let { errorCodeMetadata?.put("diagnosticInfo", it) }
        errorCodeMetadata?.put("mimeType", mediaCodecRendererDecoderInitializationException.mimeType)
        errorCodeMetadata?.put("secureDecoderRequired", mediaCodecRendererDecoderInitializationException.secureDecoderRequired)
        fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
    }

    private fun mediaCodecCryptoException(
        classError: String?,
        errorCodeString: String,
        errorCodeMetadata: JSONObject?,
        specificException: MediaCodec.CryptoException,
    ) {
        // The code string uses the MediaDrmErrorCodes name whose errorCode matches. An unmatched
        // code reads "null (n)".
        val mediaDrmErrorString = MediaDrmErrorCodes.values().find { it.errorCode == specificException.getErrorCode() }?.name
        val mediaDrmErrorCodeString = "$mediaDrmErrorString (${specificException.getErrorCode()})"
        // Only an output-protection failure reads the HDCP level, from a Widevine MediaDrm opened
        // for that purpose.
        if(specificException.getErrorCode() == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION){
            try {
                val mediaDrm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    MediaDrm(C.WIDEVINE_UUID)
                } else null

                // Either a numeric level (API 28+) or an HDCPLevelCodes value
                val hdcpLevel: Any = mediaDrm?.let {
                    when {
                        // From API 28 the level is numeric, or MediaDrm.HDCP_LEVEL_UNKNOWN if the
                        // read throws. Older levels map the property string to HDCPLevelCodes.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                            runCatching {
                                mediaDrm.connectedHdcpLevel
                            }.getOrDefault(MediaDrm.HDCP_LEVEL_UNKNOWN)
                        }
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 -> {
                            when (mediaDrm.getPropertyString("hdcpLevel")){
                                "Disconnected" -> HDCPLevelCodes.HDCP_NO_DIGITAL_OUTPUT
                                "HDCP-1.x" -> HDCPLevelCodes.HDCP_V1
                                "HDCP-2.0", "HDCP-2" -> HDCPLevelCodes.HDCP_V2
                                "HDCP-2.1" -> HDCPLevelCodes.HDCP_V2_1
                                "HDCP-2.2" -> HDCPLevelCodes.HDCP_V2_2
                                "HDCP-2.3" -> HDCPLevelCodes.HDCP_V2_3
                                "Unprotected" -> HDCPLevelCodes.HDCP_NONE
                                else -> HDCPLevelCodes.HDCP_LEVEL_UNKNOWN
                            }
                        }
                        else -> {
                            HDCPLevelCodes.HDCP_LEVEL_UNKNOWN
                        }
                    }
                } ?: HDCPLevelCodes.HDCP_LEVEL_UNKNOWN

                when {
                    // Frees the MediaDrm with the call each API level offers.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> mediaDrm?.close()
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 -> mediaDrm?.release()
                }

                // Matches an enum value directly or by its numeric level. An unmatched value adds
                // no hdcpLevel key.
                val hdcpLevelName: String? = HDCPLevelCodes.values().find { it == hdcpLevel || it.level == (hdcpLevel as? Int) }?.name
                hdcpLevelName?.let { errorCodeMetadata?.put("hdcpLevel", it) }
            } catch (e: Exception) {
                // The HDCP level is optional metadata; the error is reported anyway
            }
        }
        // Reported with the DRM code string in place of the playback error code.
        fireFatalError(classError, mediaDrmErrorCodeString, errorCodeMetadata.toString())
    }

    private fun exoTimeoutException(
        classError: String?,
        errorCodeName: String,
        errorCodeMetadata: JSONObject?,
        specificException: ExoTimeoutException,
    ) {
        // Uses the code name with the timeout operation in place of the numeric code.
        val errorCodeString = "$errorCodeName (${specificException.timeoutOperation})"
        fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
    }

    private fun invalidResponseCodeException(
        classError: String?,
        errorCodeString: String,
        errorCodeMetadata: JSONObject?,
        specificException: HttpDataSource.InvalidResponseCodeException,
    ) {
        // Adds the URI, the response message and the status code, for example 404. This error is
        // non-fatal.
        errorCodeMetadata?.put("dataSpec.uri", specificException.dataSpec.uri)
        specificException.responseMessage?.let { errorCodeMetadata?.put("responseMessage", it) }
        errorCodeMetadata?.put("responseCode", specificException.responseCode)
        fireError(classError, errorCodeString, errorCodeMetadata.toString())
    }

    private fun unrecognizedInputFormatException(
        classError: String?,
        errorCodeString: String,
        errorCodeMetadata: JSONObject?,
        specificException: UnrecognizedInputFormatException,
    ) {
        // Adds the URI of the input whose format was not recognized, then reports it as fatal.
        errorCodeMetadata?.put("uri", specificException.uri)
        fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
    }

    private fun httpDataSourceException(
        classError: String?,
        errorCodeString: String,
        errorCodeMetadata: JSONObject?,
        specificException: HttpDataSource.HttpDataSourceException,
    ) {
        errorCodeMetadata?.put("dataSpec.uri", specificException.dataSpec.uri)
        // Tags the failed operation as OPEN, READ or CLOSE and reports each as fatal.
        when (specificException.type) {
            HttpDataSource.HttpDataSourceException.TYPE_OPEN -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "OPEN")
                fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
            }
            HttpDataSource.HttpDataSourceException.TYPE_READ -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "READ")
                fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
            }
            HttpDataSource.HttpDataSourceException.TYPE_CLOSE -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "CLOSE")
                fireFatalError(classError, errorCodeString, errorCodeMetadata.toString())
            }
        }
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // Counts add up, so reports of 3 then 5 give 8.
        this.droppedFrames += droppedFrames
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // Bytes add up while the rate is replaced by the newest estimate.
        totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Kept until the next format change or reset; getAudioCodec returns it.
        _audioCodec = format.codecs
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Kept until the next format change or reset; getVideoCodec returns it.
        _videoCodec = format.codecs
    }

    private fun skipBufferDueToAudio(){
        // The window opens before the event name is set; only the timer task and
        // stateChangedBuffering clear the name.
        if (!legacyBufferBehaviour) return

        legacySkipNextBufferInsideTimePeriod()

        if (fireRelatedEventBufferBehaviour) {
            lastRelevantEvent = "skipBufferDueToAudio"
        }
    }

    private fun skipBufferDueToDiscontinuity(){
        if (!legacyBufferBehaviour) return

        // Same as skipBufferDueToAudio, but tagged with the discontinuity event name.
        legacySkipNextBufferInsideTimePeriod()

        if (fireRelatedEventBufferBehaviour) {
            lastRelevantEvent = "skipBufferDueToDiscontinuity"
        }
    }

    /**
     * Synchronized on the adapter, as is the timer task, so opening and expiring a window never
     * interleave.
     */
    @Synchronized
    fun legacySkipNextBufferInsideTimePeriod(period: Long = 1000){
        if (!legacyBufferBehaviour) return

        // A new call cancels the running window and starts a full period. Calls at 0 ms and 600 ms
        // with the default 1000 ms end the window at 1600 ms.
        skipNextBufferTimer?.cancel()
        skipNextBufferTimer = null
        skipNextBuffer = true

        Log.Analytics.debug("Skip Next Buffer inside TimePeriod: $period");

        // Each window gets its own named, non-daemon timer thread.
        val timer = Timer("skipNextBufferPeriodTask", false)
        this.skipNextBufferTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() = synchronized(this@Media3ExoPlayerAdapter) {
                // A window opened since this one was scheduled keeps its flags and its timer.
                if (skipNextBufferTimer === timer) {
                    skipNextBuffer = false
                    lastRelevantEvent = null
                }
                // Canceling after the single run ends the timer's thread.
                timer.cancel()
            }
        }, period)
    }

    //region PlayerInfo
    override fun getPlayerName(): String? {
        return "Media3ExoPlayer"
    }

    override fun getAdapterVersion(): String {
        return "7.3.9"
    }

    /**
     * Reads the public static VERSION field by reflection. If that fails, it scans the declared
     * static final String fields for one whose value looks like three dot-separated numbers with
     * an optional dash suffix. If both fail, it uses "1.0.0".
     */
    override fun getPlayerVersion(): String? {
        val version =  runCatching {
            MediaLibraryInfo::class.java.getField("VERSION").get(null) as String
        }.getOrNull() ?: runCatching {
            val versionRegex = Regex("""\d+\.\d+\.\d+(?:-[a-zA-Z0-9]+)?""")
            MediaLibraryInfo::class.java.declaredFields
                .firstOrNull { field ->
                    field.type == String::class.java &&
                            Modifier.isStatic(field.modifiers) &&
                            Modifier.isFinal(field.modifiers) &&
                            runCatching {
                                field.isAccessible = true
                                val value = field.get(null) as? String
                                value != null && versionRegex.matches(value)
                            }.getOrDefault(false)
                }?.let { matchedField -> matchedField.get(null) as String }
        }.getOrNull() ?: "1.0.0"

        return "Media3ExoPlayer-$version"
    }

    override fun getTitle(): String? {
        // Returns null when there is no current item or it has no title.
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentMediaItem?.mediaMetadata?.title?.toString()
        }
    }

    override fun getResource(): String? {
        // Returns the URI of the current item's local configuration, or null.
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentMediaItem?.localConfiguration?.uri?.toString()
        }
    }

    override fun getRendition(): String? {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            // Built from the current video format's height, width and bitrate; null when there is
            // no video format.
            player?.videoFormat?.let {
                StringUtil.rendition(it.height, it.width, it.bitrate)
            }
        }
    }

    /**
     * Last content position in ms. While an ad plays it is not refreshed, so the playhead does not
     * jump to the ad's position.
     */
    var lastPosition: Long = 0L

    /**
     * Returns -1.0 for any live view. Otherwise it returns ms / 1000: a position of 12345 gives
     * 12.345.
     */
    override fun getPlayhead(): Double? {
        if (videoAdapter?.isLive == true) {
            return -1.0
        }

        TaskUtil.runSyncIn(player?.applicationLooper) {
            if (!isExoPlayerPlayingAd()) {
                player?.let {
                    lastPosition = it.currentPosition
                }
            }
        }

        return lastPosition / 1000.0
    }

    /**
     * Starts playhead reporting from zero until the next read from the player.
     */
    open fun resetPlayhead(){
        lastPosition = 0L
    }

    override fun getPlayRate(): Double? {
        // Paused reports 0.0. Otherwise it reports the player's speed, or 1.0 when there is no
        // player.
        return if (flags.isPaused().get()) {
            0.0
        } else {
            TaskUtil.runSyncIn(player?.applicationLooper) {
                player?.playbackParameters?.speed?.toDouble() ?: 1.0
            }
        }
    }

    override fun getThroughput(): Long {
        // The meter's estimate comes first, then a positive analytics estimate, else -1.
        return bandwidthMeter?.bitrateEstimate ?: if (bitrateEstimate > 0) {
            bitrateEstimate
        } else -1
    }

    /**
     * Checks every format of the current track groups. The result is true only with some audio and
     * no video, and false when there is no player.
     */
    fun isOnlyAudio(): Boolean {
        return TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.currentTrackGroups?.let { trackGroups ->
                var hasVideo = false
                var hasAudio = false
                for (i in 0 until trackGroups.length) {
                    val trackGroup = trackGroups.get(i)
                    for (j in 0 until trackGroup.length) {
                        val format: Format = trackGroup.getFormat(j)
                        if (format.sampleMimeType?.startsWith("video") == true) {
                            hasVideo = true
                        } else if (format.sampleMimeType?.startsWith("audio") == true) {
                            hasAudio = true
                        }
                    }
                }
                hasAudio && !hasVideo
            }
        } ?: false
    }

    override fun getBitrate(): Long {
        // Uses the video bitrate first. The audio bitrate is tried only when there is no video
        // format and the content is audio-only.
        val bitrate: Long? = TaskUtil.runSyncIn(player?.applicationLooper) {
            player?.videoFormat?.bitrate?.toLong()
        } ?: if (isOnlyAudio()) {
            TaskUtil.runSyncIn(player?.applicationLooper) {
                player?.audioFormat?.bitrate?.toLong()
            }
        } else null

        // Values of zero or less, such as Format.NO_VALUE, become -1, so a video format with an
        // unset bitrate gives -1 without trying audio.
        lastBitrate = bitrate?.takeIf { it > 0 }
        return lastBitrate ?: -1
    }

    /**
     * The last audio input format wins over the base value.
     */
    override fun getAudioCodec(): String? = _audioCodec ?: super.getAudioCodec()

    open fun getVideoCodec(): String? = _videoCodec

    override fun getDuration(): Double? {
        // C.TIME_UNSET or a missing player falls back to the base duration. Otherwise ms becomes
        // seconds: 90000 gives 90.0.
        val duration: Long? = player?.let { player ->
            TaskUtil.runSyncIn(player.applicationLooper) {
                player.duration
            }
        }

        return when {
            duration != null && duration != C.TIME_UNSET -> duration / 1000.0
            else -> super.getDuration()
        }
    }
    /**
     * Returns false when there is no player.
     */
    override fun isLive(): Boolean {
        return player?.let {
            TaskUtil.runSyncIn(it.applicationLooper) {
                it.isCurrentMediaItemLive
            }
        } ?: false
    }

    override fun getFramesPerSecond(): Double? {
        return player?.let {
            TaskUtil.runSyncIn(it.applicationLooper) {
                it.videoFormat?.frameRate?.toDouble()
            }
        }
    }

    /**
     * Null at zero, so fireStop leaves the key out.
     */
    override fun getDroppedFrames(): Int? = droppedFrames.takeIf { it > 0 }

    /**
     * Reported only for a live view, as the raw live offset without conversion to seconds.
     */
    override fun getLatency(): Double? {
        if (player != null && videoAdapter?.isLive == true) {
            return TaskUtil.runSyncIn(player!!.applicationLooper) {
                player!!.currentLiveOffset.toDouble()
            }
        }

        return null
    }

    /**
     * Declared public so fireStopAfterAdBreakStop can be called on this adapter from outside its
     * class hierarchy.
     */
    public override fun fireStopAfterAdBreakStop() {
        super.fireStopAfterAdBreakStop()
    }

    /**
     * Open; by default it reports the content resource.
     */
    open fun getAdResource(): String? = getResource()
}
