/*
 * Ties a space's commit range to an attestation, which is fetched by id through the supplied
 * provider function.
 */
package quarivia.core.notary.backend.repository

data class SpaceAttestation(
        val attestationId: Int,
        val attestationProvider: (Int) -> Attestation,
        val spaceId: Int,
        val fromCommitId: Int,
        val toCommitId: Int
) {
    /**
     * The provider runs again on every read, so results are not cached.
     */
    val attestation: Attestation get() {
        return attestationProvider(attestationId);
    }
}
