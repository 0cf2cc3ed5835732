/*
 * Holds the permissions a participant preset grants, decoded from JSON with kotlinx.serialization,
 * and nests the plugin, poll, media and chat presets as separate types.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class ParticipantPresetPermission(
   @JsonNames("accept_waiting_requests")
   val acceptWaitingRequests: Boolean,
   @JsonNames("disable_participant_audio")
   val disableParticipantAudio: Boolean,
   @JsonNames("disable_participant_screensharing")
   val disableParticipantScreenSharing: Boolean,
   @JsonNames("disable_participant_video")
   val disableParticipantVideo: Boolean,
   @JsonNames("kick_participant")
   val kickParticipant: Boolean,
   @JsonNames("pin_participant")
   val pinParticipant: Boolean,
   @JsonNames("can_record")
   val canRecord: Boolean,
   @JsonNames("waiting_room_type")
   val waitingRoomType: String,
   val plugins: ParticipantPluginPreset,
   val polls: ParticipantPollPreset,
   val media: ParticipantMediaPreset,
   val chat: ParticipantChatPreset,
   @JsonNames("hidden_participant")
   val hiddenParticipant: Boolean,
   @JsonNames("show_participant_list")
   val showParticipantList: Boolean,
)
