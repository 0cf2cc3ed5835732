/*
 * Holds one value: the most participants shown per page.
 */
package io.evbenor.core.network.info

data class GridInfo(
    val maxParticipantsPerPage: Int
)
