/*
 * Describes a metadata load for one space across a commit range.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class LoadMetadataByCommitRequest(
    val spaceId: Int,

    val fromCommitId: Int,

    val toCommitId: Int?,

    val continuationToken: String?
) {

    /**
     * Default Json settings write a null toCommitId or continuationToken as an explicit null.
     */
    fun toJson(): String = Json.encodeToString(this)
}
