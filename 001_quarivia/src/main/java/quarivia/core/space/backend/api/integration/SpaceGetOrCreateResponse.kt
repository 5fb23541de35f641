/*
 * Serializable response wrapping one Space, encoded to JSON by its generated serializer, so Space
 * must be serializable too.
 */
package quarivia.core.space.backend.api.integration

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.core.space.backend.api.Space

@Serializable
class SpaceGetOrCreateResponse(
    val space: Space
) {
    fun toJson() : String {
        return Json.encodeToString(serializer(), this)
    }
}
