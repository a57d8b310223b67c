// Stand-in for the analytics SDK (not the maker's code): a repeating timer on its own thread.
package com.npaw.core.util

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {

    interface TimerEventListener {
        /** [delta] is the time in ms since the previous tick (or since start). */
        fun onTimerEvent(delta: Long)
    }

    @Volatile
    private var thread: Thread? = null

    /** Starts ticking every intervalMs; does nothing while already running. */
    fun start() {
        if (thread != null) return
        thread = Thread {
            var last = System.currentTimeMillis()
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(intervalMs)
                    val now = System.currentTimeMillis()
                    listener.onTimerEvent(now - last)
                    last = now
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        thread?.interrupt()
        thread = null
    }

    fun destroy() = stop()
}
