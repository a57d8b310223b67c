/*
 * Feeds the adapter's player callbacks directly, mostly without playing media, and checks the
 * events, params and player info that reach the SDK log. Each test starts from a fresh adapter
 * whose flags follow the SDK's rules, so an event fires only when allowed: join needs start,
 * pause, buffer and seek need join, and stop clears every flag. The error test installs a MediaDrm
 * shadow so that a connected HDCP level can be read under Robolectric.
 */
package com.npaw.media3.exoplayer

import android.media.MediaCodec.CryptoException
import android.media.MediaDrm
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoTimeoutException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.balancer.NPAWBalancer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/** The rules and branches that the jobs rest on, fed through the adapter's player callbacks. */
class RulesTest : PlayerTestBase() {
    /**
     * A PositionInfo with no window or period and zero positions, the same for every
     * discontinuity; only the reason differs between calls.
     */
    private val position = Player.PositionInfo(null, 0, null, null, 0, 0, 0, C.INDEX_UNSET, C.INDEX_UNSET)

    /**
     * playWhenReady(true) followed by READY is expected to log start and then join.
     */
    private fun startAndJoin() {
        playWhenReady(true)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
    }

    private fun discontinuity(reason: Int) = adapter.onPositionDiscontinuity(position, position, reason)

    @Test
    fun pauseResumeBufferSeekAndIdle() {
        startAndJoin()
        playWhenReady(false)
        assertEquals(0.0, adapter.getPlayRate()!!, 0.0)
        playWhenReady(true)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        // A seek discontinuity is expected to give seekBegin and the next READY seekEnd; the IDLE
        // after that gives stop.
        discontinuity(Player.DISCONTINUITY_REASON_SEEK)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        adapter.onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals(listOf("start", "join", "pause", "resume", "bufferBegin", "bufferEnd", "seekBegin", "seekEnd", "stop"), events())
    }

    @Test
    fun removalsAndStopParams() {
        playWhenReady(true)
        // The one-shot flag swallows the first removal and the lasting flag the second, so only
        // start is logged; clearing the lasting flag is expected to clear the one-shot flag too,
        // so the third removal stops.
        adapter.ignoreNextMediaItemRemoval = true
        discontinuity(Player.DISCONTINUITY_REASON_REMOVE)
        adapter.ignoreMediaItemRemovals = true
        discontinuity(Player.DISCONTINUITY_REASON_REMOVE)
        assertEquals(listOf("start"), events())
        adapter.ignoreNextMediaItemRemoval = true
        adapter.ignoreMediaItemRemovals = false // clears the one-shot skip too
        discontinuity(Player.DISCONTINUITY_REASON_REMOVE)
        // A stop from a removal is expected to carry playhead -1 and bitrate -1 as params.
        assertEquals("stop params={playhead=-1, bitrate=-1}", sent()[1].substringBefore(" info"))

        playWhenReady(true)
        // Total bytes and dropped frames are expected to be added to the stop params after the
        // caller's own bitrate, and the stop resets them: dropped frames to null, accumulated
        // bytes to 0 and throughput to -1.
        adapter.totalBytes = 77
        adapter.onDroppedVideoFrames(eventTime, 5, 0)
        adapter.onBandwidthEstimate(eventTime, 10, 1000, 5000)
        adapter.fireStop(mutableMapOf("bitrate" to "9"))
        assertEquals("stop params={bitrate=9, totalBytes=77, playhead=0.0, droppedFrames=5}", sent()[3].substringBefore(" info"))
        assertNull(adapter.getDroppedFrames())
        assertEquals(0L, adapter.totalBytesAccumulated)
        assertEquals(-1L, adapter.getThroughput())
    }

    @Test
    fun playerInfoValues() {
        assertEquals(-1L, adapter.getBitrate())
        assertNull(adapter.getDuration()) // unset: the base value
        assertNull(adapter.getDroppedFrames())
        adapter.onDroppedVideoFrames(eventTime, 2, 0)
        assertEquals(2, adapter.getDroppedFrames())
        assertEquals(-1L, adapter.getThroughput())
        // The last argument, the bitrate estimate, becomes the throughput: 5000, not the 1000
        // bytes loaded.
        adapter.onBandwidthEstimate(eventTime, 10, 1000, 5000)
        assertEquals(5000L, adapter.getThroughput())
        // Once a bandwidth meter is set, throughput is expected from its estimate, 123, in place
        // of the last reported 5000.
        adapter.bandwidthMeter = DefaultBandwidthMeter.Builder(RuntimeEnvironment.getApplication()).setInitialBitrateEstimate(123).build()
        assertEquals(123L, adapter.getThroughput())
        assertEquals(0.0, adapter.getPlayhead()!!, 0.0)
        assertNull(adapter.getLatency())
        // With live set on the VideoAdapter, playhead is expected as -1 and latency as
        // C.TIME_UNSET as a double, where non-live gave 0.0 and null.
        video.isLive = true
        assertEquals(-1.0, adapter.getPlayhead()!!, 0.0)
        assertEquals(C.TIME_UNSET.toDouble(), adapter.getLatency()!!, 0.0)
    }

    /** A connected HDCP level that can be read, as on a device. */
    @Implements(MediaDrm::class)
    class ShadowHdcpMediaDrm {
        /**
         * Returns HDCP_V2_2 for every MediaDrm, so the insufficient-output-protection case expects
         * hdcpLevel written as the HDCPLevelCodes name HDCP_V2_2.
         */
        @Implementation
        fun getConnectedHdcpLevel() = MediaDrm.HDCP_V2_2
    }

    @Test
    @Config(shadows = [ShadowHdcpMediaDrm::class])
    fun errorBranches() {
        val uri = Uri.parse(server.url("/x").toString())
        val spec = DataSpec(uri)
        // Each cause is wrapped in the same PlaybackException with ERROR_CODE_TIMEOUT; each pair
        // holds text that the error line must contain for that cause type.
        val cases = listOf(
            InvalidResponseCodeException(404, "Not Found", null, mapOf(), spec, ByteArray(0)) to "\"responseCode\":404",
            BehindLiveWindowException() to "error.message",
            HttpDataSourceException(spec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN) to "\"HttpDataSourceException.type\":\"OPEN\"",
            HttpDataSourceException(spec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_READ) to "\"HttpDataSourceException.type\":\"READ\"",
            HttpDataSourceException(spec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_CLOSE) to "\"HttpDataSourceException.type\":\"CLOSE\"",
            UnrecognizedInputFormatException("x", uri, listOf()) to "\"uri\":",
            DecoderInitializationException(Format.Builder().setSampleMimeType("audio/mp4a-latm").build(), null, true, -1) to "\"secureDecoderRequired\":true",
            CryptoException(CryptoException.ERROR_NO_KEY, "x") to "msg=ERROR_NO_KEY (1)",
            CryptoException(CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION, "x") to "\"hdcpLevel\":\"HDCP_V2_2\"",
            ExoTimeoutException(ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) to "msg=ERROR_CODE_TIMEOUT (1)",
            IllegalStateException("x") to "msg=ERROR_CODE_TIMEOUT (1003)",
        )
        // The log is cleared for each case so that single() sees one line; errorCode is expected
        // to be the cause's class name.
        cases.forEachIndexed { i, (cause, expected) ->
            ShadowLog.clear()
            adapter.onPlayerError(PlaybackException("boom", cause, PlaybackException.ERROR_CODE_TIMEOUT))
            val error = sent().single()
            assertTrue(error, error.startsWith("error params={errorCode=${cause.javaClass.name}, "))
            assertTrue(error, error.contains(expected) && error.contains("\"error.trace\":\"androidx.media3.common.PlaybackException: boom"))
            // Only the first two cases, the 404 and BehindLiveWindowException, are expected as
            // non-fatal; the fatal ones still log a single line because the stop that follows does
            // nothing on an adapter that never started.
            assertEquals(error, i > 1, error.contains("errorLevel=fatal"))
        }
    }

    @Test
    fun theIdleAfterAnErrorFiresNoStop() {
        startAndJoin()
        adapter.onPlayerError(PlaybackException("boom", BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        // The first IDLE after an error is expected to fire nothing; the second IDLE fires stop,
        // so only the one right after the error is skipped.
        adapter.onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals(listOf("start", "join", "error"), events())
        adapter.onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals("stop", events().last())
    }

    @Test
    fun adRouting() {
        val ads = PlayerAdapter<Any>(null, null)
        video.adAdapter = ads
        startAndJoin()
        ads.fireStart()
        ads.fireJoin()
        // While isPlayingAd is set, the pause is expected on the ad adapter, and ENDED is expected
        // to stop neither adapter.
        adapter.isPlayingAd = true
        playWhenReady(false)
        adapter.onPlaybackStateChanged(Player.STATE_ENDED)
        adapter.isPlayingAd = false
        playWhenReady(false)
        video.fireAdBreakStart()
        adapter.firePause() // already paused: to the ad adapter
        adapter.fireResume() // the ad adapter is paused: to it
        // The second resume reaches the content adapter because the ad adapter is no longer
        // paused; the error during the ad break is expected on the ad adapter.
        adapter.fireResume()
        adapter.onPlayerError(PlaybackException("boom", BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        assertEquals(listOf("start", "join", "pause", "resume"), events())
        assertEquals(listOf("start", "join", "pause", "resume", "error"), events(ads))
        video.fireAdBreakStop()
        // With the ad break over, custom ad management on and all ads completed, ENDED is expected
        // to stop the content at once.
        adapter.isCustomAdManagementEnabled = true
        adapter.adsCompleted = true
        adapter.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals("stop", events().last())
    }

    @Test
    fun legacySkipWindow() {
        startAndJoin()
        // Outside legacy mode the skip window has no effect; in legacy mode a BUFFERING within the
        // 100 ms window is swallowed, and one after the 300 ms sleep fires bufferBegin.
        adapter.legacySkipNextBufferInsideTimePeriod(1000)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals("bufferBegin", events().last()) // not in legacy mode
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        adapter.enableLegacyBufferBehaviour()
        adapter.legacySkipNextBufferInsideTimePeriod(100)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(4, events().size) // swallowed
        adapter.legacySkipNextBufferInsideTimePeriod(100)
        // Sleeps past the 100 ms window on the wall clock, so the test takes real time.
        Thread.sleep(300)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals("bufferBegin", events().last()) // the window had closed
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        // With legacy mode enabled by true and an ad break running, a BUFFERING after an
        // auto-transition discontinuity is expected to log skipBufferDueToDiscontinuity in place
        // of bufferBegin.
        adapter.enableLegacyBufferBehaviour(true)
        video.fireAdBreakStart()
        discontinuity(Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd", "bufferBegin", "bufferEnd", "skipBufferDueToDiscontinuity"), events())
    }

    @Test
    fun balancerClients() {
        // Opens and closes one connection to /clip.wav through the balancer's data source, which
        // makes one server request.
        fun read(balancer: Media3ExoPlayerBalancer, headers: Map<String, String>? = null) =
            balancer.getDataSourceFactory(headers).createDataSource().run { open(DataSpec(Uri.parse(server.url("/clip.wav").toString()))); close() }
        read(Media3ExoPlayerBalancer(null))
        val logs = ShadowLog.getLogsForTag("Balancer").map { it.msg }
        // With no NPAWBalancer, the data source is expected to log under the tag Balancer that it
        // cannot intercept, naming the request, and the request still reaches the server.
        assertTrue(logs.contains("Cannot intercept requests with Balancer due to null reference"))
        assertTrue(logs.any { it.startsWith("Cannot intercept Request{method=GET, url=http://") })

        val custom = OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("X-Custom", "1").build()) }.build()
        read(Media3ExoPlayerBalancer(null).setCustomOkHttpClient(custom), mapOf("X-A" to "a"))
        // The first recorded request is the one from the read without a balancer, so it is
        // skipped; the second must carry both the custom client's header and the one passed in.
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("1", request.getHeader("X-Custom"))
        assertEquals("a", request.getHeader("X-A"))
        // With a balancer present, setCustomOkHttpClient is expected to hand the client to the
        // inner Balancer, replacing its null client.
        val npaw = NPAWBalancer(NPAWBalancer.Balancer(null))
        Media3ExoPlayerBalancer(npaw).setCustomOkHttpClient(custom)
        assertEquals(custom, npaw.balancer!!.client)
    }
}
