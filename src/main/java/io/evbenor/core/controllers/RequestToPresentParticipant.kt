/*
 * Serializable record of a peer asking to present on stage: id, name and request type.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.Serializable

@Serializable
data class RequestToPresentParticipant(val id: String, val name: String, val requestToJoinType: String)
