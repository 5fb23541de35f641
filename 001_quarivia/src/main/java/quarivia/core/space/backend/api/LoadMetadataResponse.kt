/*
 * Carries a space with its directory and file metadata and a continuation token, and serializes to
 * JSON.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

@Serializable
data class LoadMetadataResponse(
    val space: Space,

    val directories: List<DirectoryMetadata>,

    val files: List<FileMetadata>,

    val continuationToken: String?
) {

    /**
     * Space and both metadata classes must also be serializable.
     */
    fun toJson(): String = Json.encodeToString(this)
}
