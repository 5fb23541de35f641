/*
 * Bundles a space id, an expected root directory hash and the directory and file metadata lists
 * into one JSON-encodable request.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

@Serializable
data class PutMetadataRequest(
    val spaceId: Int,
    val expectedRootDirectoryHash: String,
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>
) {
    /**
     * Encodes with the default Json instance, so keys match the Kotlin property names.
     */
    fun toJson() = Json.encodeToString(PutMetadataRequest.serializer(), this)
}
