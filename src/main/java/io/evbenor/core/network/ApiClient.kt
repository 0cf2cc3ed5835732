/*
 * Calls the meeting backend's REST endpoints, each a GET or POST under a versioned path, and
 * decodes the JSON answers into response models. Each call builds its URL from the meta
 * controller's base URL and sends the meta controller's auth token as a bearer header, so a
 * changed token or base URL takes effect on the next call. getJson and postJson send the request,
 * and decode turns the body text into the type the caller expects. Room-node data is then narrowed
 * to its title and link.
 */
package io.evbenor.core.network

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.models.IceServersResponse
import io.evbenor.core.network.models.LiveStreamResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginsResponse
import io.evbenor.core.network.models.RecordingResponse
import io.evbenor.core.network.models.RoomNodeResponse
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.kotlinx.json.json

/**
 * REST client of the meeting backend. The base URL and the bearer token are read from the meta
 * controller on every call.
 */
internal class ApiClient(private val controllerContainer: IControllerContainer) : BaseApiService(), IApiClient {

    /**
     * Also handed to the feature flag service. It sends no auth header by itself, and a non-2xx
     * answer throws a ResponseException.
     */
    val client: HttpClient = HttpClient(OkHttp) {
        // With expectSuccess set, any non-2xx status throws before decode runs, so an error body
        // is never parsed as a model.
        expectSuccess = true
        install(ContentNegotiation) {
            json(BaseApiService.json)
        }
    }

    private val baseUrl: String
        get() = controllerContainer.metaController.baseUrl.trimEnd('/')

    override suspend fun getParticipantInfo(): ParticipantInfo = getJson("/v1/participant")

    override suspend fun getUserPreset(): UserPresetDataWrapper = getJson("/v1/participant/preset")

    override suspend fun getRoomNodeData(): MeetingSessionInfo {
        val roomNode: RoomNodeResponse = getJson("/v1/room-node")
        return MeetingSessionInfo(title = roomNode.title, roomNodeLink = roomNode.roomNodeLink)
    }

    override suspend fun getICEServers(): IceServersResponse = getJson("/v1/ice-servers")

    override suspend fun getPlugins(): PluginsResponse = getJson("/v1/plugins")

    override suspend fun authorizePlugin(pluginId: String): PluginAuthResponse =
        postJson("/v1/plugins/${pluginId.encodeURLPathPart()}/auth")

    override suspend fun startRecording(): RecordingResponse = postJson("/v1/recordings/start")

    override suspend fun stopRecording(): RecordingResponse = postJson("/v1/recordings/stop")

    override suspend fun startLiveStream(): LiveStreamResponse = postJson("/v1/livestreams/start")

    override suspend fun stopLiveStream(): LiveStreamResponse = postJson("/v1/livestreams/stop")

    /**
     * Both helpers are inline with a reified T so the response type reaches the decoder; neither
     * sends a request body.
     */
    private suspend inline fun <reified T> getJson(path: String): T =
        decode(client.get("$baseUrl$path") { bearerAuth(controllerContainer.metaController.authToken) })

    private suspend inline fun <reified T> postJson(path: String): T =
        decode(client.post("$baseUrl$path") { bearerAuth(controllerContainer.metaController.authToken) })

    /**
     * Decodes the body text, so a missing or odd Content-Type header does not matter.
     */
    private suspend inline fun <reified T> decode(response: HttpResponse): T =
        BaseApiService.json.decodeFromString<T>(response.bodyAsText())
}
