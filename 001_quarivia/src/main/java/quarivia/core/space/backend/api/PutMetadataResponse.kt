/*
 * Pairs a space with file, directory and content-size deltas, encodable to JSON.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Space must also be serializable for this generated serializer to compile.
 */
@Serializable
class PutMetadataResponse(
    val space: Space,
    val filesDelta: Int,
    val directoriesDelta: Int,
    val contentSizeDelta: Long
) {
    fun toJson() = Json.encodeToString(PutMetadataResponse.serializer(), this)
}
