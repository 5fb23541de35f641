/*
 * Renders three request fields as one JSON object through kotlinx serialization.
 */
package quarivia.core.space.backend.api.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GetUploadUrlRequest(
    val spaceId: Int,
    val contentHash: String,
    val keyId: Int?
) {
    companion object { }

    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }
}
