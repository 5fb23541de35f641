/*
 * Compacts a space by rebasing its metadata from the latest attested commit onto its current
 * commit and saving the result. compactSpace runs performCompaction through retryOn for
 * concurrent-modification errors, and turns any failure that escapes into a logged null.
 * performCompaction preloads the commit range into a caching provider, rebases the root directory,
 * persists added directories as a batch update and returns the new commit. SpaceCompactionResult
 * pairs that commit with the space id.
 */
package quarivia.core.notary.backend.compaction

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.frontend.metadata.CachingMetadataProvider
import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.frontend.metadata.rebase.RebaseService
import quarivia.core.space.persistence.SpaceDataPersistence
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.util.retryOn

class SpaceCompactionService(
    contentManager: ContentManager,
    private val metadataRepository: MetadataRepository,
    spaceRepository: SpaceRepository
) {
    private val log = PicologLogger.create("quarivia.core.notary.backend.compaction.SpaceCompactionService")
    private val spaceDataPersistence: SpaceDataPersistence =
        SpaceDataPersistence(contentManager, metadataRepository, spaceRepository)

    suspend fun compactSpace(space: Space): SpaceCompactionResult? {
        val newCommit = try {
            retryOn(ConcurrentSpaceModificationException::class) {
                performCompaction(space)
            }
        } catch (e: Exception) {
            // Any exception that escapes retryOn ends here, so one failing space yields null
            // instead of stopping the caller.
            log.error("CRITICAL: Failed to compact space $space. Ignoring space.", e)
            null
        }
        return if (newCommit != null) {
            SpaceCompactionResult(space.id, newCommit)
        } else {
            null
        }
    }

    private suspend fun performCompaction(space: Space): Commit? {
        // A space with no attested commit uses -1, so the range below starts at commit 0.
        val baseCommitId = space.latestAttestedCommitId ?: -1
        // For example, commitId 5 with base 3 compacts, while commitId 3 with base 3 returns null.
        if (space.commitId > baseCommitId) {
            log.info("Performing compaction of space $space, baseCommitId: $baseCommitId")
            val metadataProvider =
                CachingMetadataProvider(metadataRepository.createSpaceMetadataProvider(space.id))

            val preloadLimit = 100000
            // The bounds are base+1 and commitId+1; base 3 and commitId 5 pass 4 and 6.
            val preloaded = metadataRepository.findByCommitId(
                space.id,
                baseCommitId + 1,
                space.commitId + 1,
                null,
                preloadLimit
            )
            metadataProvider.storeMetadata(preloaded.directories, preloaded.files)
            // Reaching the limit only logs a warning, and the rebase still goes ahead.
            if (preloaded.directories.size + preloaded.files.size >= preloadLimit) {
                log.warn("Space is very large. Rebasing will take a long time.")
            }

            val rebaseService = RebaseService(metadataProvider)
            val latestRootDir = metadataProvider.getDirectory(space.rootDirectoryHash)
            val rebaseResult = rebaseService.rebase(latestRootDir, baseCommitId)
            // With no added directories nothing is persisted, but newCommit is still returned.
            if (rebaseResult.addDirectories.isNotEmpty()) {
                val update = rebaseResult.toBatchUpdate()
                spaceDataPersistence.applyBatchUpdate(space, update)
            }
            return rebaseResult.newCommit
        } else {
            log.info("Compaction not necessary for space $space")
            return null
        }
    }

    class SpaceCompactionResult(
        val spaceId: Int,
        val newCommit: Commit
    ) {
        /**
         * Hashes of all directories and files of the new commit.
         */
        fun getNewHashes(): List<String> {
            // Directory hashes come first, then file hashes.
            return newCommit.directories.map { it.hash } + newCommit.files.map { it.hash }
        }
    }
}
