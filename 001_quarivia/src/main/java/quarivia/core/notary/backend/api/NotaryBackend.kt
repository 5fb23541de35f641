/*
 * Suspending call that fetches the attestation for a space commit.
 */
package quarivia.core.notary.backend.api

interface NotaryBackend {

    suspend fun getAttestation(request: GetAttestationRequest): GetAttestationResponse
}
