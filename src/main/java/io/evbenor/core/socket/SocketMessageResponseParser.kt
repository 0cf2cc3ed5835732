/*
 * Turns each raw room-node message into an event type and, for types that carry data, a decoded
 * payload model. parseResponse checks the envelope in three steps: it must be a JSON object, have
 * a string type and name a known type. Each failed step throws IllegalArgumentException quoting
 * the offending text. The parser then asks payloadDeserializer for that type's model.
 * SocketMessageResponse wraps the result and is itself a BasePayloadModel, so it can go wherever a
 * payload is expected. All decoding uses BaseApiService.json, so unknown keys are skipped and its
 * leniency settings apply.
 */
package io.evbenor.core.socket

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketActiveSpeakerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarPresentRequestAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A parsed room-node message: its event type and the payload decoded into that type's model,
 * or null for types that carry no payload.
 */
class SocketMessageResponse(
    val eventType: InboundMeetingEventType,
    override val payload: BasePayloadModel?,
) : BasePayloadModel()

/**
 * Parses room-node messages with [BaseApiService.json]. The model is chosen by the event type;
 * a type with a model but no payload on the wire is decoded from an empty object, so models
 * whose fields all have defaults still come through.
 */
class SocketMessageResponseParser : ISocketMessageResponseParser {

    /**
     * For a known type with a model, a payload of null and a missing payload key both decode from
     * {}. For a type mapped to null, any payload that is present is ignored.
     */
    override fun parseResponse(response: String): SocketMessageResponse {
        // Text that is not JSON at all makes parseToJsonElement throw a serialization exception.
        // Valid JSON that is an array or a primitive fails the cast and reaches the
        // IllegalArgumentException instead.
        val message = BaseApiService.json.parseToJsonElement(response) as? JsonObject
            ?: throw IllegalArgumentException("socket message is not a JSON object: $response")
        // The type must be a JSON string. {"type": 5} or {"type": null} is rejected here, because
        // isString is false for numbers, booleans and JsonNull.
        val typeName = (message["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IllegalArgumentException("socket message has no type: $response")
        // Matches the entry's type string, not its enum name, scanning the entries in order and
        // taking the first match.
        val eventType = InboundMeetingEventType.entries.firstOrNull { it.type == typeName }
            ?: throw IllegalArgumentException("unknown socket message type: $typeName")
        // When payloadDeserializer returns null, decoding is skipped entirely and payloadModel
        // stays null.
        val payloadModel = payloadDeserializer(eventType)?.let { deserializer ->
            val payload = message["payload"]?.takeUnless { it is JsonNull } ?: JsonObject(emptyMap())
            // Throws a serialization exception when the payload does not fit the model or lacks a
            // field that has no default. Nothing in this method catches it.
            BaseApiService.json.decodeFromJsonElement(deserializer, payload)
        }
        return SocketMessageResponse(eventType, payloadModel)
    }

    /**
     * The model of each event type, matching the casts in SocketController's event handling and
     * the replies read by the controllers. Null for types without a payload.
     */
    private fun payloadDeserializer(
        eventType: InboundMeetingEventType,
    ): DeserializationStrategy<BasePayloadModel>? = when (eventType) {
        // The result is typed DeserializationStrategy<BasePayloadModel>, which is covariant, so
        // every model listed here must extend BasePayloadModel.
        InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> WebSocketMeetingPeerUser.serializer()
        InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> WebSocketPeerLeftModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> WebSocketWaitlistPeerAdded.serializer()
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> WebSocketWaitlistPeerAccepted.serializer()
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> WebSocketWaitlistPeerRejected.serializer()
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> WebSocketWaitlistPeerClosed.serializer()
        InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> WebSocketSelectedPeersModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> WebSocketConsumerModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> WebSocketConsumerResumedModel.serializer()
        // Closing and pausing a consumer share one model. Only eventType tells them apart.
        InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER,
        InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER -> WebSocketConsumerClosedModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> WebSocketProducerConnectModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> WebSocketConnectTransportModel.serializer()
        // Mute and unmute share one model, so handlers must branch on eventType.
        InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
        InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> WebSocketPeerMuteModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> WebSocketProducerClosedModel.serializer()
        // A single chat message and a batch of messages have separate models. The polls pair below
        // does the same.
        InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> WebSocketChatMessage.serializer()
        InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> WebSocketChatMessagesModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> WebSocketPollsModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_ON_POLL -> WebSocketPollModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER -> WebSocketActiveSpeakerModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_PEER_PINNED -> WebSocketPeerPinnedModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED -> WebSocketPluginEnabled.serializer()
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED -> WebSocketPluginDisabled.serializer()
        // Plugin data and plugin events decode into the same model.
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT -> WebSocketPluginEvent.serializer()
        InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED ->
            WebSocketWebinarPresentRequestAccepted.serializer()
        // Being added to the stage and being rejected from it share one model. The event type
        // carries the outcome.
        InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE,
        InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE -> WebSocketWebinarStagePeer.serializer()
        InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED ->
            WebSocketWebinarRequestToJoinPeerAdded.serializer()
        // This entry and the next three use models from the outbound package. They are the
        // server's replies to requests this client sent, which the controllers read.
        InboundMeetingEventType.WEB_SOCKET_ROOM_STATE -> WebSocketRoomStateModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_ROUTER_CAPABILITIES -> RouterCapabilitiesModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_JOIN_ROOM -> WebSocketJoinRoomModel.serializer()
        InboundMeetingEventType.WEB_SOCKET_TRANSPORT_CREATED -> WebRtcCreateTransportModel.serializer()
        // These types carry no data, so any payload they come with is dropped. The when lists
        // every entry without an else, so a new InboundMeetingEventType entry will not compile
        // until it is mapped here.
        InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO,
        InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
        InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER,
        InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED,
        InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED,
        InboundMeetingEventType.WEB_SOCKET_KICKED,
        InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO,
        InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO,
        InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING,
        InboundMeetingEventType.WEB_SOCKET_ACK -> null
    }
}
