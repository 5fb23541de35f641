/*
 * Builds and later confirms timestamped attestations over the new content hashes of versioned
 * spaces. createAttestation compacts each versioned space and puts the new hashes in a Merkle
 * tree. It stores the serialized tree under the attestation's object key, submits the tree root
 * with a nonce for timestamping, and records a PENDING attestation with one space attestation per
 * compacted space. checkAttestation polls the timestamping transaction and, once it is CONFIRMED,
 * marks the attestation confirmed and advances each linked space's latest attested commit.
 * getAttestation reads a confirmed space attestation and returns the stored tree leaves with the
 * root, timestamp and transaction id.
 */
package quarivia.core.notary.backend

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import quarivia.core.logging.PicologLogger
import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.GetAttestationResponse
import quarivia.core.notary.backend.api.NotaryBackend
import quarivia.core.notary.backend.compaction.SpaceCompactionService
import quarivia.core.notary.backend.repository.Attestation
import quarivia.core.notary.backend.repository.AttestationRepository
import quarivia.core.notary.backend.repository.AttestationStatus
import quarivia.core.notary.merkletree.MerkleTree
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.timestamping.api.TimestampingService
import quarivia.core.timestamping.api.TransactionStatus
import quarivia.core.timestamping.api.model.TimestampingStoreDataRequest
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.millisNowUtc
import quarivia.core.util.nowUtc

class NotaryBackendService(
    contentManager: ContentManager,
    private val spaceRepository: SpaceRepository,
    private val blobStore: ObjectStore,
    internal val timestampingService: TimestampingService,
    private val attestationRepository: AttestationRepository,
    metadataRepository: MetadataRepository
) : NotaryBackend {

    private val log = PicologLogger.create("quarivia.core.notary.backend.NotaryBackendService")

    /**
     * Built here from the constructor arguments rather than injected, and shares spaceRepository
     * with this service.
     */
    private val spaceCompactionService = SpaceCompactionService(contentManager, metadataRepository, spaceRepository)

    suspend fun createAttestation(): Attestation? = coroutineScope {
        log.info("Performing attestation")
        val startTime = nowUtc()

        // start the job to get a nonce
        val nonceJob = async(block = RunNonceJob(this@NotaryBackendService))

        val spaces = spaceRepository.findAll()

        // Only versioned spaces are compacted, and a null result drops that space, so it gets no
        // space attestation row.
        val compactedSpaces = spaces.filter { it.versioned }
            .mapNotNull { spaceCompactionService.compactSpace(it) }
        val newHashes = compactedSpaces.flatMap { it.getNewHashes() }
        log.debug("Found ${newHashes.size} new hashes")
        var attestation: Attestation? = null
        // With no new hashes, no tree is built, no attestation id is taken and the method returns
        // null.
        if (newHashes.isNotEmpty()) {
            val merkleTree = MerkleTree.createFrom(newHashes)

            // The id is needed first because the tree's object key is derived from it.
            val attestationId = attestationRepository.loadNextAttestationId()
            log.debug("Persisting tree for attestation $attestationId")
            val attestationKey = ObjectLocator().getAttestationKey(attestationId)
            val bs = merkleTree.serialize()
            // The tree is stored before the timestamp request and database rows. getAttestation
            // later reads it back under the same key.
            blobStore.putObject(attestationKey, bs)

            log.debug("Obtaining nonce")
            val nonce = nonceJob.await()

            log.info("Requesting timestamping of attestation hash ${merkleTree.root} with nonce $nonce")
            val request = TimestampingStoreDataRequest(merkleTree.root, nonce)
            val storeDataResponse = timestampingService.storeData(request)
            // The third argument stays null until checkAttestation supplies the confirmed
            // transaction timestamp.
            attestation = Attestation(
                attestationId,
                millisNowUtc(),
                null,
                storeDataResponse.transactionId,
                AttestationStatus.PENDING,
                merkleTree.root,
            )
            attestationRepository.insertAttestation(attestation)
            log.debug("Creating space attestations")
            // Each row links the space to this attestation through the commit produced by its
            // compaction.
            compactedSpaces.forEach { result ->
                attestationRepository.insertSpaceAttestation(
                    result.spaceId,
                    attestationId,
                    result.newCommit.commitId
                )
            }
        }
        val duration = (nowUtc() - startTime)
        log.info("Completed attestation in $duration")
        attestation
    }

    suspend fun checkAttestation(attestationId: Int): Attestation {
        log.info("Checking attestation $attestationId for status update")

        val attestation = attestationRepository.loadAttestation(attestationId)
        val transaction = timestampingService.getTransaction(attestation.transactionId)

        // A missing transaction or any status other than CONFIRMED returns the stored attestation
        // unchanged, so callers can poll repeatedly.
        if (transaction == null || transaction.status != TransactionStatus.CONFIRMED) {
            return attestation
        }
        // This expects every confirmed transaction to carry a timestamp. A null timestamp throws
        // here.
        return confirmAttestation(attestationId, transaction.timestamp!!)
    }

    private suspend fun confirmAttestation(attestationId: Int, timestamp: Long): Attestation {

        // The attestation returned to the caller is the one updateAttestation gives back, not the
        // one loaded in checkAttestation.
        val attestation = attestationRepository.updateAttestation(
            attestationId,
            AttestationStatus.CONFIRMED,
            timestamp
        )

        attestationRepository.findSpaceAttestationsByAttestationId(attestationId).forEach { spaceAttestation ->
            // update the space model
            log.debug("Updating latest attested commitId to ${spaceAttestation.fromCommitId} (space: ${spaceAttestation.spaceId})")
            // Each space's latest attested commit is set to the fromCommitId recorded on its space
            // attestation.
            spaceRepository.updateLatestAttestedCommitId(spaceAttestation.spaceId, spaceAttestation.fromCommitId)
        }

        return attestation
    }

    override suspend fun getAttestation(request: GetAttestationRequest): GetAttestationResponse {
        // Only confirmed attestations match, so a commit whose attestation is still pending also
        // ends in NotFoundException.
        val spaceAttestation = attestationRepository.findConfirmedSpaceAttestationForCommit(
            request.spaceId, request.commitId
        ) ?: throw NotFoundException("No attestation available for commit ${request.commitId}")

        val key = ObjectLocator().getAttestationKey(spaceAttestation.attestation.id)
        // A confirmed attestation whose stored tree is absent raises a plain Exception rather than
        // NotFoundException.
        val bs = blobStore.getObjectAsByteArrayOrNull(key) ?: throw Exception("Attestation tree missing $key")
        val treeContent = MerkleTree.parseSerializedLeafs(bs)

        // The sixth argument is an empty list. The caller instead receives every leaf of the tree
        // in treeContent.
        return GetAttestationResponse(
            spaceAttestation.spaceId,
            spaceAttestation.fromCommitId,
            spaceAttestation.toCommitId,
            treeContent,
            spaceAttestation.attestation.treeRoot,
            listOf(),
            spaceAttestation.attestation.timestamp,
            spaceAttestation.attestation.transactionId
        )
    }

}
