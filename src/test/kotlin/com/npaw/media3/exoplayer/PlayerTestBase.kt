/*
 * Gives each test a fresh MockWebServer on a free loopback port, serving a 3-second WAV at
 * /clip.wav and 404 elsewhere, a real ExoPlayer built with the balancer's media source factory,
 * and a Media3ExoPlayerAdapter handed to a VideoAdapter. The helpers read back what the SDK logged
 * under the tag AnalyticsService, split by adapter id, and build the callback arguments that
 * RulesTest passes to the adapter by hand.
 */
package com.npaw.media3.exoplayer

import android.util.SparseArray
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.ExoPlayer
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.media3.exoplayer.example.Example.Companion.wav
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** A real ExoPlayer with the adapter attached and handed to the SDK stand-in; media on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTestBase {
    val server = MockWebServer()
    lateinit var player: ExoPlayer
    lateinit var adapter: Media3ExoPlayerAdapter
    val video = VideoAdapter()

    @Before
    fun attach() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                // The body takes a while, so that a transfer spans the main looper's clock steps and
                // the bandwidth meter reports it.
                if (request.path != "/clip.wav") MockResponse().setResponseCode(404)
                else MockResponse().setBody(Buffer().write(wav(3))).setBodyDelay(100, TimeUnit.MILLISECONDS)
        }
        // Port 0 lets the system pick a free port; item() and the tests build every URL from
        // server.url, so no port is fixed.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        player = ExoPlayer.Builder(RuntimeEnvironment.getApplication())
            .setMediaSourceFactory(Media3ExoPlayerBalancer(null).getMediaSourceFactory()).build()
        adapter = Media3ExoPlayerAdapter(RuntimeEnvironment.getApplication(), player)
        // Setting the adapter also points its videoAdapter back at this VideoAdapter, which the
        // ad-break and live checks read.
        video.adapter = adapter
    }

    @After
    fun detach() {
        // Also runs after a test has already unregistered, as attachAndDetach does, so a second
        // unregisterListeners call must be harmless.
        adapter.unregisterListeners()
        player.release()
        server.shutdown()
    }

    fun item(path: String = "/clip.wav") = MediaItem.fromUri(server.url(path).toString())

    /** The events that the stand-in sent for [from], each as "name params=... info=...". */
    fun sent(from: PlayerAdapter<*> = adapter) =
        ShadowLog.getLogsForTag("AnalyticsService").map { it.msg }.filter { it.startsWith(from.adapterId + " ") }
            .map { it.substringAfter(" ") }

    /**
     * Keeps only the event name, the text before the first space: "stop params={...}" gives
     * "stop".
     */
    fun events(from: PlayerAdapter<*> = adapter) = sent(from).map { it.substringBefore(" ") }

    /**
     * Calls the listener callback directly with a user-request reason; the real player's
     * playWhenReady is left as it is.
     */
    fun playWhenReady(value: Boolean) = adapter.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)

    /**
     * An EventTime of empty timelines and zero times, passed to callbacks that require one.
     */
    val eventTime = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0)

    /**
     * An Events set holding only EVENT_AUDIO_ENABLED with its EventTime, the form onEvents
     * receives when audio is enabled.
     */
    fun audioEnabled() = AnalyticsListener.Events(
        FlagSet.Builder().add(AnalyticsListener.EVENT_AUDIO_ENABLED).build(),
        SparseArray<AnalyticsListener.EventTime>().apply { put(AnalyticsListener.EVENT_AUDIO_ENABLED, eventTime) },
    )
}
