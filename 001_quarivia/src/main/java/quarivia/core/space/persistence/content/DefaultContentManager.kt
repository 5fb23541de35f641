package quarivia.core.space.persistence.content

import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

class DefaultContentManager(
    private val blobStore: ObjectStore,
    private val metadataRepository: MetadataRepository,
    private val uploadStore: ObjectStore): ContentManager {

    private val log = PicologLogger.create(this::class.qualifiedName)

    private val objectLocator = ObjectLocator()

    override suspend fun claimContentForFile(space: Space, file: FileMetadata, batchUpdate: MetadataBatchUpdate) {
        val destinationKey = objectLocator.getContentKey(space.id, file)
        val uploadKey = objectLocator.getUploadKey(space.id, file.keyId, file.contentHash)

        val expectedContentObjectSize = computeExpectedContentBlobSize(file)

        // check whether content already exists in upload store -> if so, must have correct size
        val uploadObject = uploadStore.headObject(uploadKey)
        if (uploadObject != null) {
            log.debug("Claiming uploaded content for file ${file.hash} (space: ${space.id})")

            if(uploadObject.size != expectedContentObjectSize) {
                val msg = "Expected uploaded content to be of size $expectedContentObjectSize, but is ${uploadObject.size}"
                log.warn(msg)
                throw InvalidArgumentException(msg)
            }

            // copy content to blob store and delete from upload store
            blobStore.copyObjectFrom(uploadStore, uploadKey, destinationKey)
            uploadStore.deleteObject(uploadKey)

            return
        } else {
            // check if we can claim content from an ancestor
            // -> ancestor file must exist, have same key and content as this file
            // -> ancestor file content must exist in blob store, but isn't checked for content size
            if(file.ancestor != null) {
                val ancestorFile = metadataRepository.loadFile(space.id, file.ancestor)
                val contentMatches = (ancestorFile.keyId == file.keyId) && (ancestorFile.contentHash == file.contentHash)

                if (contentMatches) {
                    log.debug("Claiming existing ancestor content for file ${file.hash} (space: ${space.id})")
                    val ancestorContentKey = objectLocator.getContentKey(space.id, ancestorFile)
                    blobStore.copyObjectFrom(blobStore, ancestorContentKey, destinationKey)
                    return
                }
            }
        }

        // check if we can claim content from any file in batch that is going to be deleted
        // -> file must have same key and content
        //   TODO: should we consider full key change?
        for (deletedFile in batchUpdate.deleteFiles) {
            val contentMatches = (deletedFile.keyId == file.keyId) && (deletedFile.contentHash == file.contentHash)

            if (contentMatches) {
                log.debug("Claiming existing deleted content for file ${file.hash} (space: ${space.id})")
                val deletedContentKey = objectLocator.getContentKey(space.id, deletedFile)
                blobStore.copyObjectFrom(blobStore, deletedContentKey, destinationKey)
                return
            }
        }

        throw NotFoundException("Unable to find content for file ${file.hash}")
    }

    override suspend fun deleteAllContent(spaceId: Int) {
        log.debug("Deleting all content of space $spaceId")

        blobStore.deleteRecursive(objectLocator.getSpacePrefix(spaceId))
        uploadStore.deleteRecursive(objectLocator.getSpacePrefix(spaceId))
    }

    override suspend fun deleteContent(spaceId: Int, files: List<FileMetadata>) {
        log.debug("Deleting content of ${files.size} files (space: $spaceId)")
        // delete in chunks of at most 1000 objects
        for (filesChunk in files.chunked(1000)) {
            val keys = filesChunk.map { objectLocator.getContentKey(spaceId, it) }
            blobStore.deleteObjects(keys)
        }
    }

    override suspend fun isContentPersisted(spaceId: Int, file: FileMetadata): Boolean {
        val key = objectLocator.getContentKey(spaceId, file)

        return blobStore.doesObjectExist(key)
    }

    private fun computeExpectedContentBlobSize(file: FileMetadata): Long {
        // size of content blob might be different from actual file size
        // if content is encrypted
        if (file.keyId != null) {
            val defaultChunkSize = 1024 * 1024 * 10 // 10 MiB
            val encryptionOverhead = 28 // 28 bytes per chunk
            val chunks = Math.ceil(file.size / defaultChunkSize.toDouble()).toInt()
            return file.size + (chunks * encryptionOverhead)
        } else {
            return file.size // no encryption
        }
    }
}
