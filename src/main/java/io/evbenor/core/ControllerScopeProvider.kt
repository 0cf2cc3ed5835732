package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Gives each instance its own serial scope: one thread, so the coroutines launched on it run one
 * after the other, and a failing coroutine does not cancel the others.
 */
open class ControllerScopeProvider {
    /**
     * Runs on this instance's own single thread. The thread is a daemon, created on the first
     * launch, so an idle instance holds no thread and none keeps the process alive.
     */
    val serialScope: CoroutineScope = CoroutineScope(
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "${javaClass.simpleName}-serial-${threadCount.incrementAndGet()}").apply {
                isDaemon = true
            }
        }.asCoroutineDispatcher() + SupervisorJob()
    )

    private companion object {
        val threadCount = AtomicInteger()
    }
}
