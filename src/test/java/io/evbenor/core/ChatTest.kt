package io.evbenor.core

import android.net.Uri
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteMessageType
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE
import io.evbenor.core.socket.events.InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Chat between clients through controller.chat, over the room node or the socket service. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ChatTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts its own backend,
     * which stop closes afterwards.
     */
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    /**
     * Joins and waits for the history loaded on join, so that a message sent afterwards arrives as
     * a new message rather than as part of that history.
     */
    private fun joined(name: String, preset: TestPreset = TestPreset.HOST): TestClient {
        val client = TestClient(backend, backend.token(name, preset))
        val loaded = AtomicBoolean()
        // The listener is added before join so the history update sent during join cannot be
        // missed.
        client.controller.eventController.addChatEventsListener(object : DyteChatEventsListener {
            override fun onChatUpdates(messages: List<DyteChatMessage>) = loaded.set(true)
        })
        client.join()
        // Waits for history before returning; otherwise a message sent right away could be counted
        // as part of the history.
        client.awaitThat("chat history of $name loaded") { loaded.get() }
        return client
    }

    /**
     * Each call makes a fresh temp directory, so the file keeps exactly the given name, which the
     * tests assert as the message name.
     */
    private fun tempFile(name: String, bytes: ByteArray) =
        File(Files.createTempDirectory("chat").toFile(), name).apply { writeBytes(bytes) }

    @Test
    fun aTextMessageReachesTheOtherClient() {
        val ada = joined("Ada")
        val bo = joined("Bo", TestPreset.PARTICIPANT)
        val chat = ada.controller.chat
        chat.sendTextMessage("hello")
        bo.await("chat:hello")
        // Waits on the sender too, because assertions below read the sender's own copy of the
        // message.
        ada.await("chat:hello")
        for (c in listOf(ada, bo)) {
            // single() requires exactly one message on each side, so the sender's list holds its
            // own message once and not twice.
            val message = c.controller.chat.messages.single() as DyteTextMessage
            assertEquals("hello", message.message)
            assertEquals("Ada", message.displayName)
            assertEquals("Ada", message.user.name)
        }
        // The chat facade and chatController must expose the very same list object, not a copy.
        assertSame(ada.controller.chatController.messages, chat.messages)
        assertSame(ada.controller.self, chat.messages.single().user)
        // toMap is narrowed to three keys so that fields such as ids do not affect the comparison;
        // type is rendered as the string "TEXT".
        assertEquals(
            mapOf("message" to "hello", "type" to "TEXT", "displayName" to "Ada"),
            chat.toMap().single().filterKeys { it in setOf("message", "type", "displayName") },
        )
    }

    @Test
    fun anImageFromAPathAndAFileFromAUriArriveWithLinkNameAndSize() {
        val ada = joined("Ada")
        val bo = joined("Bo", TestPreset.PARTICIPANT)
        val image = tempFile("cat.png", byteArrayOf(1, 2, 3))
        val file = tempFile("notes.txt", "some notes".toByteArray())
        ada.controller.chat.sendImageMessage(image.path)
        // Waiting between the two sends fixes their order, which the destructuring of messages
        // relies on: image first, then file.
        bo.await("chat:IMAGE")
        ada.controller.chat.sendFileMessage(Uri.fromFile(file))
        bo.await("chat:FILE")

        val (imageMessage, fileMessage) = bo.controller.chat.messages
        imageMessage as DyteImageMessage
        fileMessage as DyteFileMessage
        assertArrayEquals(image.readBytes(), backend.uploads[imageMessage.link])
        assertArrayEquals(file.readBytes(), backend.uploads[fileMessage.link])
        assertEquals("notes.txt", fileMessage.name)
        // 10 is the byte length of "some notes", the content written to the file.
        assertEquals(10L, fileMessage.size)
        assertEquals("Ada", fileMessage.user.name)

        val (imageMap, fileMap) = bo.controller.chat.toMap()
        assertEquals(listOf("IMAGE", imageMessage.link), listOf(imageMap["type"], imageMap["link"]))
        // An image entry has no name key, while a file entry carries both name and size.
        assertFalse("name" in imageMap)
        assertEquals(
            listOf("FILE", fileMessage.link, "notes.txt", 10L),
            listOf(fileMap["type"], fileMap["link"], fileMap["name"], fileMap["size"]),
        )
    }

    @Suppress("DEPRECATION")
    @Test
    fun theDeprecatedOverloadsSendFromThePath() {
        val ada = joined("Ada")
        val image = tempFile("dog.png", byteArrayOf(4, 5))
        val file = tempFile("plan.pdf", byteArrayOf(6, 7, 8))
        // The second argument is not used for the message name: the file message below is named
        // plan.pdf and its size is 3, the path's byte count.
        ada.controller.chat.sendImageMessage(image.path, "ignored.png")
        ada.await("chat:IMAGE")
        ada.controller.chat.sendFileMessage(file.path, "ignored.pdf")
        ada.await("chat:FILE")
        val fileMessage = ada.controller.chat.messages.last() as DyteFileMessage
        assertEquals(listOf("plan.pdf", 3L), listOf(fileMessage.name, fileMessage.size))
        assertArrayEquals(byteArrayOf(4, 5), backend.uploads[(ada.controller.chat.messages.first() as DyteImageMessage).link])
    }

    @Test
    fun aClientThatJoinsLaterLoadsTheHistory() {
        val ada = joined("Ada")
        ada.controller.chat.sendTextMessage("first")
        // Each send is awaited before the next so the history order is first then second.
        ada.await("chat:first")
        ada.controller.chat.sendTextMessage("second")
        ada.await("chat:second")

        // Cy joins after both messages, so its messages come only from the history loaded on join.
        val cy = joined("Cy", TestPreset.PARTICIPANT)
        val history = cy.controller.chat.messages.map { it as DyteTextMessage }
        assertEquals(listOf("first", "second"), history.map { it.message })
        assertEquals(listOf("Ada", "Ada"), history.map { it.user.name })
        assertEquals(DyteMessageType.TEXT, history.first().type)

        // Pushed messages are added once, whether they come alone or again in a batch.
        val one = WebSocketChatMessage(id = "pushed-1", userId = "user-x", displayName = "Dee", type = "text", message = "one")
        val two = one.copy(id = "pushed-2", message = "two")
        val json = BaseApiService.json
        backend.roomNode.pushToAll(WEB_SOCKET_ON_CHAT_MESSAGE, json.encodeToJsonElement(WebSocketChatMessage.serializer(), one))
        cy.await("chat:one")
        val batch = WebSocketChatMessagesModel(listOf(one, two))
        backend.roomNode.pushToAll(WEB_SOCKET_ON_CHAT_MESSAGES, json.encodeToJsonElement(WebSocketChatMessagesModel.serializer(), batch))
        // Two history messages plus pushed-1 and pushed-2 make 4. A count of 5 would mean pushed-1
        // was added again from the batch.
        cy.awaitThat("pushed batch added") { cy.controller.chat.messages.size == 4 }
        assertEquals(listOf("first", "second", "one", "two"), cy.controller.chat.messages.map { (it as DyteTextMessage).message })
        // The pushed message's user gets its name from the message's displayName, even though
        // user-x never joined the room.
        assertEquals("Dee", cy.controller.chat.messages.last().user.name)
    }

    @Test
    fun theChatServerFlagMovesChatToTheSocketService() {
        // The flag is set before anyone joins, so both clients pick the socket service address for
        // chat from the start.
        backend.setFlag("chat_socket_server", backend.socketServiceUrl)
        val ada = joined("Ada")
        val bo = joined("Bo", TestPreset.PARTICIPANT)
        ada.controller.chat.sendTextMessage("over the socket service")
        bo.await("chat:over the socket service")
        ada.await("chat:over the socket service")
        assertEquals("Ada", (bo.controller.chat.messages.single() as DyteTextMessage).displayName)
        assertTrue(backend.socketService.frames.any { it.event == SocketServiceUtils.ChatEvent.SEND_CHAT_MESSAGE_TO_ROOM.id })
        // The message must go only through the socket service, with no send_chat_message frame on
        // the room node.
        assertFalse(backend.roomNode.received.any { it.type == "send_chat_message" })
    }

    @Test
    fun aSendIsRefusedWithoutThePermissionOrText() {
        // The preset turns off both text and file chat rights, so all three kinds of send are
        // refused below.
        val bo = joined("Bo", TestPreset.PARTICIPANT.copy(chatText = false, chatFiles = false))
        val file = tempFile("x.txt", byteArrayOf(1))
        assertThrows(UnsupportedOperationException::class.java) { bo.controller.chat.sendTextMessage("hi") }
        assertThrows(UnsupportedOperationException::class.java) { bo.controller.chat.sendImageMessage(file.path) }
        assertThrows(UnsupportedOperationException::class.java) { bo.controller.chat.sendFileMessage(Uri.fromFile(file)) }

        val ada = joined("Ada")
        // Text made only of whitespace is refused with a different exception than a missing
        // permission.
        assertThrows(IllegalArgumentException::class.java) { ada.controller.chat.sendTextMessage("  ") }
        ada.controller.chat.sendTextMessage("after")
        ada.await("chat:after")
        // Only "after" arrived, so the refused sends added no message, sent no frame and uploaded
        // no file.
        assertEquals(1, ada.controller.chat.messages.size)
        assertEquals(1, backend.roomNode.received.count { it.type == "send_chat_message" })
        assertTrue(backend.uploads.isEmpty())
    }
}
