/*
 * Serializable response holding the listed spaces.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class ListSpacesResponse(
    val spaces: List<Space>
)
