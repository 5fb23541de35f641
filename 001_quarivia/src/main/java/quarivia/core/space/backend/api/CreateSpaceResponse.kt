/*
 * Serializable response carrying the space that was created.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSpaceResponse(
    val space: Space
)
