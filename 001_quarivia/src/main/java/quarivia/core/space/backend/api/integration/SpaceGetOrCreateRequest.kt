/*
 * Serializable request naming a space, encoded to a JSON string with kotlinx.serialization.
 */
package quarivia.core.space.backend.api.integration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class SpaceGetOrCreateRequest(val spaceName: String) {
    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }
}
