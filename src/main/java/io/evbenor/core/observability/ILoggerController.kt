package io.evbenor.core.observability

/**
 * Trace lines of one meeting, in three levels. Once setPostInitInfo has run, each line also names
 * the organization and the room.
 */
interface ILoggerController {
    fun traceLog(message: String)

    fun traceWarning(message: String)

    fun traceError(message: String)

    fun setPostInitInfo(organizationId: String, roomName: String)
}
