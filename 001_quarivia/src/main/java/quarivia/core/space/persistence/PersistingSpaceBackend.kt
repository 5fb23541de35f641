/*
 * Stores spaces and their directory and file metadata through the space and metadata repositories,
 * checks each action against the authorizer and enforces the configured usage limits. createSpace
 * verifies a root directory, then writes the space row and that root. putMetadata checks the
 * caller's expected root hash, builds a batch update through MetadataUpdater with add and remove
 * verifiers, checks the resulting storage against the limit and applies it through
 * SpaceDataPersistence. loadMetadataByCommit reads one page of metadata for a commit range and
 * removes entries the user may not read.
 */
package quarivia.core.space.persistence

import quarivia.core.logging.PicologLogger
import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.DeleteSpaceRequest
import quarivia.core.space.backend.api.DeleteSpaceResponse
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.ListSpacesResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataError
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.authorizer.Authorizer
import quarivia.core.space.backend.metadata.MetadataUpdater
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.user.UsageLimits
import quarivia.core.user.UsagePlan
import quarivia.core.util.retryOn
import quarivia.core.util.error.PermissionDeniedException

/**
 * An implementation of [[SpaceBackend]] that persists all metadata.
 */
@Suppress("DuplicatedCode")
class PersistingSpaceBackend(
	internal val authorizer: Authorizer,
	private val contentManager: ContentManager,
	private val metadataRepository: MetadataRepository,
	private val spaceRepository: SpaceRepository,
	private val maxResponseBytes: Int = 5 * 1024 * 1024,
	private val usageLimits: UsageLimits = UsagePlan.UNLIMITED.limits
) : SpaceBackend {
	private val log = PicologLogger.create("quarivia.core.space.persistence.PersistingSpaceBackend")
	/**
	 * Built from the same content manager and repositories as the rest of the class, so writes
	 * applied in putMetadata land in the stores that the load methods read.
	 */
	private val spaceDataPersistence = SpaceDataPersistence(contentManager, metadataRepository, spaceRepository)

	override suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse {
		log.info("Creating space with config ${request.root.spaceConfig} for user ${authorizer.userId}")

		// Runs before any repository write, so a rejected root leaves no space row behind.
		MetadataVerifier.verifyRootDirectoryChain(request.root, null)

		// Throws NullPointerException if the root directory carries no spaceConfig.
		val spaceConfig = request.root.spaceConfig!!
		// Versioned spaces pass this check whatever the limits; unversioned ones need the plan
		// flag.
		if (!spaceConfig.versioned && !usageLimits.supportCreateUnversionedSpace) {
			throw PermissionDeniedException("Creation of unversioned space is not allowed")
		}

		// Totals start at zero files, one directory and zero content bytes, because the root
		// directory inserted next is the space's only entry.
		val space = spaceRepository.insertSpace(
			userId = authorizer.userId,
			rootDirectory = request.root,
			name = spaceConfig.name,
			filesTotal = 0,
			directoriesTotal = 1,
			contentSizeTotal = 0
		)

		metadataRepository.insertDirectory(space.id, request.root)

		log.info("Created new space ${space.id} for user ${authorizer.userId}")
		return CreateSpaceResponse(space)
	}

	override suspend fun listSpaces(request: ListSpacesRequest): ListSpacesResponse {
		val userId = authorizer.userId
		log.debug("Listing spaces for user $userId")
		val spaces = spaceRepository.findSpacesByUserId(userId)
		return ListSpacesResponse(spaces)
	}

	override suspend fun deleteSpace(request: DeleteSpaceRequest): DeleteSpaceResponse {
		log.info("Deleting space ${request.spaceId}")
		// The space is loaded first because the authorizer decides on the space object, not on the
		// id.
		if (!authorizer.canManageSpace(spaceRepository.loadSpace(request.spaceId))) {
			throw PermissionDeniedException("No permission to delete space ${request.spaceId}")
		}
		// Metadata is removed first, then the space row, then the stored content of the space.
		metadataRepository.deleteAllOfSpace(request.spaceId)
		spaceRepository.deleteSpace(request.spaceId)
		contentManager.deleteAllContent(request.spaceId)
		return DeleteSpaceResponse()
	}

	override suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse {
		// The space returned here carries the root directory's commitId, not the stored one.
		val (space, rootDirectory) = loadSpaceAndRoot(request.spaceId)

		// The DB query treats toCommitId exclusively; by default the root's commit is included
		val toCommitId = request.toCommitId ?: (rootDirectory.commitId + 1)

		// Rough estimates of the json size of DirectoryMetadata and FileMetadata
		val avgDirectoryBytes = 1300
		val avgFileBytes = 500
		// Dividing by the larger estimate keeps even an all-directory page near the byte budget;
		// with the default 5 MiB, 5242880 / 1300 gives a limit of 4032 entries.
		val limit = maxResponseBytes / maxOf(avgDirectoryBytes, avgFileBytes)

		log.info("Loading metadata fromCommitId: ${request.fromCommitId}, toCommitId: $toCommitId, continuationToken: ${request.continuationToken}, limit: $limit (space: ${request.spaceId})")
		// The continuation token comes from the repository and is returned unchanged, even when
		// filtering below drops entries from the page.
		val findResult = metadataRepository.findByCommitId(space.id, request.fromCommitId, toCommitId, request.continuationToken, limit)
		val continuationToken = findResult.continuationToken

		// Filter out metadata that user is not authorized to read
		val filterResult = filterReadable(authorizer, space, findResult.directories, findResult.files)

		// Check if response is short enough
		val estimatedSize = filterResult.directories.size * avgDirectoryBytes + filterResult.files.size * avgFileBytes
		// These averages cover the unfiltered page and are only logged; an empty list yields NaN.
		val realAvgDirBytes = findResult.directories.map { it.toJson().encodeToByteArray().size }.average()
		val realAvgFileBytes = findResult.files.map { it.toJson().encodeToByteArray().size }.average()
		log.debug("Avg dir json length: $realAvgDirBytes, file json length: $realAvgFileBytes")
		log.debug("Response has an estimated $estimatedSize bytes (max: $maxResponseBytes)")
		// An oversized estimate is only logged; the response is still returned in full.
		if (estimatedSize > maxResponseBytes) {
			log.warn("Response is too large")
		}

		val response = LoadMetadataResponse(space, filterResult.directories, filterResult.files, continuationToken)
		log.debug("Responding with ${response.directories.size} directories, ${response.files.size} files, continuationToken $continuationToken")
		return response
	}

	// Loads the space and its root directory, retrying on MissingMetadataException
	internal suspend fun loadSpaceAndRoot(spaceId: Int) = retryOn(MissingMetadataException::class) {
		// Both reads sit inside the retried block, so an attempt that hits
		// MissingMetadataException reloads the space row as well as the directory.
		val space = spaceRepository.loadSpace(spaceId)
		val rootDirectory = metadataRepository.loadDirectory(space.id, space.rootDirectoryHash)
		// Use the root directory's commitId in the space object
		val fixedSpace = space.copy(commitId = rootDirectory.commitId)
		Pair(fixedSpace, rootDirectory)
	}

	/**
	 * Holds the directories and files left after read filtering.
	 */
	data class MetadataList(val directories: List<DirectoryMetadata>, val files: List<FileMetadata>)

	/**
	 * Only direct children of an unreadable directory are removed. If directory A is unreadable
	 * and lists file f1 and directory B, both f1 and B are dropped, but A itself stays unless its
	 * own parent on this page is unreadable. Entries below B stay unless B is itself unreadable.
	 */
	private fun filterReadable(authorizer: Authorizer, space: Space, allDirectories: List<DirectoryMetadata>, allFiles: List<FileMetadata>): MetadataList {
		val unreadableDirs = allDirectories.filterNot { authorizer.canReadDir(space, it) }
		val unreadableFileHashes = unreadableDirs.flatMap { it.files }.toSet()
		val unreadableInnerDirHashes = unreadableDirs.flatMap { it.directories }.toSet()
		val directories = allDirectories.filterNot { unreadableInnerDirHashes.contains(it.hash) }
		val files = allFiles.filterNot { unreadableFileHashes.contains(it.hash) }
		return MetadataList(directories, files)
	}

	override suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse {
		log.info("Putting data (spaceId=${request.spaceId}, rootDirectoryHash=${request.expectedRootDirectoryHash})")

		val space = spaceRepository.loadSpace(request.spaceId)
		// Optimistic concurrency: a caller that built its update on an older root gets an error
		// that carries the current root hash.
		if (space.rootDirectoryHash != request.expectedRootDirectoryHash) {
			throw ConcurrentSpaceModificationException(PutMetadataError.OUTDATED_ROOT.name, space.rootDirectoryHash)
		}

		// The provider is scoped to this space's id, so the updater resolves hashes only within
		// this space.
		val metadataUpdater = MetadataUpdater(metadataRepository.createSpaceMetadataProvider(space.id))
		val batchUpdate = try {
			metadataUpdater.createMetadataBatchUpdate(
				request.expectedRootDirectoryHash,
				request.directories,
				request.files,
				VerifyDirectoryAdd(this, space),
				VerifyDirectoryRemove(this, space)
			)
		} catch (e: MissingMetadataException) {
			// Takes the space config from the first directory in the request. This throws if the
			// request has no directories or if that directory has no spaceConfig.
			val spaceConfig = request.directories.first().spaceConfig!!
			// In a versioned space, missing metadata is rethrown as an error. In an unversioned
			// space it is reported as a concurrent modification, so the caller can retry.
			if (spaceConfig.versioned) {
				log.error("Critical error, metadata missing in versioned space", e)
				throw e
			} else {
				log.debug("Metadata not found (probably due to concurrent update in unversioned space): $e")
				throw ConcurrentSpaceModificationException(PutMetadataError.CONCURRENT_MODIFICATION.name)
			}
		}

		// Storage is computed from the totals the space would have after the batch: current counts
		// plus the file, directory and content-size deltas.
		val requiredStorage = StorageUsageCalculator().getUsedStorage(
			space.filesTotal + batchUpdate.filesDelta,
			space.directoriesTotal + batchUpdate.directoriesDelta,
			space.contentSizeTotal + batchUpdate.contentSizeDelta)
		if (requiredStorage > usageLimits.totalStorageSize) {
			throw PermissionDeniedException("Allowed storage space exceeded (required $requiredStorage bytes)")
		}

		// The batch is persisted only after the hash and storage checks pass, so a rejected
		// request changes nothing.
		val updatedSpace = spaceDataPersistence.applyBatchUpdate(space, batchUpdate)

		// The deltas are returned alongside the updated space.
		return PutMetadataResponse(updatedSpace, batchUpdate.filesDelta, batchUpdate.directoriesDelta, batchUpdate.contentSizeDelta)
	}
}
