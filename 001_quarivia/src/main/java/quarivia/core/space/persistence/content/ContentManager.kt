package quarivia.core.space.persistence.content

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate

/** Keeps the content of a space's files: claims uploaded content for new files and deletes content no longer used. */
interface ContentManager {
    suspend fun claimContentForFile(space: Space, file: FileMetadata, batchUpdate: MetadataBatchUpdate)
    suspend fun deleteAllContent(spaceId: Int)
    suspend fun deleteContent(spaceId: Int, files: List<FileMetadata>)
    suspend fun isContentPersisted(spaceId: Int, file: FileMetadata): Boolean
}
