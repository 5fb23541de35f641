/*
 * Applies a batch of metadata changes to a space in a fixed order: claim content for each new
 * file, insert the new directory and file metadata, move the space to the new root, then delete
 * removed content and metadata. The root update passes the root hash the caller read as the
 * expected current one. A ConcurrentModificationException from that update becomes
 * ConcurrentSpaceModificationException, and the deletions after it are then skipped.
 */
package quarivia.core.space.persistence

import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.PutMetadataError
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.repository.MetadataBatchInsert
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.util.nowUtc

class SpaceDataPersistence(
    internal val contentManager: ContentManager,
    private val metadataRepository: MetadataRepository,
    private val spaceRepository: SpaceRepository
) {
    private val log = PicologLogger.create("quarivia.core.space.persistence.SpaceDataPersistence")

    suspend fun applyBatchUpdate(space: Space, batchUpdate: MetadataBatchUpdate): Space {
        val startTime = nowUtc()
        claimFiles(space, batchUpdate)
        log.debug("Claiming files completed in ${nowUtc() - startTime}")

        // Runs only after every claim worker has finished, so file metadata is inserted after its
        // content was claimed.
        metadataRepository.batchInsert(MetadataBatchInsert(space.id, batchUpdate.putDirectories, batchUpdate.putFiles))

        val updatedSpace = try {
            log.debug("Updating space ${space.id} to new root ${batchUpdate.rootDirectory.hash}, commit: ${batchUpdate.rootDirectory.commitId} (expected current root: ${space.rootDirectoryHash})")
            spaceRepository.updateSpace(
                space.id,
                space.rootDirectoryHash,
                batchUpdate.rootDirectory,
                batchUpdate.filesDelta,
                batchUpdate.directoriesDelta,
                batchUpdate.contentSizeDelta
            )
        } catch (e: ConcurrentModificationException) {
            throw ConcurrentSpaceModificationException(PutMetadataError.CONCURRENT_MODIFICATION.name)
        }

        // Reached only when the root update succeeded; content is removed before the metadata rows
        // describing it.
        contentManager.deleteContent(space.id, batchUpdate.deleteFiles)
        metadataRepository.batchDelete(space.id, batchUpdate.deleteDirectories.map { it.hash }, batchUpdate.deleteFiles.map { it.hash })

        return updatedSpace
    }

    private suspend fun claimFiles(space: Space, batchUpdate: MetadataBatchUpdate) {
        // Unlimited capacity lets every send complete without suspending, so the channel is fully
        // filled before any worker starts.
        val filesChannel = Channel<FileMetadata>(Channel.UNLIMITED)
        for (file in batchUpdate.putFiles) {
            filesChannel.send(file)
        }

        // 120 files give 50 workers, 3 files give 3, and an empty batch gives none, so
        // coroutineScope returns at once.
        val numWorkers = minOf(50, batchUpdate.putFiles.size)
        coroutineScope {
            repeat(numWorkers) { workerId ->
                launch(Dispatchers.Unconfined + CoroutineName("claim-worker-$workerId")) {
                    // If another worker takes the last item between the isEmpty check and
                    // tryReceive, getOrNull yields null and the loop rechecks emptiness.
                    while (!filesChannel.isEmpty) {
                        val file = filesChannel.tryReceive().getOrNull() ?: continue
                        contentManager.claimContentForFile(space, file, batchUpdate)
                    }
                }
            }

        }
        // Reached only after coroutineScope has waited for all workers, when the channel is
        // already drained.
        filesChannel.close()
    }



}
