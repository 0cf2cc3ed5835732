package io.evbenor.core.observability

import io.evbenor.core.controllers.IControllerContainer

/**
 * Keeps the latest trace lines in memory and prints each one. It is built before most
 * controllers, so neither the constructor nor init reads the container.
 */
internal class LoggerController(
    @Suppress("unused") private val controllerContainer: IControllerContainer
) : ILoggerController {
    private val lines = ArrayDeque<String>()

    @Volatile
    private var context: String = ""

    /**
     * The kept lines, oldest first; at most [MAX_LINES].
     */
    val traceLines: List<String>
        get() = synchronized(lines) { lines.toList() }

    fun init() {
        synchronized(lines) { lines.clear() }
        context = ""
    }

    override fun traceLog(message: String) = trace("INFO", message)

    override fun traceWarning(message: String) = trace("WARN", message)

    override fun traceError(message: String) = trace("ERROR", message)

    override fun setPostInitInfo(organizationId: String, roomName: String) {
        context = "org=$organizationId room=$roomName "
    }

    private fun trace(level: String, message: String) {
        val line = "[$level] $context$message"
        synchronized(lines) {
            if (lines.size == MAX_LINES) lines.removeFirst()
            lines.addLast(line)
        }
        println("MeetingCore | $line")
    }

    private companion object {
        const val MAX_LINES = 500
    }
}
