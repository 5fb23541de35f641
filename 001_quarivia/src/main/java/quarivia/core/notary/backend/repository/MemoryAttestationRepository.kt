/*
 * Holds attestations and their space links in process memory. Attestations sit in a map keyed by
 * id, and links sit in a list that each finder scans in insertion order. Each link gets a lambda
 * that looks its attestation up in the map by id. The lambda throws if no attestation with that id
 * has been inserted when it runs.
 */
package quarivia.core.notary.backend.repository

class MemoryAttestationRepository : AttestationRepository {

    /**
     * Keyed by attestation id, so inserting the same id again overwrites the earlier entry.
     */
    private val attestations: MutableMap<Int, Attestation> = mutableMapOf()
    private val spaceAttestations: MutableList<SpaceAttestation> = mutableListOf()

    /**
     * Next id to hand out; it starts at 0 and only grows.
     */
    private var attestationIdSequence = 0

    /**
     * Returns the current value and then increments it, so the first call gives 0 and the next
     * gives 1.
     */
    override suspend fun loadNextAttestationId(): Int {
        val next = attestationIdSequence
        attestationIdSequence++
        return next
    }

    override suspend fun loadAttestationOrNull(attestationId: Int): Attestation? {
        // Returns null when no stored attestation has this id.
        return attestations.values.find { it.id == attestationId }
    }

    /**
     * Among the space's confirmed links, picks the one whose attestation has the largest createdAt
     * and returns null when none is confirmed; on a tie, maxByOrNull keeps the earliest inserted.
     */
    override suspend fun findLatestConfirmedSpaceAttestation(spaceId: Int): SpaceAttestation? {
        return findSpaceAttestations(spaceId)
            .filter { it.attestation.status == AttestationStatus.CONFIRMED }
            .maxByOrNull { it.attestation.createdAt }
    }

    override suspend fun findSpaceAttestations(spaceId: Int): List<SpaceAttestation> {
        return spaceAttestations.filter { it.spaceId == spaceId }
    }

    override suspend fun findSpaceAttestationsByAttestationId(attestationId: Int): List<SpaceAttestation> {
        return spaceAttestations.filter { it.attestationId == attestationId }
    }

    override suspend fun findConfirmedSpaceAttestationForCommit(spaceId: Int, commitId: Int): SpaceAttestation? {
        // Half-open range check: a link from 5 to 8 covers commits 5, 6 and 7 but not 8, and the
        // first match in insertion order wins.
        return findSpaceAttestations(spaceId).find {
            it.attestation.status == AttestationStatus.CONFIRMED && it.fromCommitId <= commitId && it.toCommitId > commitId
        }
    }

    override suspend fun insertAttestation(attestation: Attestation) {
        attestations[attestation.id] = attestation
    }

    /**
     * Every call appends, and duplicate links are kept.
     */
    override suspend fun insertSpaceAttestation(spaceId: Int, attestationId: Int, fromCommitId: Int, toCommitId: Int) {
        spaceAttestations.add(
            SpaceAttestation(
                spaceId = spaceId,
                attestationId = attestationId,
                fromCommitId = fromCommitId,
                toCommitId = toCommitId,
                attestationProvider = { attestations[attestationId]!! }
            )
        )
    }

    override suspend fun updateAttestation(attestationId: Int, status: AttestationStatus, timestamp: Long): Attestation {
        // An unknown id throws NullPointerException here rather than NotFoundException.
        val attestation = attestations[attestationId]!!
        // copy keeps id, createdAt, transactionId and treeRoot, and replaces only timestamp and
        // status.
        val updatedAttestation = attestation.copy(timestamp = timestamp, status = status)
        attestations[attestationId] = updatedAttestation
        return updatedAttestation
    }
}
