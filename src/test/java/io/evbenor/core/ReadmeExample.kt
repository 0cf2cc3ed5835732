/*
 * Runs one client through init, join, a chat message and leave, with listeners that turn each
 * callback into a short string on a queue. waitFor takes strings off that queue, printing each
 * one, until the expected string appears, and the next call is made only after the previous step's
 * event has arrived. Every string taken off while waiting is consumed, so an event drained by an
 * earlier wait cannot be waited for again.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.platform.PlatformStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The README's example: one meeting against the stand-ins, printing each event. Run it with `mvn -B test -Dtest=ReadmeExample`. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ReadmeExample {
    /**
     * use closes the backend when the test ends, whether or not it fails.
     */
    @Test
    fun meeting() = BackendStandIn().start().use { backend ->
        val events = LinkedBlockingQueue<String>()
        fun waitFor(event: String) {
            do {
                // The 20-second limit applies to each poll call, so it starts over whenever any
                // event arrives; a null from poll means nothing came in time and fails the test.
                val next = events.poll(20, TimeUnit.SECONDS) ?: error("no \"$event\" in time")
                println("event: $next")
            } while (next != event)
        }

        val meeting = Controller(PlatformStandIn())
        meeting.eventController.addRoomEventListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingInitCompleted() { events += "init completed" }
            override fun onMeetingRoomJoined() { events += "joined" }
            override fun onMeetingRoomLeft() { events += "left" }
        })
        meeting.eventController.addParticipantEventListener(object : DyteParticipantEventsListener {
            override fun onPeerJoin(participant: DyteMeetingParticipant) { events += "${participant.name} joined" }
        })
        meeting.eventController.addChatEventsListener(object : DyteChatEventsListener {
            // The cast expects every chat message to be a text message; any other kind throws
            // ClassCastException.
            override fun onNewChatMessage(message: DyteChatMessage) { events += "chat: ${(message as DyteTextMessage).message}" }
        })

        meeting.init(DyteMeetingInfo(roomName = backend.roomName, authToken = backend.token("Ada"), baseUrl = backend.baseUrl))
        waitFor("init completed")
        meeting.joinRoom()
        waitFor("joined")
        meeting.chat.sendTextMessage("Hello, room")
        waitFor("chat: Hello, room")
        meeting.leaveRoom()
        waitFor("left")
    }
}
