package quarivia.core.notary.backend.api

import kotlinx.serialization.Serializable

/**
 * Request for the attestation of one commit of a space.
 */
@Serializable
data class GetAttestationRequest(
    val spaceId: Int,

    val commitId: Int
)
