/*
 * Produces an inclusion proof for a hash in a space's attested commit, and checks it before
 * returning. The attestation is requested from the backend, its Merkle tree is rebuilt from the
 * returned content, and the hash's path is recomputed into a root. The returned Proof joins that
 * path with the backend's root proof and the Ethereum block timestamp and transaction hash.
 */
package quarivia.core.notary.frontend

import quarivia.core.logging.PicologLogger
import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.GetAttestationResponse
import quarivia.core.notary.backend.api.NotaryBackend
import quarivia.core.notary.merkletree.MerkleTree

class NotaryFrontend(private val notaryBackend: NotaryBackend) {
    private val log: PicologLogger = PicologLogger.create("quarivia.core.notary.frontend.NotaryFrontend")

    /**
     * Not only requests a proof from the notary backend, but also verifies it.
     */
    suspend fun createProof(hash: String, spaceId: Int, commitId: Int): Proof {
        log.info("Creating proof for hash $hash from commitId $commitId (space: $spaceId)")
        val request = GetAttestationRequest(spaceId, commitId)
        val attestationResponse: GetAttestationResponse = notaryBackend.getAttestation(request)
        val merkleTree = MerkleTree.createFrom(attestationResponse.treeContent)
        val leafProof = merkleTree.proofForLeaf(hash)

        // verify proof
        val expectedRoot = MerkleTree.computeExpectedRoot(hash, leafProof)
        // A mismatch means the path does not reach the root the backend reported, so no proof is
        // returned.
        if (expectedRoot != attestationResponse.treeRoot) {
            throw Exception("Failed to verify proof")
        }
        // The leaf path is placed ahead of the backend's root proof in the list.
        return Proof(
                leafProof + attestationResponse.treeRootProof,
                attestationResponse.ethereumBlockTimestamp,
                attestationResponse.ethereumTransactionHash
        )
    }

}
