/*
 * Wraps one url string, which toJson encodes as a one-field JSON object with the default Json
 * settings.
 */
package quarivia.core.space.backend.api.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GetUploadUrlResponse(
    val url: String
) {
    companion object { }

    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }
}
