package com.npaw.media3.exoplayer.example

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.npaw.analytics.video.VideoAdapter
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter
import com.npaw.media3.exoplayer.Media3ExoPlayerBalancer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The host's part, run under Robolectric (Android's host here) by the README's example command:
 * serves a WAV file that it makes, and a missing path, on 127.0.0.1; plays both through a real
 * ExoPlayer with the adapter handed to the analytics SDK stand-in, and prints what the SDK received.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/clip.wav") MockResponse().setBody(Buffer().write(wav(1))) else MockResponse().setResponseCode(404)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)

        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication())
            .setMediaSourceFactory(Media3ExoPlayerBalancer(null).getMediaSourceFactory())
            .build()
        val video = VideoAdapter()
        video.adapter = Media3ExoPlayerAdapter(RuntimeEnvironment.getApplication(), player)

        for (path in listOf("/clip.wav", "/missing.wav")) {
            println("== playing ${server.url(path)}")
            player.setMediaItem(MediaItem.fromUri(server.url(path).toString()))
            player.prepare()
            player.play()
            playUntil { player.playbackState == Player.STATE_ENDED || player.playerError != null }
            ShadowLog.getLogsForTag("AnalyticsService").forEach { println(it.msg) }
            ShadowLog.clear()
        }
        video.adapter?.unregisterListeners()
        player.release()
        server.shutdown()
    }

    companion object {
        /** A 16-bit mono PCM WAV file of the given seconds at 8 kHz: a 440 Hz tone. */
        fun wav(seconds: Int): ByteArray {
            val samples = 8000 * seconds
            val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) buffer.putShort((8000 * Math.sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
            return buffer.array()
        }

        /** Idles the main looper (where player callbacks arrive) until done, for at most 10 s. */
        fun playUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
        }
    }
}
