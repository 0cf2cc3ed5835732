package io.evbenor.core.network

import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.models.IceServersResponse
import io.evbenor.core.network.models.LiveStreamResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginsResponse
import io.evbenor.core.network.models.RecordingResponse
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * REST calls of one meeting. Every call throws when the server answers with a non-2xx status.
 */
interface IApiClient {
    suspend fun getParticipantInfo(): ParticipantInfo

    /**
     * The v1 preset of the local participant.
     */
    suspend fun getUserPreset(): UserPresetDataWrapper

    suspend fun getRoomNodeData(): MeetingSessionInfo

    suspend fun getICEServers(): IceServersResponse

    suspend fun getPlugins(): PluginsResponse

    suspend fun authorizePlugin(pluginId: String): PluginAuthResponse

    suspend fun startRecording(): RecordingResponse

    suspend fun stopRecording(): RecordingResponse

    suspend fun startLiveStream(): LiveStreamResponse

    suspend fun stopLiveStream(): LiveStreamResponse
}
