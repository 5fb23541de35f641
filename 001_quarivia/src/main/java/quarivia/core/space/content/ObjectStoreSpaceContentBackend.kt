/*
 * Maps the space content contract onto two object stores: downloads read the blob store under a
 * key built from the space and file metadata, while uploads and upload checks use the upload store
 * under a key from space, optional key id and content hash.
 */
package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.space.model.FileMetadata

class ObjectStoreSpaceContentBackend(
    private val blobStore: ObjectStore,
    private val uploadStore: ObjectStore
) : SpaceContentBackend {
    private val objectLocator = ObjectLocator()
    
    override suspend fun downloadContent(spaceId: Int, file: FileMetadata, chunkSize: Int): Flow<ByteArray>? {
        return blobStore.getObjectAsFlowOrNull(objectLocator.getContentKey(spaceId, file), chunkSize)
    }
    
    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    ) {
        uploadStore.putObject(objectLocator.getUploadKey(spaceId, keyId, contentHash), content)
        // Progress is reported once, as 1.0, only after putObject returns; if it throws, the
        // callback never runs.
        progressCallback(1.0)
    }
    
    override suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean {
        return uploadStore.doesObjectExist(objectLocator.getUploadKey(spaceId, keyId, contentHash))
    }
}
