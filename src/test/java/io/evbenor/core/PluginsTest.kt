/*
 * Checks room plugins across clients joined to one BackendStandIn room: one client activates or
 * deactivates a plugin through controller.plugins, and every client's plugin list, active set and
 * web view follow. Each test joins clients with tokens issued by the backend, then waits either on
 * a named event with await or on a state condition with awaitThat. Messages are pushed into a
 * plugin's web view with sendMessageFromPlugin as if the loaded page sent them, and replies are
 * found among the events the client submitted back to that view. The view helper expects the
 * platform to hold exactly one web view, so it is used only after the plugin view has been read.
 */
package io.evbenor.core

import io.evbenor.core.platform.DytePluginFile
import io.evbenor.core.stubs.backend.BackendStandIn
import io.evbenor.core.stubs.backend.TestPreset
import io.evbenor.core.stubs.platform.WebViewStandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.net.URI
import java.net.URLDecoder

/** Room plugins through controller.plugins: activation, the plugin's web view and the messages it exchanges. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PluginsTest {
    /**
     * JUnit creates a new instance for every test method, so each test starts its own backend and
     * room, and stop closes it afterwards.
     */
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.close()

    /**
     * Defaults to HOST, the preset these tests use whenever a client has to activate or deactivate
     * a plugin.
     */
    private fun join(name: String, preset: TestPreset = TestPreset.HOST) = TestClient(backend, backend.token(name, preset)).join()

    /**
     * single throws if no plugin has the id or if two have it, so a mistyped id fails the test
     * instead of yielding null.
     */
    private fun TestClient.plugin(id: String = "whiteboard") = controller.plugins.getAll().single { it.id == id }

    /**
     * single fails when no web view or more than one web view was created on this client's
     * platform.
     */
    private val TestClient.view: WebViewStandIn get() = platform.webViews.single()

    /** A host and a participant, the whiteboard activated by the host and open on both. */
    private fun roomWithWhiteboard(): List<TestClient> {
        // The host activates with an empty callback, and every client then waits for the room's
        // pluginEnabled event before reading pluginView, so both have the plugin open before any
        // view is used.
        val clients = listOf(join("Ada"), join("Bo", TestPreset.PARTICIPANT))
        clients[0].plugin().activate {}
        clients.forEach { it.await("pluginEnabled:whiteboard"); it.plugin().pluginView }
        return clients
    }

    /** Waits for an event of [type] submitted to this client's web view and returns it. */
    private fun TestClient.viewEvent(type: String, where: (JsonObject) -> Boolean = { true }): JsonObject {
        // The lambda searches again on every call, because events grows while the client works;
        // the first event of the type that also passes where is the one returned, so an earlier
        // match hides any later one.
        val match = { view.events.firstOrNull { it["type"]?.jsonPrimitive?.content == type && where(it) } }
        // The description embeds the events seen so far, so a timeout shows what did arrive.
        awaitThat("$type in ${view.events}") { match() != null }
        // Searches once more after the wait; the !! relies on the event that satisfied awaitThat
        // still being in events.
        return match()!!
    }

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    /**
     * getValue throws NoSuchElementException when payload or key is absent, and jsonObject throws
     * when payload is not an object.
     */
    private fun JsonObject.payload(key: String) = getValue("payload").jsonObject.getValue(key)

    @Test
    fun activatingOnOneClientEnablesThePluginOnBoth() {
        val host = join("Ada")
        val guest = join("Bo", TestPreset.PARTICIPANT)
        // The guest sees both plugins, whiteboard before documents, and none is active until
        // someone activates one.
        assertEquals(listOf("whiteboard", "documents"), guest.controller.plugins.getAll().map { it.id })
        assertTrue(guest.controller.plugins.active.isEmpty())

        // Only the host activates; the guest's wait shows that the enable reaches other clients
        // through the room.
        host.plugin().activate {}
        host.await("pluginEnabled:whiteboard")
        guest.await("pluginEnabled:whiteboard")
        val plugin = guest.controller.plugins.active.single()
        assertEquals("whiteboard", plugin.id)
        assertTrue(plugin.isActive)

        // The plugin's view is the same object as the web view the platform created.
        assertSame(plugin.pluginView, guest.view.webView)
        val url = URI(guest.view.loadedUrl)
        assertEquals("${backend.baseUrl}/plugins/whiteboard/", url.toString().substringBefore('?'))
        // Splits the raw query into key and value pairs on the first '=' and URL-decodes each
        // value; for example "pluginId=whiteboard" becomes "pluginId" to "whiteboard". associate
        // keeps the last value if a key repeats.
        val query = url.rawQuery.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // The auth value embeds the guest's backend user id, not its peer id.
        val guestUserId = backend.participantForToken(guest.token)!!.userId
        assertEquals(
            mapOf("auth" to "plugin-whiteboard-$guestUserId", "pluginId" to "whiteboard", "backend" to backend.baseUrl, "parent" to "*"),
            query,
        )
    }

    @Test
    fun aPluginActiveInTheRoomIsEnabledOnJoin() {
        join("Ada").plugin().activate {}
        val late = join("Cy", TestPreset.PARTICIPANT)
        // The late client activates nothing itself; it picks up the room's active plugin during
        // join, which is why a state condition is awaited here rather than an event.
        late.awaitThat("whiteboard active") { late.controller.plugins.active.map { it.id } == listOf("whiteboard") }
        late.plugin().pluginView
        assertTrue(late.view.loadedUrl!!.contains("auth=plugin-whiteboard-"))
    }

    @Test
    fun deactivatingDisablesThePluginOnBothAndDetachesTheWebViews() {
        val clients = roomWithWhiteboard()
        clients[0].plugin().deactivate {}
        clients.forEach { it.await("pluginDisabled:whiteboard") }
        // Every client ends with an empty active list, and the whiteboard reports itself inactive.
        assertTrue(clients.all { it.controller.plugins.active.isEmpty() && !it.plugin().isActive })
        // Each client's web view is left without a listener once the plugin is disabled.
        assertTrue(clients.all { it.view.currentListener == null })
    }

    @Test
    fun aParticipantWithoutPluginPermissionsCanNeitherActivateNorDeactivate() {
        val clients = roomWithWhiteboard()
        val guest = clients[1]
        // Activating the inactive documents plugin and deactivating the active whiteboard both
        // throw for a PARTICIPANT.
        assertThrows(UnsupportedOperationException::class.java) { guest.plugin("documents").activate {} }
        assertThrows(UnsupportedOperationException::class.java) { guest.plugin().deactivate {} }
        val guestId = guest.controller.self.id
        // Both refusals happen before any message is sent: the room node received nothing from the
        // guest whose type ends in "_room_plugin".
        assertTrue(backend.roomNode.received.none { it.peerId == guestId && it.type.endsWith("_room_plugin") })
        // The whiteboard is still active on the guest after the refused calls.
        assertEquals(listOf("whiteboard"), guest.controller.plugins.active.map { it.id })
    }

    @Test
    fun pluginEventsAndDataPushedByTheRoomNodeReachTheOtherWebView() {
        val (host, guest) = roomWithWhiteboard()
        // A pluginEvent from the host's page is acknowledged to the host's view as
        // websocket/plugin-event and delivered to the guest's view as web_socket_plugin_event with
        // the plugin id merged in, so {"stroke":"line"} arrives as
        // {"id":"whiteboard","stroke":"line"}.
        host.view.sendMessageFromPlugin(json("""{"type":"pluginEvent","payload":{"stroke":"line"}}"""))
        host.viewEvent("websocket/plugin-event")
        val event = guest.viewEvent("web_socket_plugin_event")
        assertEquals(json("""{"id":"whiteboard","stroke":"line"}"""), event["payload"])

        // storePluginData follows the same path, arriving at the guest as web_socket_plugin_data
        // with the id added to key and data.
        host.view.sendMessageFromPlugin(json("""{"type":"storePluginData","payload":{"key":"page","data":3}}"""))
        assertEquals(json("""{"id":"whiteboard","key":"page","data":3}"""), guest.viewEvent("web_socket_plugin_data")["payload"])
    }

    @Test
    fun storedPluginDataIsAnsweredBackToTheWebView() {
        val (host, guest) = roomWithWhiteboard()
        host.view.sendMessageFromPlugin(json("""{"type":"storePluginData","payload":{"key":"page","data":{"n":3}}}"""))
        // The storing view gets its key and data back unchanged, without an id.
        assertEquals(json("""{"key":"page","data":{"n":3}}"""), host.viewEvent("websocket/store-plugin-data")["payload"])

        // The guest reads the key the host stored, so the value is kept in the room rather than
        // only in the host's view; the reply's data is {"n":3}.
        guest.view.sendMessageFromPlugin(json("""{"type":"getPluginData","payload":{"key":"page"}}"""))
        assertEquals(json("""{"n":3}"""), guest.viewEvent("websocket/get-plugin-data").payload("data"))
    }

    @Test
    fun roomStateQuestionsAreAnsweredToTheWebView() {
        val (host, guest) = roomWithWhiteboard()
        guest.view.sendMessageFromPlugin(json("""{"type":"getJoinedPeers","payload":{"ref":7}}"""))
        val peers = guest.viewEvent("websocket/get-joined-peers")
        // The ref sent with the question comes back unchanged in the reply; peers are compared
        // sorted because their order is not fixed.
        assertEquals(7, peers.payload("ref").jsonPrimitive.content.toInt())
        assertEquals(
            listOf(host, guest).map { it.controller.self.id }.sorted(),
            peers.payload("peers").jsonArray.map { it.jsonObject.getValue("id").jsonPrimitive.content }.sorted(),
        )

        guest.view.sendMessageFromPlugin(json("""{"type":"getPluginInitiatorId"}"""))
        // The initiator is the host, the peer that activated the plugin; the next question asks
        // for the same host's backend user id instead of its peer id.
        assertEquals(host.controller.self.id, guest.viewEvent("websocket/get-plugin-initiator-peer-id").payload("pluginInitiatorPeerId").jsonPrimitive.content)

        guest.view.sendMessageFromPlugin(json("""{"type":"getPluginInitiatorUserId"}"""))
        val hostUserId = backend.participantForToken(host.token)!!.userId
        assertEquals(hostUserId, guest.viewEvent("websocket/get-plugin-initiator-user-id").payload("pluginInitiatorUserId").jsonPrimitive.content)

        guest.view.sendMessageFromPlugin(json("""{"type":"getRoomState"}"""))
        val state = guest.viewEvent("websocket/get-room-state")
        // currentPeer is the asking client's own peer id, and roomUUID is the backend room's id.
        assertEquals(guest.controller.self.id, state.payload("currentPeer").jsonPrimitive.content)
        assertEquals(backend.roomUuid, state.payload("roomUUID").jsonPrimitive.content)

        guest.view.sendMessageFromPlugin(json("""{"type":"getPeerInfo","payload":{"peerId":"${host.controller.self.id}"}}"""))
        // Asking about the host's peer id returns the host's display name.
        assertEquals("Ada", guest.viewEvent("websocket/get-peer-info").payload("peer").jsonObject.getValue("name").jsonPrimitive.content)
    }

    @Test
    fun aPluginChatMessageIsSentAndItsReplyHandedBack() {
        val (host, guest) = roomWithWhiteboard()
        // A chatMessage from the page is sent as a room chat message; the host's view receives the
        // sent message tagged with the plugin id, and the guest sees it as an ordinary chat event.
        host.view.sendMessageFromPlugin(json("""{"type":"chatMessage","payload":{"type":"text","message":"from the board"}}"""))
        val reply = host.viewEvent("websocket/chat-message").payload("message").jsonObject
        assertEquals("whiteboard", reply.getValue("pluginId").jsonPrimitive.content)
        guest.await("chat:from the board")
    }

    @Test
    fun aFileRequestIsRaisedAndTheUploadedFileReachesTheWebView() {
        val (_, guest) = roomWithWhiteboard()
        // The page's file request raises a pluginFile event on the client, and the file uploaded
        // through the plugin then reaches the view as the very same object.
        guest.view.requestFile()
        guest.await("pluginFile:whiteboard")
        val file = DytePluginFile("notes.txt", "text/plain", "hi".toByteArray())
        guest.plugin().uploadFile(file)
        assertSame(file, guest.view.uploadedFiles.single())
    }
}
