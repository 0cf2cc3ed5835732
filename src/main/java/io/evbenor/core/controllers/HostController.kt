/*
 * Turns host actions into outbound socket events: muting audio or video for everyone or for one
 * participant, removing participants, and pinning. Each method first reads one host permission
 * flag from the preset controller and throws UnsupportedOperationException if it is false, so
 * nothing is sent. The two single-participant mute methods send from a coroutine in serialScope;
 * the rest send on the caller's thread.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostController(controllerContainer: IControllerContainer) : BaseController(controllerContainer), IHostController {
    override fun muteAllAudio(allowUnmute: Boolean) {
        // The check runs before any payload is built, so a caller without the right gets an
        // exception instead of a silent no-op.
        if (!controllerContainer.presetController.permissions.host.canMuteAudio) throw UnsupportedOperationException("not allowed to mute all audio")
        // The key is spelled allowUnMute with a capital M, so renaming it changes the payload sent
        // over the socket.
        val jsonObject = JsonObject(
            mapOf(
                "allowUnMute" to JsonPrimitive(allowUnmute)
            )
        )
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.MUTE_ALL_AUDIO,
            jsonObject
        )
    }

    override fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant) {
        if (!controllerContainer.presetController.permissions.host.canMuteAudio) throw UnsupportedOperationException("cant disable participant audio")
        // The send is launched rather than awaited, so muteAudio returns before the message goes
        // out, while the permission check above still throws on the caller's thread.
        serialScope.launch {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.MUTE_PEER_AUDIO,
                JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(dyteMeetingParticipant.id)
                    )
                )
            )
        }
    }

    override fun muteAllVideo() {
        if (!controllerContainer.presetController.permissions.host.canMuteVideo) throw UnsupportedOperationException("not allowed to mute all video")
        // Muting all video carries no payload, so null is passed in place of a JsonObject.
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.MUTE_ALL_VIDEO,
            null
        )
    }

    override fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant) {
        // Uses the same canMuteVideo flag as muteAllVideo, so one permission covers both.
        if (!controllerContainer.presetController.permissions.host.canMuteVideo) throw UnsupportedOperationException("cant produce video")
        serialScope.launch {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.MUTE_PEER_VIDEO,
                JsonObject(
                    mapOf(
                        "id" to JsonPrimitive(dyteMeetingParticipant.id)
                    )
                )
            )
        }
    }

    override fun kickAll() {
        if (!controllerContainer.presetController.permissions.host.canKickParticipant) throw UnsupportedOperationException("not allowed to kick all")
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.KICK_ALL,
            null
        )
    }

    /**
     * Takes a raw id string instead of a participant object, and the id is sent as given, with no
     * lookup against the participant list.
     */
    override fun kick(id: String) {
        if (!controllerContainer.presetController.permissions.host.canKickParticipant) throw UnsupportedOperationException("not allowed to kick participant")
        val jsonObject = JsonObject(
            mapOf(
                "id" to JsonPrimitive(id)
            )
        )
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.KICK_PEER,
            jsonObject
        )
    }

    override fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant) {
        if (!controllerContainer.presetController.permissions.host.canPinParticipant) throw UnsupportedOperationException("not allowed to pin participant")
        val jsonObject = JsonObject(
            mapOf(
                "id" to JsonPrimitive(dyteMeetingParticipant.id)
            )
        )
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.PIN_PARTICIPANT,
            jsonObject
        )
    }

    override fun unpinParticipant() {
        if (!controllerContainer.presetController.permissions.host.canPinParticipant) throw UnsupportedOperationException("not allowed to un-pin participant")
        // Unpinning reuses the PIN_PARTICIPANT event with the id set to JSON null, giving {"id":
        // null}; the cast selects the String? overload of JsonPrimitive, which turns null into
        // JsonNull.
        val jsonObject = JsonObject(
            mapOf(
                "id" to JsonPrimitive(null as String?)
            )
        )
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.PIN_PARTICIPANT,
            jsonObject
        )
    }
}
