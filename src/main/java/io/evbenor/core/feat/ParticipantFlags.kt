package io.evbenor.core.feat

/**
 * Feature flags of a participant: a recorder and a hidden participant take no visible part in the
 * meeting.
 */
class ParticipantFlags(val recorder: Boolean, val hiddenParticipant: Boolean) {
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "recorder" to recorder,
            "hiddenParticipant" to hiddenParticipant
        )
    }
}
