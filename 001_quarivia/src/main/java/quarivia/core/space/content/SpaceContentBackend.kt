/*
 * Contract for a space's file content: chunked download that may yield null, upload keyed by
 * content hash with progress reporting, and an upload-existence check.
 */
package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow
import quarivia.core.space.model.FileMetadata

interface SpaceContentBackend {
    suspend fun downloadContent(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int = defaultChunkSize
    ): Flow<ByteArray>?
    suspend fun uploadContent(spaceId: Int, keyId: Int?, contentHash: String, content: Flow<ByteArray>, progressCallback: (Double) -> Unit)
    suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean

    /**
     * Default for downloadContent's chunkSize, which implementations may override.
     */
    val defaultChunkSize: Int
        get() = 10 * 1024 * 1024 // 10 MiB
}
