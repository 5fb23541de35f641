/*
 * Declares suspend storage operations for attestations and for the links that tie an attestation
 * to a range of commits in a space. An id comes from loadNextAttestationId and the attestation is
 * stored under it with insertAttestation. Space links refer to that attestation by id, and
 * updateAttestation later replaces its status and timestamp.
 */
package quarivia.core.notary.backend.repository

import quarivia.core.util.error.NotFoundException

interface AttestationRepository {

    suspend fun loadNextAttestationId(): Int

    /**
     * Non-null form of loadAttestationOrNull: a missing id becomes a NotFoundException instead of
     * null.
     */
    suspend fun loadAttestation(attestationId: Int): Attestation {
        return loadAttestationOrNull(attestationId) ?: throw NotFoundException("Attestation $attestationId not found")
    }

    suspend fun loadAttestationOrNull(attestationId: Int): Attestation?

    suspend fun findLatestConfirmedSpaceAttestation(spaceId: Int): SpaceAttestation?

    suspend fun findSpaceAttestations(spaceId: Int): List<SpaceAttestation>

    suspend fun findSpaceAttestationsByAttestationId(attestationId: Int): List<SpaceAttestation>

    /**
     * Expected to return a confirmed link whose commit range includes commitId.
     */
    suspend fun findConfirmedSpaceAttestationForCommit(spaceId: Int, commitId: Int): SpaceAttestation?

    suspend fun insertAttestation(attestation: Attestation)

    // Covers just the single commit: the commit range end is exclusive.
    suspend fun insertSpaceAttestation(spaceId: Int, attestationId: Int, commitId: Int) {
        insertSpaceAttestation(spaceId, attestationId, commitId, commitId + 1)
    }

    /**
     * fromCommitId is inclusive and toCommitId exclusive, so the single-commit overload turns
     * commit 5 into the range 5 until 6.
     */
    suspend fun insertSpaceAttestation(spaceId: Int, attestationId: Int, fromCommitId: Int, toCommitId: Int)

    /**
     * Returns the attestation as it stands after the update.
     */
    suspend fun updateAttestation(attestationId: Int, status: AttestationStatus, timestamp: Long): Attestation
}
