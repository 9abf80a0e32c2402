package pro.dorlebex.app

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Runs bridge work on a single daemon background thread.
 */
object BridgeWorker {
    /**
     * One thread runs tasks one at a time in submission order. The daemon flag stops it from
     * keeping the JVM alive.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "dorlebex-bridge").apply { isDaemon = true }
    }

    /** False only when the executor rejects the task. */
    fun post(task: Runnable): Boolean = try {
        exec.execute(task)
        true
    } catch (_: RejectedExecutionException) {
        // Returns false instead of throwing, so callers choose how to report it.
        false
    }
}
