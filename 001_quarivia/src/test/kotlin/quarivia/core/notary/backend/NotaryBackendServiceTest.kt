/*
 * Runs the notary against an in-memory stack wired like the app context. A space gets three
 * commits, NotaryBackendService attests them through MemoryTimestampingService, and the
 * attestation moves from PENDING to CONFIRMED only after the timestamping transaction is
 * confirmed. The confirmed attestation then answers lookups by space and commit, and
 * NotaryFrontend builds a Merkle proof that leads from a file hash back to the attested tree root.
 * Last, SpaceCompactionService squashes later commits onto the attested one while every file stays
 * readable.
 */
package quarivia.core.notary.backend

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.compaction.SpaceCompactionService
import quarivia.core.notary.backend.repository.AttestationStatus
import quarivia.core.notary.backend.repository.MemoryAttestationRepository
import quarivia.core.notary.frontend.NotaryFrontend
import quarivia.core.notary.merkletree.MerkleTree
import quarivia.core.space.backend.authorizer.UserOwnedSpacesAuthorizer
import quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository
import quarivia.core.space.backend.metadata.repository.ObjectStoreSpaceRepository
import quarivia.core.space.content.ObjectStoreSpaceContentBackend
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.frontend.metadata.cache.MemoryMetadataCache
import quarivia.core.space.persistence.PersistingSpaceBackend
import quarivia.core.space.persistence.content.DefaultContentManager
import quarivia.core.timestamping.MemoryTimestampingService
import quarivia.core.util.error.NotFoundException
import quarivia.testutil.MemoryObjectStore

class NotaryBackendServiceTest {
    // Joined as in CommunityAppContext, over memory
    private val store = MemoryObjectStore()
    private val metadataRepository = ObjectStoreMetadataRepository(store)
    private val spaceRepository = ObjectStoreSpaceRepository("test", store, 1)
    private val contentManager = DefaultContentManager(store, metadataRepository, store)
    private val contentBackend = ObjectStoreSpaceContentBackend(store, store)
    private val frontend = SpaceFrontendService(MemoryMetadataCache(),
        PersistingSpaceBackend(UserOwnedSpacesAuthorizer(0), contentManager, metadataRepository, spaceRepository), contentBackend)

    /**
     * Looks the path up in a fresh transaction and returns null when it is absent; otherwise joins
     * all downloaded chunks and decodes them as UTF-8. reduce throws on an empty chunk list, so
     * this only suits files with content.
     */
    private suspend fun read(spaceId: Int, path: String): String? = frontend.startTransaction(spaceId).findFileByPathOrNull(path)?.let { file ->
        contentBackend.downloadContent(spaceId, file, 4)!!.toList().reduce { a, b -> a + b }.decodeToString()
    }

    @Test
    fun `attests the commits of a space, proves a file and keeps the compacted space readable`() = runBlocking<Unit> {
        val space = frontend.createSpace(encrypted = false, versioned = true)
        // Three commits: a.txt is written twice, so its current content is A2.
        frontend.startTransaction(space.id).apply { putFile("a.txt", "A"); putFile("docs/b.txt", "Bb"); putFile("a.txt", "A2") }
        val timestamping = MemoryTimestampingService()
        val notary = NotaryBackendService(contentManager, spaceRepository, store, timestamping, MemoryAttestationRepository(), metadataRepository)

        val pending = notary.createAttestation()!!
        assertEquals(AttestationStatus.PENDING, pending.status)
        // The tree root of a new attestation is exactly the data submitted to the timestamping
        // service.
        assertEquals(pending.treeRoot, timestamping.getTransaction(pending.transactionId)!!.data)
        // Checking before confirmation returns the attestation unchanged.
        assertEquals(pending, notary.checkAttestation(pending.id))
        timestamping.confirmTransaction(pending.transactionId)
        val confirmed = notary.checkAttestation(pending.id)
        assertEquals(AttestationStatus.CONFIRMED, confirmed.status)
        // On confirmation the attestation takes over the timestamp of the timestamping
        // transaction.
        assertEquals(timestamping.getTransaction(pending.transactionId)!!.timestamp, confirmed.timestamp)

        // Attesting records the attested commit on the space; that id is used for the lookups
        // below.
        val commitId = spaceRepository.loadSpace(space.id).latestAttestedCommitId!!
        val response = notary.getAttestation(GetAttestationRequest(space.id, commitId))
        assertEquals(confirmed.treeRoot, response.treeRoot)
        // The transaction id of the timestamping service comes back as ethereumTransactionHash.
        assertEquals(pending.transactionId, response.ethereumTransactionHash)
        // A commit id past the attested one was never attested, so the lookup fails.
        assertFailsWith<NotFoundException> { notary.getAttestation(GetAttestationRequest(space.id, commitId + 1)) }
        val fileHash = frontend.startTransaction(space.id).findFileByPath("a.txt").hash
        val proof = NotaryFrontend(notary).createProof(fileHash, space.id, commitId)
        // Recomputing the root from the file hash and the leaf proof must give the attested root.
        assertEquals(confirmed.treeRoot, MerkleTree.computeExpectedRoot(fileHash, proof.leafProof))
        assertEquals(confirmed.timestamp, proof.ethereumBlockTimestamp)
        // The tree root is not one of the leafs, so no proof can be built for it.
        assertFailsWith<NotFoundException> { NotaryFrontend(notary).createProof(pending.treeRoot, space.id, commitId) }
        assertEquals("A2" to "Bb", read(space.id, "a.txt") to read(space.id, "docs/b.txt"))

        // later commits are squashed on top of the attested one
        frontend.startTransaction(space.id).apply { putFile("a.txt", "A3"); deleteFile("docs/b.txt"); putFile("c.txt", "C") }
        // Three more changes are made after attestation, yet compaction produces a single commit
        // right after the attested one.
        val compacted = SpaceCompactionService(contentManager, metadataRepository, spaceRepository).compactSpace(spaceRepository.loadSpace(space.id))!!
        assertEquals(commitId + 1, compacted.newCommit.commitId)
        // Reads go through the compacted metadata: a.txt shows its newest version, the deleted
        // file gives null and the new file is present.
        assertEquals(listOf("A3", null, "C"), listOf("a.txt", "docs/b.txt", "c.txt").map { read(space.id, it) })
    }
}
