package quarivia.core.space.frontend

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.history.HistoryBrowser
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.millisNowUtc
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.error.NotFoundException
import quarivia.hashGenerator

class SpaceFrontendService(
    private val metadataCache: MetadataCache,
    private val spaceBackend: SpaceBackend,
    private val spaceContentBackend: SpaceContentBackend
) {

    private val log = PicologLogger.create("quarivia.core.space.frontend.SpaceFrontendService")

    /**
     * Créez un nouvel espace de stockage (versionné et/ou crypté).
     * @return La représentation d'un espace de stockage.
     */
    suspend fun createSpace(encrypted: Boolean, versioned: Boolean): Space {
        log.debug("Creating space (encrypted: $encrypted, versioned: $versioned)")

        val salt = hashGenerator.createSalt(256)
        val nowMillis = millisNowUtc()

        val spaceConfig = SpaceConfig(null, versioned, encrypted, salt)
        val rootDir = DirectoryMetadata(salt, nowMillis, emptyList(), emptyList(), if (encrypted) 0 else null, "", null, null, spaceConfig, 0)
        MetadataVerifier.verifyRootDirectoryChain(rootDir, null)
        val request = CreateSpaceRequest(rootDir, null)
        val (space) = spaceBackend.createSpace(request)

        log.info("Space created (ID: ${space.id}, root: ${space.rootDirectoryHash})")
        return space
    }

    /**
     * @throws NotFoundException si il n'y a pas d'espace de stockage
     * @throws FailedPreconditionException si il y a plus d'un espace de stockage
     */
    suspend fun loadSpace(): Space {
        val spaces = this.listSpaces()
        return if (spaces.size == 1) {
            spaces.first()
        } else if (spaces.isEmpty()) {
            throw NotFoundException("No space exists")
        } else {
            throw FailedPreconditionException("${spaces.size} spaces found. Please specify the space ID.")
        }
    }

    /**
     * @throws NotFoundException si il n'y a pas d'espace de stockage
     */
    suspend fun loadSpace(spaceId: Int): Space {
        val spaces = this.listSpaces()
        return spaces.find { it.id == spaceId } ?: throw NotFoundException("Space '$spaceId' not found")
    }

    suspend fun listSpaces(): List<Space> {
        log.debug("Listing spaces")
        val request = ListSpacesRequest()
        val response = spaceBackend.listSpaces(request)
        return response.spaces
    }

    /**
     * Démarre une transaction sur l'espace de stockage donné (auto-commit par défaut).
     * @param space Un espace de stockage qui peut ou ne pas avoir été ouvert en utilisant [loadSpace]
     * @throws Exception
     */
    suspend fun startTransaction(space: Space): SpaceTransaction {
        return startTransaction(space.id)
    }

    /**
     * Démarre une transaction qui commit automatiquement.
     * @param spaceId Un ID d'espace de stockage
     * @throws Exception
     */
    suspend fun startTransaction(spaceId: Int, autoCommit: Boolean = true): SpaceTransaction {
        val space = ensureAllMetadataAvailable(spaceId)

        val tx = SpaceTransaction(
            space,
            autoCommit,
            metadataCache,
            BackendPutMetadata(spaceBackend),
            spaceContentBackend
        )
        tx.init()
        return tx
    }

    /**
     * @throws FailedPreconditionException dans le cas s'il n'y a pas de root directory (espace de stockage vide).
     * @throws NotFoundException dans le cas s'il n'y a pas d'espace de stockage.
     */
    suspend fun openHistoryBrowser(spaceId: Int, baseDir: DirectoryMetadata? = null): HistoryBrowser {
        // Vérifie que le cache local contient toutes les métadonnées
        ensureAllMetadataAvailable(spaceId)

        // Charge le root directory qui servira de base pour la récupération de toutes les métadonnées
        val baseDirectory = baseDir ?: getCurrentRootDirectory(spaceId)
        return HistoryBrowser(
            baseDirectory,
            metadataCache.createSpaceMetadataProvider(spaceId, baseDirectory)
        )
    }

    suspend fun cleanCache(spaceId: Int) {
        log.info("Cleaning metadata cache for space ${spaceId}")
        metadataCache.deleteAllOfSpace(spaceId)
    }

    private suspend fun getCurrentRootDirectory(spaceId: Int): DirectoryMetadata {
        val lastFetchedSpace = metadataCache.getLastFetchedSpace(spaceId)
        return metadataCache.getDirectory(spaceId, lastFetchedSpace.rootDirectoryHash)
    }

    private suspend fun ensureAllMetadataAvailable(spaceId: Int): Space {
        val lastFetchedSpace = metadataCache.getLastFetchedSpaceOrNull(spaceId)

        if (lastFetchedSpace?.rootDirectoryHash == null) {
            // fetch everything from the first commit
            log.debug("No metadata fetched yet")
            return fetchMetadata(spaceId, 0, null)
        } else {
            val latestFetchedRoot = metadataCache.getDirectory(spaceId, lastFetchedSpace.rootDirectoryHash)
            val fromCommitId = latestFetchedRoot.commitId + 1
            return fetchMetadata(spaceId, fromCommitId, lastFetchedSpace)
        }
    }

    private suspend fun fetchMetadata(spaceId: Int, fromCommitId: Int, lastFetchedSpace: Space?): Space {
        log.debug("Fetching metadata (space: $spaceId), fromCommitId: $fromCommitId, latestAttestedCommitId: ${lastFetchedSpace?.latestAttestedCommitId})")

        val loadResult = loadCommits(spaceId, fromCommitId, null)
        val space = loadResult.space

        if (space.versioned) {
            if (loadResult.directories.isEmpty()) {
                // no change, we don't know if we are valid
                if (loadResult.space.rootDirectoryHash != lastFetchedSpace?.rootDirectoryHash) {
                    resetHistory(spaceId, lastFetchedSpace?.latestAttestedCommitId, null)
                }
            } else {
                // focus seulement sur le plus ancien root directory reçu
                val loadedOldestRootDir = loadResult.getOldestRootDir()
                val isValid = if (loadedOldestRootDir.commitId == 0) {
                    // no history validation needed
                    true
                } else {
                    // is its ancestor already known in the cache?
                    metadataCache.getDirectoryOrNull(spaceId, loadedOldestRootDir.ancestor!!) != null
                }
                if (!isValid) {
                    resetHistory(spaceId, lastFetchedSpace?.latestAttestedCommitId, loadedOldestRootDir)
                }
            }
        }

        metadataCache.storeMetadata(spaceId, loadResult.directories, loadResult.files)
        metadataCache.setLastFetchedSpace(space)

        log.debug("Fetch completed (up to commit: ${space.commitId}, hash: ${space.rootDirectoryHash})")
        return space
    }

    // Recharge les commits depuis le dernier commit attesté jusqu'à oldestRootDir et les stocke dans le cache
    private suspend fun resetHistory(spaceId: Int, latestAttestedCommitId: Int?, oldestRootDir: DirectoryMetadata?) {
        log.debug("Changed history detected (space: $spaceId). Resetting to last attested commit $latestAttestedCommitId")

        val fromCommitId = if (latestAttestedCommitId != null) latestAttestedCommitId + 1 else 0
        val toCommitId = oldestRootDir?.commitId

        val additionalResult = loadCommits(spaceId, fromCommitId, toCommitId)
        metadataCache.storeMetadata(spaceId, additionalResult.directories, additionalResult.files)
    }

    private suspend fun loadCommits(spaceId: Int, fromCommitId: Int, toCommitId: Int?): LoadCommitsResult {
        val metadatas: MutableList<LoadMetadataResponse> = mutableListOf()
        var continuationToken: String? = null

        do {
            log.debug("Loading commits from $fromCommitId to $toCommitId with continuationToken '$continuationToken' (space: $spaceId)")

            val request = LoadMetadataByCommitRequest(spaceId, fromCommitId, toCommitId, continuationToken)
            val response: LoadMetadataResponse = spaceBackend.loadMetadataByCommit(request)

            metadatas.add(response)
            continuationToken = response.continuationToken
        } while (metadatas.isEmpty() || continuationToken != null)

        val space: Space = metadatas.last().space
        val directories = metadatas.flatMap { it.directories }
        val files = metadatas.flatMap { it.files }

        if (directories.isNotEmpty()) {
            val rootDir = directories.find { it.spaceConfig != null } ?: throw Exception("Root dir missing in loadCommits")
            val spaceConfig = rootDir.spaceConfig!!
            directories.forEach { MetadataVerifier.verifyDirectory(it, spaceConfig) }
            files.forEach { MetadataVerifier.verifyFile(it, spaceConfig) }
        }

        log.debug("Received ${directories.size} directories, ${files.size} files (space: $spaceId)")

        return LoadCommitsResult(space, directories, files)
    }

    class LoadCommitsResult(
        val space: Space,
        val directories: List<DirectoryMetadata>,
        val files: List<FileMetadata>
    ) {
        /**
         * Remonte la chaîne des ancêtres depuis le root directory courant jusqu'au plus ancien présent dans la liste.
         */
        fun getOldestRootDir(): DirectoryMetadata {
            var dir = directories.first { it.hash == space.rootDirectoryHash }
            while (directories.any { it.hash == dir.ancestor }) {
                dir = directories.first { it.hash == dir.ancestor }
            }
            return dir
        }
    }

}
