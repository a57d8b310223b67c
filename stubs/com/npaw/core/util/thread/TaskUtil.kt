// Stand-in for the analytics SDK (not the maker's code): runs blocks on a looper's thread.
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

object TaskUtil {
    /**
     * Runs block on the looper's thread and waits for its result. It runs at once when the looper
     * is null or belongs to the current thread, so nested calls do not wait on themselves.
     */
    fun <T> runSyncIn(looper: Looper?, block: () -> T): T {
        if (looper == null || looper == Looper.myLooper()) return block()
        val task = FutureTask(Callable(block))
        Handler(looper).post(task)
        return task.get()
    }
}
