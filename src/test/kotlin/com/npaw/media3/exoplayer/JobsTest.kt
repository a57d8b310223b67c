/*
 * Drives a real ExoPlayer, built by PlayerTestBase with the adapter attached, through whole
 * playbacks of the served WAV clip, and checks which analytics events the adapter makes the SDK
 * log, and in what order. Most tests play to the end or to an error with playUntil, which idles
 * the main looper where player callbacks arrive. The ad and legacy-buffer tests instead call the
 * adapter's callbacks directly, so the event order there follows only the order of those calls.
 * Events are read from the log by adapter id, so the ad adapter's events are listed apart from the
 * content's.
 */
package com.npaw.media3.exoplayer

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.balancer.NPAWBalancer
import com.npaw.media3.exoplayer.example.Example.Companion.playUntil
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a job of shared/JOBS.md, through a real ExoPlayer as an app joins the adapter. */
class JobsTest : PlayerTestBase() {

    /**
     * Queues the paths as one playlist and idles until the player ends or records an error;
     * playUntil gives up after 10 s without failing, so a stall shows up as a wrong event list
     * rather than a hang.
     */
    private fun playToEnd(vararg paths: String) {
        player.setMediaItems(paths.map { item(it) })
        player.prepare()
        player.play()
        playUntil { player.playbackState == Player.STATE_ENDED || player.playerError != null }
    }

    @Test
    fun attachAndDetach() {
        player.setMediaItem(item())
        player.prepare()
        // Prepares without play() and waits only for counted bytes, so this shows the adapter gets
        // loading callbacks as soon as it is attached.
        playUntil { adapter.totalBytesAccumulated > 0 }
        assertTrue(adapter.totalBytesAccumulated > 0) // reached as AnalyticsListener
        playToEnd("/clip.wav")
        assertEquals(listOf("start", "join", "stop"), events())
        adapter.unregisterListeners()
        // After unregistering, a second full playback must add nothing: the count stays at the
        // three events of the first run.
        playToEnd("/clip.wav")
        assertEquals(3, events().size)
    }

    @Test
    fun viewLifecycleOverAPlaylist() {
        playToEnd("/clip.wav", "/clip.wav")
        // The second item's join comes from the join timer: the player stays READY across items.
        assertEquals(listOf("start", "join", "stop", "start", "join", "stop"), events())
        // The two stops are expected to differ: the first carries playhead -1 and a bitrate, the
        // second a playhead of 3-point-something seconds, the length of the 3-second clip both
        // items play.
        assertEquals("stop params={playhead=-1, bitrate=", sent()[2].take(34))
        assertEquals("stop params={playhead=3.", sent()[5].take(24))
    }

    @Test
    fun missingMediaIsAnErrorAndTheIdleAfterItNoStop() {
        playToEnd("/missing.wav")
        // A 404 leaves the player IDLE; the expected list has no stop, so the move to IDLE after
        // the error must not fire one.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(listOf("start", "error"), events())
        assertTrue(sent()[1].contains("\"responseCode\":404"))
        assertTrue(sent()[1].contains("\"error.trace\":\"androidx.media3.exoplayer.ExoPlaybackException"))
    }

    @Test
    fun playerInfo() {
        player.setMediaItem(item().buildUpon().setMediaMetadata(MediaMetadata.Builder().setTitle("Tone").build()).build())
        player.prepare()
        playUntil { player.playbackState == Player.STATE_READY && adapter.bitrateEstimate > 0 }
        player.play()
        assertEquals(1.0, adapter.getPlayRate()!!, 0.0)
        // 3.0 is the three seconds of wav(3) served by PlayerTestBase; the expected 128000 bitrate
        // is 8000 samples/s × 16 bits × 1 channel.
        assertEquals(3.0, adapter.getDuration()!!, 0.0)
        assertEquals(128000L, adapter.getBitrate()) // audio only: the audio bitrate
        assertEquals("Tone", adapter.getTitle())
        assertEquals(server.url("/clip.wav").toString(), adapter.getResource())
        assertEquals(adapter.getResource(), adapter.getAdResource())
        assertEquals(adapter.bitrateEstimate, adapter.getThroughput())
        assertTrue(adapter.totalBytesAccumulated > 0)
        assertEquals(false, adapter.isLive())
        assertEquals(null, adapter.getLatency())
        assertEquals("Media3ExoPlayer-1.8.0", adapter.getPlayerVersion())
        // The playhead is read only once the position has moved, since play() was called just
        // before.
        playUntil { player.currentPosition > 0 }
        assertTrue(adapter.getPlayhead()!! > 0)
    }

    @Test
    fun adBreakRoutingAndDeferredStop() {
        // A bare PlayerAdapter with no player serves as the ad adapter; it is started and joined
        // by hand so that it accepts buffer events.
        val ads = PlayerAdapter<Any>(null, null)
        video.adAdapter = ads
        ads.fireStart()
        ads.fireJoin()
        // With custom ad management on, the buffer events inside the ad break are expected on the
        // ad adapter, and the ENDED stop is held until fireAdBreakStop.
        adapter.isCustomAdManagementEnabled = true
        playWhenReady(true)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        video.fireAdBreakStart()
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        adapter.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(listOf("start", "join"), events())
        assertEquals(listOf("start", "join", "bufferBegin", "bufferEnd"), events(ads))
        video.fireAdBreakStop()
        assertEquals(listOf("start", "join", "stop"), events())
    }

    @Test
    fun legacyBufferSkippedAfterAudioEnabled() {
        // With legacy mode enabled by true, the BUFFERING right after audio is enabled is expected
        // to be swallowed as skipBufferDueToAudio; READY then fires no bufferEnd, and the next
        // BUFFERING gives a normal bufferBegin.
        adapter.enableLegacyBufferBehaviour(true)
        playWhenReady(true)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        adapter.onEvents(player, audioEnabled())
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        adapter.onPlaybackStateChanged(Player.STATE_READY)
        adapter.onPlaybackStateChanged(Player.STATE_BUFFERING)
        assertEquals(listOf("start", "join", "skipBufferDueToAudio", "bufferBegin"), events())
    }

    @Test
    fun balancerClientCarriesRequestsAndHeaders() {
        val seen = mutableListOf<String>()
        // Records each path the custom client carries, to prove that media requests go through the
        // balancer's OkHttpClient.
        val client = OkHttpClient.Builder().addInterceptor { seen += it.request().url.encodedPath; it.proceed(it.request()) }.build()
        val balancer = Media3ExoPlayerBalancer(NPAWBalancer(NPAWBalancer.Balancer(client)))
        player.setMediaSource(DefaultMediaSourceFactory(balancer.getDataSourceFactory(mapOf("X-View" to "v1"))).createMediaSource(item()))
        player.prepare()
        player.play()
        playUntil { player.playbackState == Player.STATE_ENDED }
        // The header given to getDataSourceFactory must reach the server on the first request.
        assertEquals("v1", server.takeRequest().getHeader("X-View"))
        assertTrue(seen.contains("/clip.wav"))
        assertEquals(listOf("start", "join", "stop"), events())
    }
}
