/*
 * Holds a space key's date, id and raw material, and converts it to and from JSON, where the
 * material appears as Base64 text; two keys count as equal when their JSON forms match.
 */
package quarivia.core.space.keystore

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.core.util.ByteArrayAsBase64Serializer

@Serializable
class SpaceKey(
    val date: Long,
    val id: Int,
    @Serializable(with = ByteArrayAsBase64Serializer::class) val material: ByteArray) {
    fun toJson() = Json.encodeToString(Companion.serializer(), this)
    // Compares the JSON forms, so the key material is compared by content
    override fun equals(other: Any?): Boolean = other is SpaceKey && toJson() == other.toJson()
    companion object {
        // Reverses toJson; a malformed string causes decoding to throw.
        fun fromJson(json: String): SpaceKey = Json.decodeFromString(serializer(), json)
    }
}
