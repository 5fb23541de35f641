/*
 * Holds a space ID and a space key ID and turns them into a JSON string.
 */
package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class SetSpaceKeyResponse
constructor(
    val spaceId: Int,
    val spaceKeyId: Int,
)
{
    fun toJson(): String
    {
        return Json.encodeToString(serializer(), this)
    }
}
